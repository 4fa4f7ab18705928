package com.mirotro.sdk.login.base;

/**
 * How a login channel class reports back to MirotroLoginFactory: a code (0 is success), a message
 * and a JSON result.
 */
public interface MirotroLoginChannelCallback {
    void InitCallback(int code, String message, String resultJson);

    void LoginCallback(int code, String message, String resultJson);

    void LogoutCallback(int code, String message, String resultJson);

    void GetUserInfoCallback(int code, String message, String resultJson);

    void UnknownError(int code, String message, String resultJson);
}
