package com.mirotro.sdk.pay.base;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pay channel class, loaded by name and driven through reflection by MirotroPayFactory. It needs
 * a public no-argument constructor.
 */
public interface MirotroPayChannelProxy {
    /** config is the text of MirotroPayConfig.toString. */
    void Init(Activity activity, String config, MirotroPayChannelCallback callback);

    /** productIds is a JSON array of channel product ids. */
    void GetProductList(String productIds);

    void Buy(Activity activity, String productId);

    /** Consumes a bought product by its purchase token, so it can be bought again. */
    void Consume(String token);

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
