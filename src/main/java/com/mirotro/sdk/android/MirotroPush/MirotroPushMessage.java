/*
 * Parses a push message JSON into its payload string and type. If the JSON is malformed or a key
 * is missing, the raw text becomes the payload and the type becomes 0.
 */
package com.mirotro.sdk.android.MirotroPush;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroPushMessage {
    String payloadString;
    int type;
    public MirotroPushMessage(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            payloadString = jsonObject.getString("payload");
            type = jsonObject.getInt("type");
        } catch (JSONException e) {
            Log.e("[mirotro]","推送信息格式错误："+ jsonStr);
            payloadString = jsonStr;
            type = 0;
        }
    }
}
