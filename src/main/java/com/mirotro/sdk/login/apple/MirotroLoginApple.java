/*
 * Implements the Apple sign-in login channel. Init reads the client id and redirect URI from a
 * JSON config into static fields. Login creates a fresh state and nonce and starts
 * MirotroLoginAppleActivity, which reads those statics to build its authorize URL. That activity
 * later calls DoLoginSuccess or DoLoginCancel. These check the returned state against the latest
 * one and report through the callback stored by Init. Results reach the caller only after Init has
 * stored a callback, because doLoginCallback drops them while mCallback is null.
 */
package com.mirotro.sdk.login.apple;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mirotro.sdk.login.base.MirotroLoginChannelCallback;
import com.mirotro.sdk.login.base.MirotroLoginChannelProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apple sign-in channel. Config and per-login values are static so that MirotroLoginAppleActivity
 * can read them when it builds the authorize URL.
 */
public class MirotroLoginApple implements MirotroLoginChannelProxy {

    private static final String TAG = "[MirotroLoginApple]";
    protected static Activity mActivity;
    protected static String clientId = "";
    protected static String redirectUri = "";
    /**
     * Each Login call replaces state and nonce, so DoLoginSuccess accepts only a reply whose state
     * matches the most recent login.
     */
    protected static String state = "";
    protected static String nonce = "";
    protected static MirotroLoginChannelCallback mCallback;

    /**
     * These codes are passed as the status of every callback: 0 for success, -1 for failure, 3 for
     * a cancelled login.
     */
    public static final int MirotroLoginAppleStatusSuccess = 0;
    public static final int MirotroLoginAppleStatusFailure = -1;
    public static final int MirotroLoginAppleStatusCancel = 3;

    public int getStatus() {
        return 0;
    }

    public String getResultString() {
        return "Apple";
    }

    @Override
    public void Init(Activity activity, MirotroLoginChannelCallback callback, String config){
        Log.d(TAG, "Init config : " + config);
        // With a null activity Init returns before storing anything, and no InitCallback is made.
        if (activity == null){
            Log.d(TAG, "context is null!");
            return;
        }
        mActivity = activity;

        // With a null callback, mActivity is already stored but nothing is reported, because there
        // is no callback to report to.
        if (callback == null){
            Log.d(TAG, "callback is null!");
            return;
        }
        mCallback = callback;

        // getString throws JSONException for a missing key or bad JSON. The error is only logged,
        // and the fields keep their previous values ("" at first), so the check below reports the
        // failure.
        try {
            JSONObject jsonObject = new JSONObject(config);
            clientId = jsonObject.getString("AppKey");
            redirectUri = jsonObject.getString("Extension1");
        } catch (JSONException e){
            Log.e(TAG, "Init: " + e.getMessage());
        }

        // If either value is empty, Init fails with status -1 and stops before the success
        // callback.
        if(clientId.isEmpty() || redirectUri.isEmpty()){
            Log.e(TAG, "初始化失败！ clientId 为空。");
            mCallback.InitCallback(MirotroLoginAppleStatusFailure, "初始化失败，clientId redirectUri 参数为空", "");
            return;
        }

        Log.d(TAG, "Init call back");
        // The host's callback is wrapped so that an exception thrown inside it is logged instead
        // of escaping from Init.
        try {
            mCallback.InitCallback(MirotroLoginAppleStatusSuccess, "初始化成功", "");
        } catch (Throwable e){
            Log.e(TAG, "Init: call back error " + e.toString());
        }
        Log.d(TAG, "Init end");
    }

    @Override
    public void Login(Activity activity) {
        // 打开登录流程
        Activity hostActivity = activity;
        // A null argument falls back to the activity stored by Init. If both are null, the login
        // fails at once.
        if (activity == null){
            hostActivity = mActivity;
        }

        if(hostActivity == null){
            DoLoginFailure("context error!");
            return;
        }

        // These must be set before startActivity, because the activity's onCreate reads them to
        // build the authorize URL.
        state   = UUID.randomUUID().toString();
        nonce   = UUID.randomUUID().toString();
        Intent intent = new Intent(hostActivity, MirotroLoginAppleActivity.class);
        hostActivity.startActivity(intent);
    }

    @Override
    public void Logout() {
        mCallback.LogoutCallback(MirotroLoginAppleStatusSuccess, "成功退出", "");
    }

    @Override
    public void GetUserInfo(){
        mCallback.GetUserInfoCallback(MirotroLoginAppleStatusFailure, "暂无渠道用户信息", "");
    }

    /**
     * query is a string such as "state=..&id_token=..". An "error" key short-circuits:
     * "user_cancelled_authorize" maps to cancel, and any other value is passed on as the failure
     * message.
     */
    protected static void DoLoginSuccess(String query) {
        Log.d(TAG, "处理登录成功");

        // A key that appears without "=" maps to null.
        Map<String, String> params = parseQueryParams(query);

        if (params.containsKey("error")) {
            String error = params.get("error");
            if ("user_cancelled_authorize".equals(error)) {
                DoLoginCancel();
                return;
            }

            DoLoginFailure(error);
            return;
        }

        // Example: the query "state=abc&id_token=xyz" with a stored state of "abc" passes. A
        // missing id_token gives "" and fails with the error message.
        String tokenState = safeGetValue(params, "state");
        String idToken = safeGetValue(params, "id_token");

        if (!tokenState.equals(state) || idToken.isEmpty()) {
            DoLoginFailure("登录异常！");
            return;
        }

        // userId is left empty, and only the id token from the query is passed on in the data.
        JSONObject data = new JSONObject();
        try {
            data.put("userId", "");
            data.put("idToken", idToken);
        } catch (JSONException ignored) {
        }

        doLoginCallback(MirotroLoginAppleStatusSuccess, "登录成功", data.toString());
    }

    // 登录失败回调
    protected static void DoLoginFailure(String message) {
        doLoginCallback(MirotroLoginAppleStatusFailure, message, "");
    }

    // 统一登录回调封装
    protected static void doLoginCallback(int status, String message, String data) {
        // While no callback is stored, the result is dropped without any log.
        if (mCallback != null) {
            mCallback.LoginCallback(status, message, MirotroLoginChannelProxy.messageToJson(status, message, data));
        }
    }

    // 登录取消
    protected static void DoLoginCancel() {
        doLoginCallback(MirotroLoginAppleStatusCancel, "用户取消登录", "");
    }

    /**
     * Splits on "&" and then on the first "=" only, so "a=1=2" maps a to "1=2". Values are not
     * URL-decoded, and a repeated key keeps its last value. An empty query yields a single "" key
     * mapped to null.
     */
    private static Map<String, String> parseQueryParams(String query) {
        Map<String, String> params = new HashMap<>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                params.put(parts[0], parts[1]);
            } else if (parts.length == 1) {
                params.put(parts[0], null);
            }
        }
        return params;
    }

    /**
     * Returns "" for a null map or a missing key, but returns null for a key that is present with
     * a null value.
     */
    private static String safeGetValue(Map<String, String> map, String key) {
        if (map != null && map.containsKey(key)) {
            return map.get(key);
        }
        return "";
    }
}
