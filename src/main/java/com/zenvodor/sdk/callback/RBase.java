/*
 * Holds the result code and message that SDK callbacks carry, and renders them as a JSON object or
 * as a debug string.
 */
package com.zenvodor.sdk.callback;

import com.zenvodor.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回调结果基类：结果码与消息
 */
public class RBase {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 转换为 JSON 字符串
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            // A null message puts no "message" key, so the JSON then holds only "code".
            json.put("message", message);
        } catch (JSONException e) {
            Logger.e("Failed to convert RBase to JSON", e);
        }
        // On a JSON failure the object built so far is returned, never null.
        return json.toString();
    }

    @Override
    public String toString() {
        return "RBase{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
