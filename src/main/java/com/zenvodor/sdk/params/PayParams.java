/*
 * Holds one payment order's fields and converts them to and from a map or JSON with snake_case
 * keys. toMap writes every non-null string field and always writes price, with the user info
 * nested as its own map from UserSubmitParams.toMap. fromJson reads the same keys back, leaving
 * missing strings null, price 0 and currency "CNY". resolveNotifyKey picks the notify key for an
 * order request, falling back to the billing point.
 */
package com.zenvodor.sdk.params;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付参数封装类
 * 
 * notify_key 与 billing_point 原样写入下单参数。
 */
public class PayParams {
    // === 商品信息 ===
    /** 商品ID */
    private String productId;
    /** 商品名称 */
    private String productName;
    /** 商品描述 */
    private String productDesc;

    // === 价格与订单 ===
    /** 支付金额 */
    private long price;
    /** 计费点 */
    private String billingPoint;
    // 游戏订单号
    private String gameOrderId;
    /** 聚合订单ID */
    private String juheOrderId;
    /** 支付回调地址 */
    private String callbackUrl;

    // === 通道参数 ===
    /** 扩展参数 */
    private String extraParam;
    /** 外置参数 */
    private String externalParam;
    /** 支付通知密钥 */
    private String notifyKey;

    // === 可选 ===
    /** 货币类型 */
    private String currencyType = "CNY";
   
    /** 用户信息 */
    private UserSubmitParams userInfo;

    /**
     * A new instance starts with currencyType "CNY", price 0 and every other field null.
     */
    public PayParams() {
    }

    /**
     * 转换为 Map（用于 JSON 序列化）
     */
    public Map<String, Object> toMap() {
        // A fresh HashMap is built on each call, so key order is not fixed and changing the
        // returned map does not touch this object.
        Map<String, Object> map = new HashMap<>();
        if (productId != null) {
            map.put("product_id", productId);
        }
        if (productName != null) {
            map.put("product_name", productName);
        }
        if (productDesc != null) {
            map.put("product_desc", productDesc);
        }
        if (gameOrderId != null) {
            map.put("game_order_id", gameOrderId);
        }
        if (callbackUrl != null) {
            map.put("callback_url", callbackUrl);
        }
        // currencyType starts as "CNY", but setCurrencyType(null) removes the key from the map.
        if (currencyType != null) {
            map.put("currency_type", currencyType);
        }
        if (extraParam != null) {
            map.put("extra_param", extraParam);
        }
        if (externalParam != null) {
            map.put("external_param", externalParam);
        }
        if (billingPoint != null) {
            map.put("billing_point", billingPoint);
        }
        if (notifyKey != null) {
            map.put("notify_key", notifyKey);
        }
        if (userInfo != null) {
            // The user info goes in as a nested Map, not as the object. UserSubmitParams.toMap
            // writes all of its keys, even those whose values are null.
            map.put("user_info", userInfo.toMap());
        }
        // Price is written even when it is 0, boxed to a Long. Every other entry is skipped when
        // null.
        map.put("price", price);

        return map;
    }

    /**
     * 从 JSON 字符串创建 PayParams
     * 
     * @param json JSON 字符串
     * @return PayParams 对象
     * @throws JSONException 如果 JSON 解析失败
     */
    public static PayParams fromJson(String json) throws JSONException {
        // Malformed JSON text makes this constructor throw JSONException, which fromJson passes on
        // to its caller.
        JSONObject jsonObj = new JSONObject(json);
        PayParams params = new PayParams();
        // With a null default, optString gives null for a missing key or a JSON null. A non-string
        // value, such as the number 12, is stored as its text "12".
        params.setProductId(jsonObj.optString("product_id", null));
        params.setProductName(jsonObj.optString("product_name", null));
        params.setProductDesc(jsonObj.optString("product_desc", null));
        params.setGameOrderId(jsonObj.optString("game_order_id", null));
        params.setCallbackUrl(jsonObj.optString("callback_url", null));
        params.setExtraParam(jsonObj.optString("extra_param", null));
        params.setExternalParam(jsonObj.optString("external_param", null));
        params.setBillingPoint(jsonObj.optString("billing_point", null));
        params.setNotifyKey(jsonObj.optString("notify_key", null));
        // A missing currency_type becomes "CNY". So a map written with a null currency reads back
        // as "CNY", not null.
        params.setCurrencyType(jsonObj.optString("currency_type", "CNY"));

        // A missing price gives 0.
        params.setPrice(jsonObj.optLong("price", 0L));

        // optJSONObject gives null when "user_info" is absent or is not an object. userInfo then
        // stays null.
        JSONObject userInfoObj = jsonObj.optJSONObject("user_info");
        if (userInfoObj != null) {
            // The nested object is turned back into text and parsed again by
            // UserSubmitParams.fromJson, which uses the same key names that toMap writes.
            params.setUserInfo(UserSubmitParams.fromJson(userInfoObj.toString()));
        }

        return params;
    }

    // === Getters and Setters ===

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getGameOrderId() {
        return gameOrderId;
    }

    public void setGameOrderId(String gameOrderId) {
        this.gameOrderId = gameOrderId;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    /**
     * juheOrderId is absent from toMap, fromJson and toString. It is read and written only through
     * this getter and its setter.
     */
    public String getJuheOrderId() {
        return juheOrderId;
    }

    public void setJuheOrderId(String juheOrderId) {
        this.juheOrderId = juheOrderId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public String getExternalParam() {
        return externalParam;
    }

    public void setExternalParam(String externalParam) {
        this.externalParam = externalParam;
    }
    
    public String getBillingPoint() {
        return billingPoint;
    }

    public void setBillingPoint(String billingPoint) {
        this.billingPoint = billingPoint;
    }

    public String getNotifyKey() {
        return notifyKey;
    }

    /**
     * 设置支付通知密钥。
     */
    public void setNotifyKey(String notifyKey) {
        this.notifyKey = notifyKey;
    }

    /** 用于下单请求的 notify_key：优先 notify_key，为空时用 billing_point */
    public String resolveNotifyKey() {
        // An empty string counts as absent here. For example, notifyKey "" with billingPoint "bp1"
        // returns "bp1", and notifyKey "k1" returns "k1" whatever billingPoint is.
        if (notifyKey != null && !notifyKey.isEmpty()) {
            return notifyKey;
        }
        if (billingPoint != null && !billingPoint.isEmpty()) {
            return billingPoint;
        }
        // Reached when both fields are null or empty.
        return null;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public UserSubmitParams getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserSubmitParams userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes, and juheOrderId is not printed.
        return "PayParams{" +
                "productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", productDesc='" + productDesc + '\'' +
                ", gameOrderId='" + gameOrderId + '\'' +
                ", price=" + price +
                ", callbackUrl='" + callbackUrl + '\'' +
                ", currencyType='" + currencyType + '\'' +
                ", extraParam='" + extraParam + '\'' +
                ", externalParam='" + externalParam + '\'' +
                ", billingPoint='" + billingPoint + '\'' +
                ", notifyKey='" + notifyKey + '\'' +
                ", userInfo=" + userInfo +
                '}';
    }

    public void validate() {
    }
}
