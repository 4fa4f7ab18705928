package com.mirotro.sdk.android.MirotroUserV2;

/**
 * Told when the user chooses the game's own login in the login UI.
 */
public interface MirotroUserSelectGameLoginListener {
    void onSelectGameLogin();
}
