package com.mirotro.sdk.android.MirotroUserV2;

import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;

/**
 * The login and bind UI: a FlutterActivity on the SDK's cached engine. While it lives,
 * UserManager holds it (to close it and to open pages over it).
 */
public class MirotroUserActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserManager manager = UserManager.getInstance();
        manager.mMirotroUserActivity = this;
        // The view prepared by login() is shown now; the bind view needs no login view.
        if (!manager.isBindLogic) {
            manager.doFlutterLogin();
        }
    }

    @Override
    protected void onDestroy() {
        UserManager manager = UserManager.getInstance();
        if (manager.mMirotroUserActivity == this) {
            manager.mMirotroUserActivity = null;
        }
        super.onDestroy();
    }
}
