/*
 * Starts a channel purchase for each pay request and keeps that request in a static field so that
 * the buy callback in UserAdapter can build its RPay from it. Only the product id and the extra
 * parameter are passed to MirotroPayV2; the price is only logged.
 */
package com.zenvodor.sdk.channel.mirotro;

import com.zenvodor.sdk.params.PayParams;
import com.zenvodor.sdk.plugin.IPluginPay;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2BuyParam;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2Product;

/**
 * 支付插件适配器。
 * <p>
 * {@link #pay(PayParams)} 完成参数映射、保存当前订单上下文并调用 {@link MirotroPayV2#Buy(MirotroPayV2BuyParam)}。
 */
public class PayAdapter implements IPluginPay {

    /**
     * 当前一次支付请求的上下文，供支付回调读取。
     * <p>
     * 支付回调可能在其他线程触发，{@code volatile} 保证写入的可见性。
     */
    private static volatile PayParams currentRequest;

    /**
     * Overwrites any earlier request, so a second pay before the first buy callback makes that
     * callback report the second request's parameters.
     */
    static void rememberRequest(PayParams currentRequest) {
        PayAdapter.currentRequest = currentRequest;
    }

    static PayParams currentRequest() {
        return currentRequest;
    }

    @Override
    public void init() {
        ChannelLog.d("PayAdapter: init");
    }

    @Override
    public void pay(PayParams params) {
        // Stored before Buy is called so the request is already in place whenever the buy result
        // is reported.
        rememberRequest(params);
        ChannelLog.d("PayAdapter.pay: price=" + params.getPrice() + ", productId=" + params.getProductId());

        MirotroPayV2BuyParam buyParam = new MirotroPayV2BuyParam();
        MirotroPayV2Product product = new MirotroPayV2Product();
        product.mirotroProductId = params.getProductId();
        buyParam.mirotroProduct = product;
        buyParam.ext = params.getExtraParam();
        MirotroPayV2.Buy(buyParam);
    }

    /**
     * Reports no method as supported, whatever name is passed.
     */
    @Override
    public boolean isSupportMethod(String methodName) {
        return false;
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void release() {}

}
