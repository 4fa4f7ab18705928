/*
 * Holds one purchasable product. initWithJsonObject fills the base fields from server JSON,
 * addChannelJsonObject adds store pricing from a channel object, and toJsonString serializes
 * everything; toString delegates to it, so logging prints JSON. getChannelProductId picks the
 * per-channel product id out of the productChannelInfo object. JSON errors are logged or ignored
 * rather than thrown, so earlier field values stay in place.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroPayV2Product {
    public String appId = "";
    public int status = 0;
    public String mirotroProductId = "";
    public String productName = "";
    public String productDes = "";
    public double amount = 0;
    /**
     * metaInfo and channelProductId keep whatever type the JSON held (object, string or number),
     * because they are read with get.
     */
    public Object metaInfo;
    public Object channelProductId;
    public String formattedPrice = "";
    public String priceCurrencyCode = "";
    public long priceAmountMicros = 0;
    public JSONObject channelProductInfo;

    /**
     * An unparsable string is only logged, and no field changes.
     */
    public void setInfoWithJsonString(String jsonString){
        try {
            initWithJsonObject(new JSONObject(jsonString));
        } catch (JSONException e){
            Log.e("[Error]", "initWithJsonObject: " + e);
        }
    }
    /**
     * Keys are read in order, and the first missing one stops the rest. If productName is missing,
     * appId, status, metaInfo and mirotroProductId are updated while the later fields keep their
     * previous values.
     */
    public void initWithJsonObject(JSONObject object){
        try{
            // getString and getInt coerce where they can, so "productId": 1001 is stored as "1001"
            // and "status": "2" as 2.
            appId = object.getString("appId");
            status = object.getInt("status");
            metaInfo = object.get("data");
            mirotroProductId = object.getString("productId");
            productName = object.getString("productName");
            productDes = object.getString("productDes");
            amount = object.getDouble("productAmount");
            channelProductId = object.get("productChannelInfo");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("[Error]", "initWithJsonObject: " + e);
        }
    }

    /**
     * The object is kept even if reading prices fails. Reads stop at the first missing key, so
     * earlier price fields get their new values while later ones keep their old values.
     */
    public void addChannelJsonObject(JSONObject object){
        channelProductInfo = object;
        try{
            formattedPrice = channelProductInfo.getString("formattedPrice");
            priceCurrencyCode = channelProductInfo.getString("priceCurrencyCode");
            priceAmountMicros = channelProductInfo.getLong("priceAmountMicros");
        } catch (JSONException ignored) {
        }
    }
    @Override
    public String toString() {
        return toJsonString();
    }
    /**
     * Null fields are dropped by org.json. Output keys differ from input keys (mirotroProductId vs
     * productId, amount vs productAmount), so this string cannot be fed back into
     * initWithJsonObject.
     */
    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put("appId", this.appId);
            json.put("status", this.status);
            json.put("mirotroProductId", this.mirotroProductId);
            json.put("productName", this.productName);
            json.put("productDes",this.productDes);
            json.put("amount", this.amount);
            json.put("channelProductId", this.channelProductId);
            json.put("metaInfo", this.metaInfo);
            json.put("priceAmountMicros", this.priceAmountMicros);
            json.put("priceCurrencyCode", this.priceCurrencyCode);
            json.put("formattedPrice", this.formattedPrice);
            json.put("channelProductInfo", this.channelProductInfo);
            return json.toString();
        } catch (JSONException e) {
            Log.e("[Error]", "initWithJsonObject: " + e);
            return "";
        }
    }

    /**
     * "Google" and "CHANNEL_GOOGLE" map to the same key, and likewise "Huawei" and
     * "CHANNEL_HUAWEI". Example: with productChannelInfo {"Google":"sku_1"},
     * getChannelProductId("CHANNEL_GOOGLE") returns "sku_1". A missing key or no channel info
     * returns an empty string.
     */
    public String getChannelProductId(String channel){
        String channelKey = "";
        switch (channel){
            case "Google":
            case "CHANNEL_GOOGLE":
                channelKey = "Google";
                break;
            case "Huawei":
            case "CHANNEL_HUAWEI":
                channelKey = "Huawei";
                break;
        }
        if(channelProductId != null){
            JSONObject jsonObj = (JSONObject)channelProductId;
            try{
                return jsonObj.getString(channelKey);
            }catch (JSONException e){
                Log.d("[Error]", "getChannelProductId: " + e);
                return "";
            }
        }else {
            return "";
        }
    }

    //暂无用途
    public void addChannelInfo(Object object) {

    }
}
