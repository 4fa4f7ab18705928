package com.zenvodor.sdk.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer of the form {code, message, data}. Transport failures carry a ZenvodorCode code
 * and no data.
 */
public class HttpResponse {
    private final int code;
    private final String message;
    private final Map<String, Object> data;
    private final String jsonString;

    public HttpResponse(int code, String message, Map<String, Object> data, String jsonString) {
        this.code = code;
        this.message = message;
        this.data = data != null ? data : new HashMap<>();
        this.jsonString = jsonString;
    }

    /**
     * Parses a server body. "data" becomes a map of maps, lists and plain values.
     */
    public static HttpResponse parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        Object data = json.opt("data");
        Map<String, Object> map = data instanceof JSONObject ? toMap((JSONObject) data) : null;
        return new HttpResponse(json.optInt("code", -1), json.optString("message", ""), map, body);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getJsonString() {
        return jsonString;
    }

    /**
     * The value under key in data, typed by the fallback (number, string, list or map); the
     * fallback when it is absent or of another kind.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T fallback) {
        Object value = data.get(key);
        if (value == null) {
            return fallback;
        }
        if (fallback instanceof String) {
            return (T) String.valueOf(value);
        }
        if (fallback instanceof Number && !(value instanceof Number)
                || fallback instanceof List && !(value instanceof List)
                || fallback instanceof Map && !(value instanceof Map)) {
            return fallback;
        }
        return (T) value;
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, unwrap(json.get(key)));
        }
        return map;
    }

    private static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
