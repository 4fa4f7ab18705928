package com.mirotro.sdk.android.MirotroUserV2;

/**
 * Receives the statistics events of the login UI.
 */
public interface MirotroUserStatisticsCallback {
    void Event(String eventType, String view, String event);
}
