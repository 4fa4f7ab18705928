package com.mirotro.sdk.login.base;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login channel class, loaded by name and driven through reflection by MirotroLoginFactory. It
 * needs a public no-argument constructor.
 */
public interface MirotroLoginChannelProxy {
    /** config is the JSON of MirotroLoginConfig.toJsonString. */
    void Init(Activity activity, MirotroLoginChannelCallback callback, String config);

    void Login(Activity activity);

    void Logout();

    void GetUserInfo();

    /** {"code":..,"message":..,"data":..}; a null data leaves "data" out. */
    static String messageToJson(int code, String message, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
            json.put("data", data);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
