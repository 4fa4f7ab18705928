/*
 * Reads the app id and environment number from a JSON string, using "" and 0 for a missing key or
 * for input that fails to parse.
 */
package com.mirotro.sdk.android.xinyoushe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user center's settings, from the SDK config's JSON (MirotroUserConfig.ToJsonString).
 */
public class XinyousheConfig {
    final String appId;
    final int env;

    public XinyousheConfig(String json) {
        JSONObject config;
        try {
            config = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            config = new JSONObject();
        }
        appId = config.optString("appId", "");
        env = config.optInt("env", 0);
    }
}
