/*
 * Holds three device identifier strings in volatile static fields, replaced together by
 * updateFromPlugin and read one at a time by the accessors. The values start empty, null input is
 * stored as an empty string and other input is trimmed, so the accessors never return null.
 */
package com.zenvodor.sdk.internal;

public final class DeviceIdStore {
    private static volatile String oaid = "";
    private static volatile String vaid = "";
    private static volatile String aaid = "";

    private DeviceIdStore() {}

    public static String oaid() {
        return oaid;
    }

    public static String vaid() {
        return vaid;
    }

    public static String aaid() {
        return aaid;
    }

    public static void updateFromPlugin(String newOaid, String newVaid, String newAaid) {
        oaid = text(newOaid);
        vaid = text(newVaid);
        aaid = text(newAaid);
    }

    static void resetForTest() {
        oaid = "";
        vaid = "";
        aaid = "";
    }

    private static String text(String input) {
        return input == null ? "" : input.trim();
    }
}
