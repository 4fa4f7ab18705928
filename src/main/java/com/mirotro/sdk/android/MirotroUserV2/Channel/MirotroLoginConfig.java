package com.mirotro.sdk.android.MirotroUserV2.Channel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One login channel's settings from the profile. The channel class receives them as the JSON of
 * toJsonString in its Init.
 */
public class MirotroLoginConfig {
    public String ChannelName = "";
    public String className = "";
    public boolean status = false;
    public String AppKey = "";
    public String Extension1 = "";
    public String ProtocolUrl = "";
    public String PrivacyUrl = "";

    /** Returns "" on a JSON error. */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("ChannelName", ChannelName);
            json.put("AppKey", AppKey);
            json.put("Extension1", Extension1);
            json.put("ProtocolUrl", ProtocolUrl);
            json.put("PrivacyUrl", PrivacyUrl);
            return json.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
