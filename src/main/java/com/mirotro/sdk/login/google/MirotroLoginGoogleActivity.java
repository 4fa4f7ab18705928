/*
 * Full-screen activity that runs one Google sign-in. On creation it builds a GoogleSignInClient
 * from MirotroLoginGoogle.mGso, stores it for Logout, and launches the sign-in intent. When the
 * result returns, it converts the account with MirotroLoginGoogle.DoUserInfo and stores it on
 * success. It then reports success or failure through MirotroLoginGoogle.doLoginCallback and
 * finishes. It relies on mGso having been built by a successful Init, which internalLogin checks
 * before starting this activity.
 */
package com.mirotro.sdk.login.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Host activity that runs the Google sign-in intent and reports the result through
 * MirotroLoginGoogle.doLoginCallback.
 */
public class MirotroLoginGoogleActivity extends Activity {

    private static final String TAG = "[mirotro]";

    /**
     * The bars are hidden once and hidden again on each system UI visibility change, for example
     * after a swipe shows the navigation bar.
     */
    protected void hideBottomMenu(){
        //隐藏虚拟按键，并且全屏
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        });
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * This code marks the sign-in result. A result with any other request code is ignored, and the
     * activity stays open.
     */
    protected static final int RC_SIGN_IN = 10099;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideBottomMenu();

        // Perform the sign-in request
        MirotroLoginGoogle.mGoogleSignInClient = GoogleSignIn.getClient(this, MirotroLoginGoogle.mGso);
        // The client is kept in a static field so MirotroLoginGoogle.Logout can sign out with it.
        // Each login replaces it.
        Intent signInIntent = MirotroLoginGoogle.mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
        Log.d(TAG, "Google: signInIntent 开始登录！");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 回调函数
        if (requestCode == RC_SIGN_IN) {
            Log.d(TAG, "Google: 登录回调 resultCode = " + resultCode);
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // handleSignInResult reports the outcome and finishes the activity in both the success
            // and the ApiException path.
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Log.d(TAG, "Google: 处理数据");
        try {
            // getResult rethrows a failed sign-in, including one the user cancelled, as an
            // ApiException. Because the channel has no cancel status, a cancel is reported as a
            // login failure.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String userinfo = MirotroLoginGoogle.DoUserInfo(account);
            if (!userinfo.isEmpty()) {
                Log.d(TAG, "Google: 用户数据不为空");
                // The account is stored only when DoUserInfo produced JSON, so GetUserInfo later
                // sees exactly the account that was reported as logged in.
                MirotroLoginGoogle.mCurrentAccount = account;
                MirotroLoginGoogle.doLoginCallback(MirotroLoginGoogle.MirotroLoginGoogleStatusSuccess, "登录成功", userinfo);
            } else {
                Log.d(TAG, "Google: 用户数据为空");
                MirotroLoginGoogle.doLoginCallback(MirotroLoginGoogle.MirotroLoginGoogleStatusFailure, "登录失败", "");
            }
            finish();

        } catch (ApiException  exception) {
            Log.d(TAG, "Google: ApiException - message" + exception.getMessage());
            Log.d(TAG, "Google: ApiException - status" + exception.getStatus());
            Log.d(TAG, "Google: ApiException - status code" + exception.getStatusCode());
            // Every ApiException, whatever its status code, is reported as the same failure with
            // empty data.
            MirotroLoginGoogle.doLoginCallback(MirotroLoginGoogle.MirotroLoginGoogleStatusFailure, "登录失败", "");
            finish();
        }
    }
}
