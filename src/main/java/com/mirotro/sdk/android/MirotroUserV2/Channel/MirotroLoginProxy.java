package com.mirotro.sdk.android.MirotroUserV2.Channel;

import android.app.Activity;
import android.content.Intent;

/**
 * One login channel as UserManager drives it: init, login, logout and the activity lifecycle.
 */
public interface MirotroLoginProxy {
    void Init(Activity context, MirotroLoginConfig config, MirotroLoginListener listener);

    void Login(Activity context);

    void GetUserInfo();

    void RefreshToken(String accessToken);

    void Logout();

    String getName();

    /** -1 before Init, 1 while it runs, 0 once initialised, 2 after an init failure. */
    int getStatus();

    String getResultString();

    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onNewIntent(Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
