/*
 * Connects Facebook login to the SDK's channel callback interface. Init stores the callback and
 * activity in static fields and registers a CallbackManager once per process. Its result handler
 * turns a login into a user-info JSON and reports it through doLoginCallback. Login only starts
 * MirotroLoginFacebookActivity, so Init must come first or Login reports a failure. The access
 * token of the last successful login is kept for GetUserInfo until Logout clears it.
 */
package com.mirotro.sdk.login.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mirotro.sdk.login.base.MirotroLoginChannelCallback;
import com.mirotro.sdk.login.base.MirotroLoginChannelProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook login channel. Its state is static and shared with MirotroLoginFacebookActivity, which
 * starts the login and hands the result to mFacebookCallbackManager.
 */
public class MirotroLoginFacebook implements MirotroLoginChannelProxy {

    private static final String TAG = "[MirotroLoginFB]";
    /**
     * Set only by an Init that gets a non-null activity; Login falls back to it when it is given
     * no activity.
     */
    private static Activity mActivity;
    protected static MirotroLoginChannelCallback mCallback;
    protected static CallbackManager mFacebookCallbackManager;
    protected static AccessToken mCurrentToken;

    /**
     * These are the codes sent with every callback; cancel is 3 rather than -1, so a cancelled
     * login can be told apart from a failure.
     */
    public static final int MirotroLoginFacebookStatusSuccess = 0;
    public static final int MirotroLoginFacebookStatusFailure = -1;
    public static final int MirotroLoginFacebookStatusCancel = 3;

    @Override
    public void Init(Activity activity, MirotroLoginChannelCallback callback, String config) {
        Log.d(TAG, "Init config : " + config);
        if (callback == null) {
            Log.e(TAG, "Init: callback is null!");
            return;
        }
        // Stored before the activity check so that this failure can still be reported through
        // InitCallback.
        mCallback = callback;
        if (activity == null) {
            mCallback.InitCallback(MirotroLoginFacebookStatusFailure, "参数 Activity 为 null!", "");
            return;
        }
        mActivity = activity;

        // One CallbackManager for the process; the login result reaches the callback below.
        if (mFacebookCallbackManager == null) {
            mFacebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // A token without a user id or token string gives "", which counts as a failed
                    // login and leaves the earlier token in place.
                    String userinfo = DoUserInfo(loginResult.getAccessToken());
                    if (userinfo.isEmpty()) {
                        doLoginCallback(MirotroLoginFacebookStatusFailure, "登录失败", "");
                        return;
                    }
                    mCurrentToken = loginResult.getAccessToken();
                    doLoginCallback(MirotroLoginFacebookStatusSuccess, "登录成功", userinfo);
                }

                @Override
                public void onCancel() {
                    doLoginCallback(MirotroLoginFacebookStatusCancel, "用户取消登录", "");
                }

                @Override
                public void onError(FacebookException error) {
                    doLoginCallback(MirotroLoginFacebookStatusFailure, "登录失败：" + error.getMessage(), "");
                }
            });
        }
        // Reported on every call that has an activity, including repeated calls that reuse the
        // first CallbackManager.
        mCallback.InitCallback(MirotroLoginFacebookStatusSuccess, "初始化成功", "");
    }

    @Override
    public void Login(Activity activity) {
        Activity hostActivity = activity != null ? activity : mActivity;
        // Both are set by Init, so calling Login before a successful Init fails at once without
        // starting anything.
        if (mFacebookCallbackManager == null || hostActivity == null) {
            doLoginCallback(MirotroLoginFacebookStatusFailure, "心悦 Facebook 登录渠道尚未初始化", "");
            return;
        }
        hostActivity.startActivity(new Intent(hostActivity, MirotroLoginFacebookActivity.class));
    }

    @Override
    public void Logout() {
        // The token is cleared before the SDK logout, and success is reported whenever a callback
        // is stored.
        mCurrentToken = null;
        LoginManager.getInstance().logOut();
        if (mCallback != null) {
            mCallback.LogoutCallback(MirotroLoginFacebookStatusSuccess, "退出登录成功", "");
        }
    }

    @Override
    public void GetUserInfo() {
        if (mCurrentToken == null) {
            mCallback.GetUserInfoCallback(MirotroLoginFacebookStatusFailure, "尚未登录 Facebook 账号。", "");
            return;
        }
        mCallback.GetUserInfoCallback(MirotroLoginFacebookStatusSuccess, "获取用户信息成功", DoUserInfo(mCurrentToken));
    }

    /** Results are dropped when Init never stored a callback. */
    protected static void doLoginCallback(int status, String message, String data) {
        if (mCallback != null) {
            // data goes in as a string, so on success the result reads
            // {"code":0,"message":...,"data":"{\"userId\":...}"}, with the user-info JSON escaped
            // inside it; on failure "data" is "".
            mCallback.LoginCallback(status, message, MirotroLoginChannelProxy.messageToJson(status, message, data));
        }
    }

    /** {"userId","token"} of the access token; "" when either is missing. */
    protected static String DoUserInfo(AccessToken token) {
        if (token == null || token.getUserId() == null || token.getToken() == null) {
            return "";
        }
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("userId", token.getUserId());
            userInfo.put("token", token.getToken());
        } catch (JSONException e) {
            return "";
        }
        return userInfo.toString();
    }
}
