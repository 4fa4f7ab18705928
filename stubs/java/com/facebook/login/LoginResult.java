package com.facebook.login;

import com.facebook.AccessToken;

/** Stand-in for Facebook Login's result (Facebook Login is not part of this project). */
public final class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
