/*
 * Numeric ids 1 to 6 that tag plugin kinds: user, pay, push, share, analytics and OAID.
 */
package com.zenvodor.sdk;

public class Constants {
    public static final int PLUGIN_TYPE_USER = 1;
    public static final int PLUGIN_TYPE_PAY = 2;
    public static final int PLUGIN_TYPE_PUSH = 3;
    public static final int PLUGIN_TYPE_SHARE = 4;
    public static final int PLUGIN_TYPE_ANALYTICS = 5;
    public static final int PLUGIN_TYPE_OAID = 6;
}
