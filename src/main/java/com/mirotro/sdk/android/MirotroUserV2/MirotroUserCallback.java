package com.mirotro.sdk.android.MirotroUserV2;

/**
 * Results of the Mirotro user SDK for the host; each gets a code and a JSON message.
 */
public interface MirotroUserCallback {
    void InitCallback(int code, String msg);

    void LoginCallback(int code, String msg);

    void LogoutCallback(int code, String msg);

    void GameTimeOut(int code, String msg);

    /** The login UI asks the host for a guest account; answer with MirotroUser.OnGuestLogin. */
    void GuestLogin();
}
