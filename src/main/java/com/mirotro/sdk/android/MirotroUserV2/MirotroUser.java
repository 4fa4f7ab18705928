/*
 * Static facade over the UserManager singleton: each method forwards its call unchanged, so the
 * login state and its rules live there. The host also passes its activity's onCreate and onStart
 * through here.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;

/**
 * Static entry of the Mirotro user SDK for the host.
 */
public class MirotroUser {

    public static void Init(Activity activity, MirotroUserConfig config, MirotroUserCallback callback) {
        UserManager.getInstance().init(activity, config, callback);
    }

    public static void Login() {
        UserManager.getInstance().login();
    }

    public static void Logout() {
        UserManager.getInstance().logout();
    }

    public static void ShowFloatBall() {
        UserManager.getInstance().showFloatBallFromClient();
    }

    public static void SetChannelToken(String token) {
        UserManager.getInstance().setGameToken(token);
    }

    /** Answers the login UI's guest request (see MirotroUserCallback.GuestLogin). */
    public static void OnGuestLogin(String result) {
        UserManager.getInstance().onGuestLogin(result);
    }

    /**
     * Lifecycle events from the host's activity go on to UserManager.
     */
    public static void onCreate(Activity activity) {
        UserManager.getInstance().onCreate(activity);
    }

    public static void onStart(Activity activity) {
        UserManager.getInstance().onStart(activity);
    }
}
