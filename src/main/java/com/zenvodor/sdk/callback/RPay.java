/*
 * Carries a payment outcome on top of RBase's code and message: game and product identifiers,
 * order numbers from several parties, amount, pay method, time and extras. Request values are
 * copied from PayParams, either into a new instance by fromPayParams or into an existing one by
 * mapFromPayParams. The remaining order and channel fields are set afterwards through setters.
 * toJsonString nests the fields under data.
 */
package com.zenvodor.sdk.callback;

import com.zenvodor.sdk.params.PayParams;
import com.zenvodor.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付结果
 */
public class RPay extends RBase {
    /**
     * 游戏透传订单号
     */
    private String gameOrderId;
    /**
     * 游戏透传产品ID
     */
    private String productId;
    /**
     * 媒体侧产品订单号
     */
    private String productOrderId;
    /**
     * 开发者平台订单号
     */
    private String payOrderId;
    /**
     * 实际交易金额
     */
    private long price;
    /**
     * 支付方式
     */
    private String payChannel;
    /**
     * 渠道订单号
     */
    private String channelOrderId;
    /**
     * 支付时间戳
     */
    private long payTime;
    /**
     * 扩展参数
     */
    private String ext;
    /**
     * 媒体申请的订单号
     */
    private String juheOrderId;
    /**
     * 媒体申请时传入的payload
     */
    private String payload;

    public String getGameOrderId() {
        return gameOrderId;
    }

    public void setGameOrderId(String gameOrderId) {
        this.gameOrderId = gameOrderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * The value is a long copied as is from PayParams, with no unit conversion anywhere in this
     * class.
     */
    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public String getChannelOrderId() {
        return channelOrderId;
    }

    public void setChannelOrderId(String channelOrderId) {
        this.channelOrderId = channelOrderId;
    }

    public long getPayTime() {
        return payTime;
    }

    public void setPayTime(long payTime) {
        this.payTime = payTime;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public String getPayOrderId() {
        return payOrderId;
    }

    public void setPayOrderId(String payOrderId) {
        this.payOrderId = payOrderId;
    }

    public String getJuheOrderId() {
        return juheOrderId;
    }

    public void setJuheOrderId(String juheOrderId) {
        this.juheOrderId = juheOrderId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * 根据 PayParams 中的支付参数创建新的支付结果
     * 包括：游戏透传订单号、游戏透传产品ID、媒体侧产品订单号、实际交易金额、扩展参数
     *
     * @param params 支付参数
     * @return 支付结果
     */
    public static RPay fromPayParams(PayParams params) {
        // Copies order id, product id, price and extra param. The juhe order id goes into
        // productOrderId rather than juheOrderId, and only when it is non-null and non-empty, so
        // an empty value leaves productOrderId null.
        RPay payResult = new RPay();
        payResult.setGameOrderId(params.getGameOrderId());
        payResult.setProductId(params.getProductId());
        payResult.setPrice(params.getPrice());
        payResult.setExt(params.getExtraParam());
        if (params.getJuheOrderId() != null && !params.getJuheOrderId().isEmpty()) {
            payResult.setProductOrderId(params.getJuheOrderId());
        }
        return payResult;
    }

    /**
     * 将 PayParams 中的支付参数映射到当前对象的字段中
     * 包括：游戏透传订单号、游戏透传产品ID、媒体侧产品订单号、实际交易金额、扩展参数
     *
     * @param params 支付参数
     */
    public void mapFromPayParams(PayParams params) {
        // Uses the same mapping as fromPayParams but on this instance. Because productOrderId is
        // assigned only for a non-empty juhe order id, an earlier value survives when the params
        // carry none. The other four fields are always overwritten, even with null.
        this.setGameOrderId(params.getGameOrderId());
        this.setProductId(params.getProductId());
        this.setPrice(params.getPrice());
        this.setExt(params.getExtraParam());
        if (params.getJuheOrderId() != null && !params.getJuheOrderId().isEmpty()) {
            this.setProductOrderId(params.getJuheOrderId());
        }
    }


    /**
     * 转换为 JSON 字符串
     */
    @Override
    public String toJsonString() {
        // Puts code and message at the top level and the order details under data. On a
        // JSONException the error is logged and the partly built JSON is returned.
        JSONObject json = new JSONObject();
        try {
            json.put("code", getCode());
            json.put("message", getMessage());

            JSONObject data = new JSONObject();
            if (gameOrderId != null) {
                data.put("gameOrderId", gameOrderId);
            }
            if (productId != null) {
                data.put("productId", productId);
            }
            if (productOrderId != null) {
                data.put("productOrderId", productOrderId);
            }
            if (payOrderId != null) {
                data.put("payOrderId", payOrderId);
            }
            // price and payTime are primitives, so they are always written, as 0 when never set.
            // The string fields, by contrast, are skipped when null.
            data.put("price", price);
            if (payChannel != null) {
                data.put("payChannel", payChannel);
            }
            if (channelOrderId != null) {
                data.put("channelOrderId", channelOrderId);
            }
            data.put("payTime", payTime);
            if (ext != null) {
                data.put("ext", ext);
            }

            // data is always attached, because it holds at least the two numeric fields.
            json.put("data", data);
        } catch (JSONException e) {
            Logger.e("Failed to convert RPay to JSON", e);
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // price and payTime print unquoted as numbers. The superclass toString is appended after
        // the closing brace.
        return "RPay{" +
                "gameOrderId='" + gameOrderId + '\'' +
                ", productId='" + productId + '\'' +
                ", productOrderId='" + productOrderId + '\'' +
                ", payOrderId='" + payOrderId + '\'' +
                ", price=" + price +
                ", payChannel='" + payChannel + '\'' +
                ", channelOrderId='" + channelOrderId + '\'' +
                ", payTime=" + payTime +
                ", ext='" + ext + '\'' +
                "} " + super.toString();
    }
}
