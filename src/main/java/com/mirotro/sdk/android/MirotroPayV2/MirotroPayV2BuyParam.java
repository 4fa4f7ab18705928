package com.mirotro.sdk.android.MirotroPayV2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public  class MirotroPayV2BuyParam {

    public MirotroPayV2Product mirotroProduct;
    public String ext;
    @Override
    public String toString() {
        return "MirotroPayParam{" +
                ", mirotroProduct=" + mirotroProduct +
                ", ext='" + ext + '\'' +
                '}';
    }
    /**
     * mirotroProduct must be set. "product" holds the product as a JSON string, not a nested
     * object. Returns "" on a JSON error.
     */
    public String toJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("ext", this.ext);
            object.put("product", this.mirotroProduct.toJsonString());
            return object.toString();
        } catch (JSONException e) {
            Log.e("[MirotroPayParam]", "Json 解析错误!");
            return "";
        }
    }
}
