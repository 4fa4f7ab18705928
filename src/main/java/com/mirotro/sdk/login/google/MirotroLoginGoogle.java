/*
 * Implements the Google sign-in login channel, with static state shared with
 * MirotroLoginGoogleActivity. Init succeeds once: it checks the callback, activity and JSON
 * config, confirms Google Play services is available, builds GoogleSignInOptions and marks the
 * channel ready. Login starts MirotroLoginGoogleActivity, which builds the client from those
 * options, runs sign-in, stores the account and reports through doLoginCallback. GetUserInfo and
 * Logout then use the stored account and client. DoUserInfo turns an account into the JSON string
 * that both login and GetUserInfo pass on.
 */
package com.mirotro.sdk.login.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mirotro.sdk.login.base.MirotroLoginChannelCallback;
import com.mirotro.sdk.login.base.MirotroLoginChannelProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google sign-in channel. Its state is static and shared with MirotroLoginGoogleActivity, which
 * builds the client from mGso.
 */
public class MirotroLoginGoogle implements MirotroLoginChannelProxy {

    private static String TAG = "[mirotro]";
    private static Activity mActivity;
    protected static MirotroLoginChannelCallback mCallback;

    /**
     * mGso is built by Init, and mGoogleSignInClient is created again by the activity on each
     * login. mCurrentAccount is set only after a successful login and is cleared by Logout.
     */
    protected static GoogleSignInOptions                mGso;
    protected static GoogleSignInClient                 mGoogleSignInClient;
    protected static GoogleSignInAccount                mCurrentAccount;

    public static final int MirotroLoginGoogleStatusSuccess = 0;
    public static final int MirotroLoginGoogleStatusFailure = -1;

    @Override
    public void Init(Activity activity, MirotroLoginChannelCallback callback, String config) {
        internalInit(activity, callback, config);
    }

    @Override
    public void Login(Activity activity) {
        internalLogin(activity);
    }

    @Override
    public void Logout() {
        // Clearing the account makes a later GetUserInfo report that no one is signed in.
        if (mCurrentAccount != null){
            mCurrentAccount = null;
        }

        // 退出登录
        try {
            // signOut is not awaited and its exceptions are ignored, so Logout reports success
            // whatever signOut does.
            if (mGoogleSignInClient != null){
                mGoogleSignInClient.signOut();
            }
        } catch (Exception ignored) {
        }
        mCallback.LogoutCallback(MirotroLoginGoogleStatusSuccess, "退出登录成功", "");
    }

    @Override
    public void GetUserInfo(){
        if (mCurrentAccount == null){
            mCallback.GetUserInfoCallback(MirotroLoginGoogleStatusFailure, "尚未登录 Google 账号。", "");
            return;
        }

        String userinfo = DoUserInfo(mCurrentAccount);
        // DoUserInfo returns "" only for a null account or when userId or idToken cannot be put
        // into the JSON.
        if (userinfo.isEmpty()) {
            mCallback.GetUserInfoCallback(MirotroLoginGoogleStatusFailure, "获取用户信息失败", "");
            return;
        }

        mCallback.GetUserInfoCallback(MirotroLoginGoogleStatusSuccess, "获取用户信息成功", userinfo);
    }

    /**
     * GoogleLoginInitializing lasts only within internalInit, while the sign-in options are being
     * built.
     */
    private final static int GoogleLoginInitNot          = -1;
    private final static int GoogleLoginInitializing     = 0;
    private final static int GoogleLoginInitSuccess      = 1;

    private static int mInitStatus = GoogleLoginInitNot;

    private static String mServerClientId;

    public void internalInit(Activity activity, MirotroLoginChannelCallback callback, String config) {
        // Once the status has left GoogleLoginInitNot, a later Init returns silently with no
        // callback, even with a different config. The failure paths below return before the status
        // changes, so Init can be retried after them.
        if(mInitStatus != GoogleLoginInitNot) return;

        // With no callback there is nothing to report to, so this case only logs.
        if(callback == null){
            Log.e(TAG, "Init: 参数 callback 为 null!");
            return;
        }
        mCallback = callback;

        if (activity == null) {
            Log.e(TAG, "Init: 参数 Activity 为 null!");
            mCallback.InitCallback(MirotroLoginGoogleStatusFailure, "参数 Activity 为 null!", "");
            return;
        }
        mActivity = activity;

        if (config == null || config.isEmpty()) {
            Log.e(TAG, "Init: 参数 googleLoginToken 为 null!");
            mCallback.InitCallback(MirotroLoginGoogleStatusFailure, "参数 googleLoginToken 为 null!", "");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(config);
            // AppKey is passed to requestIdToken below. On a JSON error mServerClientId keeps its
            // previous value, which is null on the first call, and the next check rejects it.
            mServerClientId = jsonObject.getString("AppKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Covers a missing key, a JSON error on the first call, and an empty AppKey.
        if (mServerClientId == null || mServerClientId.isEmpty()){
            Log.e(TAG, "Init: 参数 googleLoginToken 为 null!");
            mCallback.InitCallback(MirotroLoginGoogleStatusFailure, "参数 googleLoginToken 为 null!", "");
            return;
        }

        // Check if google services is available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            // Any availability result other than SUCCESS fails Init. The status stays at
            // GoogleLoginInitNot, so Init can be called again.
            Log.e(TAG, "Init: Google 服务不可用");
            mCallback.InitCallback(MirotroLoginGoogleStatusFailure, "Google 服务不可用", "");
            return;
        }

        mInitStatus = GoogleLoginInitializing;

        // requestIdToken makes the signed-in account carry an ID token issued for the configured
        // server client id. Email, profile and id are requested as well.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestIdToken(mServerClientId);
        builder.requestEmail();
        builder.requestProfile();
        builder.requestId();
        mGso = builder.build();

        mInitStatus = GoogleLoginInitSuccess;
        mCallback.InitCallback(MirotroLoginGoogleStatusSuccess, "初始化成功", "");
    }

    /**
     * Init state is checked first, then the stored activity. Each failure goes through the
     * callback when one exists and is only logged otherwise.
     */
    public static void internalLogin(Activity activity) {
        Log.d(TAG, "Google: 开始登录 1");
        if (mInitStatus != GoogleLoginInitSuccess){
            if (mCallback != null) {
                doLoginCallback(MirotroLoginGoogleStatusFailure, "心悦 Google 登录渠道尚未初始化", "");
                return;
            }
            Log.e(TAG, "Login: 心悦 Google 登录渠道尚未初始化");
            return;
        }

        if (mActivity == null){
            if (mCallback != null) {
                doLoginCallback(MirotroLoginGoogleStatusFailure, "心悦 Google 登录渠道跳转 Activity 为空", "");
                return;
            }
            Log.e(TAG, "Login: 心悦 Google 登录渠道跳转 Activity 为空");
            return;
        }

        // Jump to GoogleActivity for login by Intent
        Activity hostActivity = mActivity;
        // A non-null argument takes priority over the activity stored by Init as the one that
        // launches the sign-in activity.
        if (activity != null){
            hostActivity = activity;
        }

        Intent intent = new Intent();
        intent.setClass(hostActivity, MirotroLoginGoogleActivity.class);
        hostActivity.startActivity(intent);
        Log.d(TAG, "Google: 开始登录 2");
    }

    /**
     * mCallback is used without a check. internalLogin tests it first, and the activity only runs
     * after a successful Init, which stored it.
     */
    protected static void doLoginCallback(int statusCode, String message, String data){
        mCallback.LoginCallback(statusCode, message, MirotroLoginChannelProxy.messageToJson(statusCode, message, data));
    }

    protected static String DoUserInfo(GoogleSignInAccount account) {
        Log.d(TAG, "Google: 处理用户数据");
        if (account == null) {
            return "";
        }

        String id_token = "";
        String user_id = "";
        String email = "";
        String account_name = "";
        String display_name = "";

        user_id = account.getId().toString();
        id_token = account.getIdToken();
        // The three optional fields share one try, so the first failure stops it. For example, a
        // null email throws on toString and leaves email, account name and display name as "".
        try {
            email = account.getEmail().toString();
            account_name = account.getAccount().name.toString();
            display_name = account.getDisplayName().toString();
        } catch (Exception ignored) {
        }

        Log.d(TAG, "handleSignInResult: userId = " + user_id);
        // Only the presence of the token is logged, not its value.
        Log.d(TAG, "handleSignInResult: idToken present = " + (id_token != null && !id_token.isEmpty()));
        Log.d(TAG, "handleSignInResult: email = " + email);
        Log.d(TAG, "handleSignInResult: accountName = " + account_name);
        Log.d(TAG, "handleSignInResult: displayName = " + display_name);

        // userId and idToken are required, and a failure here returns "", which callers treat as a
        // failed login. A null value removes the key in org.json, so a null token leaves no
        // idToken entry.
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("userId", user_id);
            userInfo.put("idToken", id_token);
        } catch (JSONException e) {
            return "";
        }

        // Each optional field has its own try, so one failing put does not drop the others.
        try {
            userInfo.put("email", email);
        } catch (JSONException ignored) {
        }
        try {
            userInfo.put("accountName", account_name);
        } catch (JSONException ignored) {
        }
        try {
            userInfo.put("displayName", display_name);
        } catch (JSONException ignored) {
        }
        return userInfo.toString();
    }
}
