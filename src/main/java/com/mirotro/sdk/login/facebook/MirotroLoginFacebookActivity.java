/*
 * Full-screen activity that starts a Facebook login with the public_profile, gaming_profile and
 * email read permissions as soon as it is created. It then passes whatever result comes back to
 * the static mFacebookCallbackManager held by MirotroLoginFacebook, and finishes itself. What
 * happens with the login outcome depends on the callbacks registered on that manager.
 */
package com.mirotro.sdk.login.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.facebook.login.LoginManager;

import java.util.Arrays;

/**
 * Host activity that starts Facebook login and forwards the result to MirotroLoginFacebook's
 * CallbackManager, then closes itself.
 */
public class MirotroLoginFacebookActivity extends Activity {
    private static final String TAG = "[MirotroLoginFB]";

    /**
     * The immersive fullscreen flags are set once and then set again on every system UI visibility
     * change, so the bars hide again after a swipe brings them back.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideBottomMenu();

        Log.d(TAG, "Facebook : 开始登录！");

        // 发起登录
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("public_profile", "gaming_profile", "email"));

        // logInWithReadPermissions only starts the login UI. Its result arrives later in
        // onActivityResult, so this log runs before the login is done.
        Log.d(TAG, "Facebook : 结束登录！");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 回调函数
        Log.d(TAG, "Facebook : 登录回调开始！" + "requestCode " + requestCode);
        Log.d(TAG, "Facebook : 登录回调开始！" + "resultCode " + resultCode);
        if(data != null){
            Log.d(TAG, "Facebook : 登录回调开始！" + "data " + data.toString());
        }

        // MirotroLoginFacebook must have created mFacebookCallbackManager before this activity
        // starts, since it is used here directly.
        MirotroLoginFacebook.mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // The activity finishes after any result, whatever the requestCode.
        finish();
        Log.d(TAG, "Facebook : 登录回调结束！");
    }

}
