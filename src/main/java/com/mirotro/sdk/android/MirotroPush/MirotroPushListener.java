package com.mirotro.sdk.android.MirotroPush;

/**
 * Receives the payload of pushed messages meant for the game (type 2).
 */
public interface MirotroPushListener {
    void onPushedMessage(String payload);
}
