package com.mirotro.sdk.android.xinyoushe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user as the user center needs it, from the user's info JSON (uid, token, ...).
 */
public class XinyousheLoginInfo {
    final String uid;
    final String token;

    public XinyousheLoginInfo(String info) {
        JSONObject json;
        try {
            json = new JSONObject(info);
        } catch (JSONException | NullPointerException e) {
            json = new JSONObject();
        }
        uid = json.optString("uid", "");
        token = json.optString("token", "");
    }
}
