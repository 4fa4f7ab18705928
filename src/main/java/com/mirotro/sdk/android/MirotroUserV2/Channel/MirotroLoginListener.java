package com.mirotro.sdk.android.MirotroUserV2.Channel;

/**
 * Results of the login channels, each tagged with the channel name (for example "LOGIN_GOOGLE").
 */
public interface MirotroLoginListener {
    void initCallback(String channel, int code, String json);

    void loginCallback(String channel, int code, String json);

    void refreshTokenCallback(String channel, int code, String json);

    void logoutCallback(String channel, int code, String json);

    void getUserInfoCallback(String channel, int code, String json);

    void switchChannelCallback(String channel, int code, String json);
}
