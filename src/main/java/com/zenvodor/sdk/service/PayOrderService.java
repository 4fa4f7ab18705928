/*
 * Builds and posts shop order requests. createPayOrder assembles the order/create body from
 * PayParams, the SDK's dist channel, the current user, the pay plugin and the channel config.
 * verifyPayOrder posts a channel payload to order/verify and asks PayManager to consume the order
 * when the code is 0. Both use v1 service_shop paths and the uid-token Authorization header, so a
 * uid token must already be stored; otherwise the header carries an empty bearer token. Both run
 * initializedCheck first, the product-order entry point included through delegation.
 */
package com.zenvodor.sdk.service;

import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.manager.ChannelMapping;
import com.zenvodor.sdk.manager.PayManager;
import com.zenvodor.sdk.manager.UserManager;
import com.zenvodor.sdk.network.HttpListener;
import com.zenvodor.sdk.network.HttpUtils;
import com.zenvodor.sdk.params.PayParams;
import com.zenvodor.sdk.params.UserSubmitParams;
import com.zenvodor.sdk.plugin.IPluginPay;
import com.zenvodor.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/** Pay order service (shop flow: order/create, order/verify). */
public class PayOrderService {

    private final Runnable initializedCheck;

    public PayOrderService(Runnable initializedCheck) {
        this.initializedCheck = initializedCheck;
    }

    /**
     * Sends the same request as createPayOrder, with no extra parameters.
     */
    public void createProductOrder(PayParams payParams, HttpListener listener) {
        // A product order is the shop's order/create with the pay parameters.
        createPayOrder(payParams, listener);
    }

    public void createPayOrder(PayParams payParams, HttpListener listener) {
        initializedCheck.run();
        Map<String, Object> params = new HashMap<>();
        params.put("platform", 1);
        params.put("payChannel", ZenvodorSDK.getInstance().getDistChannel());
        params.put("gameOrderId", payParams.getGameOrderId());
        params.put("ext", payParams.getExtraParam());
        params.put("sdkProductId", payParams.getProductId());
        params.put("price", payParams.getPrice());
        // originPrice is the same as price, so the request never signals a discount.
        params.put("originPrice", payParams.getPrice());
        // Fallback to CNY when currencyType is unset or empty.
        String currencyType = payParams.getCurrencyType();
        if (currencyType == null || currencyType.isEmpty()) {
            currencyType = "CNY";
        }
        params.put("currency", currencyType);
        // The notify key and the product name are left out when null rather than sent as null.
        String notifyKey = payParams.resolveNotifyKey();
        if (notifyKey != null) {
            params.put("notifyKey", notifyKey);
        }
        if (payParams.getProductName() != null) {
            params.put("productName", payParams.getProductName());
        }

        String distChannel = ZenvodorSDK.getInstance().getDistChannel();
        // For the two jiuyou dist channels, the channelUid stored during auth is sent as
        // accountId; when it is absent or empty, it is left out.
        if ("jiuyou".equals(distChannel) || "jiuyouSingle".equals(distChannel)) {
            RAuth auth = UserManager.getInstance().getCurrentUser();
            String accountId = (auth == null) ? null : auth.getChannelUid();
            if (accountId != null && !accountId.isEmpty()) {
                params.put("accountId", accountId);
            }
        }

        // The plugin can add or overwrite keys after the defaults are set. Role fields are written
        // afterwards, so userInfo wins over any plugin value with the same key.
        IPluginPay plugin = PayManager.getInstance().getPlugin();
        if (plugin != null) {
            plugin.fillCreateOrderParams(payParams, params);
        }

        UserSubmitParams userInfo = payParams.getUserInfo();
        if (userInfo != null) {
            params.put("roleId", userInfo.getRoleId());
            params.put("roleName", userInfo.getRoleName());
            params.put("serverId", userInfo.getServerId());
            params.put("serverName", userInfo.getServerName());
        }

        // Channel-level opt-in: amountOnly is sent only when the channel config enables it.
        boolean amountOnly = ChannelMapping.getInstance().isAmountOnly();
        if (amountOnly) {
            params.put("amountOnly", true);
        }
        // The v1 version is passed explicitly, where getPath would otherwise use v3.
        String url = ApiEnvironment.getPath("service_shop", "/aggregation/sdk/order/create", "v1");
        Logger.d("url = " + url + " amountOnly(config)=" + amountOnly);

        HttpUtils.post(url, ApiEnvironment.getUidHeader(), params, listener);
    }

    public void verifyPayOrder(RPay pay, HttpListener listener) {
        initializedCheck.run();
        // With no payload, no request is sent and the listener is never called.
        if (pay.getPayload() == null || pay.getPayload().isEmpty()) {
            Logger.d("校验参数为 null, 不用校验。");
            return;
        }
        Logger.d("verifyPayOrder");
        Map<String, Object> params = new HashMap<>();
        params.put("aggregationOrderId", pay.getJuheOrderId());
        params.put("payChannel", pay.getPayChannel());
        params.put("payLoad", pay.getPayload());
        String url = ApiEnvironment.getPath("service_shop", "/aggregation/sdk/order/verify", "v1");
        Logger.d("verifyPayOrder http");
        HttpUtils.post(url, ApiEnvironment.getUidHeader(), params, response -> {
            Logger.d("校验订单回调 ：" + response.getJsonString());
            // The order is consumed before the listener is notified. The listener gets the
            // response on both success and failure.
            if (response.getCode() == 0) {
                Logger.d("订单校验成功，开始消耗订单");
                PayManager.getInstance().consumeOrder(pay);
            } else {
                Logger.d("订单校验失败，code = " + response.getCode());
            }
            listener.OnResponse(response);
        });
    }
}
