package com.mirotro.sdk.android.MirotroPayV2.channel;

import org.json.JSONException;
import org.json.JSONObject;

/** One pay channel's settings from the profile; the channel class receives toString's JSON. */
public class MirotroPayConfig {
    public boolean status = false;

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
