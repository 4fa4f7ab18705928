/*
 * Static helpers over one shared SharedPreferences instance: a JSON-driven get, set and remove
 * entry point, direct string reads and writes, a persisted device UUID, and builders for JSON
 * reply strings. InitSharedPreferences must run before any storage helper, because they all use
 * the static field without a null check.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroUserTools {
    private static SharedPreferences mSharedPreferences;
    /**
     * The first call wins. Later calls with another prefsName keep the original preferences file.
     */
    protected static void InitSharedPreferences(Activity activity,String prefsName) {
        if (mSharedPreferences != null) {
            return;
        }
        mSharedPreferences = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Expects an object with "method", "key" and, for "set", "value". "set" and "remove" return
     * "success" once the change is queued with apply, which writes to disk asynchronously; "get"
     * returns the stored value or "" when the key is absent. An unknown method, a missing field or
     * bad JSON also returns "", so a caller cannot tell those cases from an empty stored value.
     */
    protected static String dataStorage(final String json){
        try{
            JSONObject request = new JSONObject(json);
            String method = request.getString("method");
            String key = request.getString("key");
            switch (method){
                case "set":
                    String value = request.getString("value");
                    SharedPreferences.Editor editorSet = mSharedPreferences.edit();
                    editorSet.putString(key,value);
                    editorSet.apply();
                    return "success";
                case "get":
                    return mSharedPreferences.getString(key,"");
                case "remove":
                    SharedPreferences.Editor editorRemove = mSharedPreferences.edit();
                    editorRemove.remove(key);
                    editorRemove.apply();
                    return "success";
            }
        }catch (JSONException e){
            Log.e("[tools]", "dataStorage: "+e.getMessage() );
        }

        return "";
    }

    protected static String SPGetString(final String key) {
        return mSharedPreferences.getString(key, "");
    }

    protected static void SPSetString(final String key, final String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Generated on the first call and stored under "mirotro_uuid", so later calls return the same
     * value until that key is removed; for example, a dataStorage "remove" of that key makes the
     * next call create a new UUID.
     */
    protected static String GetDeviceUUID() {
        final String key = "mirotro_uuid";
        String uuid = SPGetString(key);
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SPSetString(key, uuid);
        }
        return uuid;
    }

    /**
     * Produces a single-field object such as {"message":"timeout"}.
     */
    protected static String GetOnlyMessageJson(String message) {
        Map onlyMsg = new HashMap();
        onlyMsg.put("message", message);
        return new JSONObject(onlyMsg).toString();
    }

    /**
     * Produces an object with "code", "message" and "data" fields; a JSONException is only logged,
     * and whatever fields were already added are still returned.
     */
    public static String messageToJson(int code, String message, Object data) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("message", message);
            // With org.json, putting null removes the key, so a null data leaves "data" out of the
            // result.
            result.put("data", data);
        } catch (JSONException jsonException) {
            Log.e("[MirotroSDK]", "MessageToJson: "+jsonException.getMessage() );
        }
        return result.toString();
    }
}
