package com.mirotro.sdk.android.MirotroUserV2;

import com.mirotro.sdk.android.MirotroLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user, built from the login UI's JSON {code, message, data: {uid, token, ...}};
 * later user info updates are merged into data.
 */
public class MirotroUserModel {

    private int code = -1;
    private String message = "";
    private JSONObject data = new JSONObject();
    private String channelInfo = "";

    public MirotroUserModel(String json) {
        try {
            JSONObject root = new JSONObject(json);
            code = root.optInt("code", -1);
            message = root.optString("message", "");
            JSONObject parsedData = root.optJSONObject("data");
            if (parsedData != null) {
                data = parsedData;
            }
        } catch (JSONException | NullPointerException e) {
            message = "login json error: " + e.getMessage();
        }
    }

    public int getCode() {
        return code;
    }

    public String getUid() {
        return data.optString("uid", "");
    }

    public String getUidToken() {
        return data.optString("token", "");
    }

    /** The channel's own login answer (Google), kept with the user. */
    public void setChannelInfo(String channelInfo) {
        this.channelInfo = channelInfo == null ? "" : channelInfo;
    }

    /** Merges user info JSON (the object itself or its "data") into the user. */
    public void updateUserInfo(Object info) {
        try {
            JSONObject json = new JSONObject(String.valueOf(info));
            JSONObject nestedData = json.optJSONObject("data");
            JSONObject source = nestedData != null ? nestedData : json;
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, source.get(key));
            }
        } catch (JSONException e) {
            MirotroLog.logE("updateUserInfo: " + e.getMessage());
        }
    }

    /** The login result for the host: {code, message, data: {uid, token, phone, tel, areaCode, meta}}. */
    public String getCallbackInfo() {
        JSONObject root = new JSONObject();
        try {
            JSONObject out = new JSONObject();
            for (String key : new String[]{"uid", "token", "phone", "tel", "areaCode", "meta"}) {
                if (data.has(key)) {
                    out.put(key, data.get(key));
                }
            }
            root.put("code", code);
            root.put("message", message);
            root.put("data", out);
        } catch (JSONException ignored) {
        }
        return root.toString();
    }

    /** All user info as JSON, with the channel's login answer under "channelInfo". */
    public String toInfo() {
        try {
            JSONObject info = new JSONObject(data.toString());
            info.put("channelInfo", channelInfo);
            return info.toString();
        } catch (JSONException e) {
            return data.toString();
        }
    }
}
