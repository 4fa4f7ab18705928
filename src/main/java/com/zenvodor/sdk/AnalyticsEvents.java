package com.zenvodor.sdk;

/**
 * <p>
 * Standard event property value constants.
 * </p>
 */
public final class AnalyticsEvents {
    /**
     * Holds only string constants and is never instantiated.
     */
    private AnalyticsEvents() {
    }

    public static final String LOGIN = "login";
    public static final String REGISTER = "register";
    public static final String PURCHASE = "purchase";

}
