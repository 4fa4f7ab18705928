/*
 * Routes a game's payment either straight to the pay manager or through a server-created order,
 * and sends every failure on the order path through handlePayResult. handlePayResult may report a
 * purchase event, then hands the result to the dispatcher, then asks the server to verify it.
 * Verification requested before auth has succeeded is parked in pendingVerifyOrders.
 * processPendingVerifyOrders drains that list, and startPeriodicVerifyQueueCheck calls it every 3
 * seconds once started. For a non-"mirotro" order, attachSignedPayExtra picks a channel-specific
 * object from the order response and puts it into the pay params before paying.
 */
package com.zenvodor.sdk.internal;

import android.os.Handler;

import com.zenvodor.sdk.ZenvodorLogic;
import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.manager.PayManager;
import com.zenvodor.sdk.network.HttpResponse;
import com.zenvodor.sdk.params.PayParams;
import com.zenvodor.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Starts payments and handles their results. The "mirotro" channel pays directly. Other channels
 * first create a server order and attach the channel's server pay parameters. Every result is
 * dispatched to the game before verification, and verification waits until auth has succeeded.
 */
public class SdkPayCoordinator {

    private final SdkHost host;
    private final SdkCallbackDispatcher dispatcher;
    private final SdkAuthCoordinator authCoordinator;

    /**
     * Holds results whose verification waited for auth. Being copy-on-write, verifyOrder can add
     * to it while a drain iterates or copies it without a ConcurrentModificationException.
     */
    private final List<RPay> pendingVerifyOrders = new CopyOnWriteArrayList<>();

    public SdkPayCoordinator(SdkHost host,
                             SdkCallbackDispatcher dispatcher,
                             SdkAuthCoordinator authCoordinator) {
        this.host = host;
        this.dispatcher = dispatcher;
        this.authCoordinator = authCoordinator;
    }

    /**
     * The first check runs 3000 ms after this call, and each run reposts itself for another 3000
     * ms with no stop condition. Calling this twice starts two independent loops on the handler.
     */
    public void startPeriodicVerifyQueueCheck(Handler mainHandler) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processPendingVerifyOrders();
                mainHandler.postDelayed(this, 3000);
            }
        }, 3000);
    }

    public void startPay(PayParams payParams) {
        Logger.d("开始支付，渠道：" + host.getDistChannel());
        // A match on either the dist channel or the plugin channel name skips server order
        // creation entirely, so no juhe order id or server pay extra is attached.
        if (Objects.equals(host.getDistChannel(), "mirotro")
                || Objects.equals(host.getPluginChannelName(), "mirotro")) {
            PayManager.getInstance().pay(payParams);
            return;
        }
        ZenvodorLogic.getInstance().createPayOrder(payParams, httpResponse -> {
            Logger.d("pay: code = " + httpResponse.getCode());
            Logger.d("pay: message = " + httpResponse.getMessage());
            Logger.d("pay: data = " + httpResponse.getData());
            Logger.d("pay: body = " + httpResponse.getJsonString());
            // Prefilled as a generic failure with code 1. It is handed to handlePayResult only on
            // the failure branches below; a successful order goes on to PayManager instead.
            RPay payResult = new RPay();
            payResult.setCode(1);
            payResult.setMessage("未知错误！");
            payResult.setGameOrderId(payParams.getGameOrderId());
            // Captured before attachSignedPayExtra may overwrite the params' extra, so a failure
            // result carries the game's original extra value.
            payResult.setExt(payParams.getExtraParam());
            payResult.setProductId(payParams.getProductId());
            // A non-zero server code replaces the default 1. For example, a server code of 500
            // yields a result with code 500 and that number in the message.
            if (httpResponse.getCode() != 0) {
                payResult.setCode(httpResponse.getCode());
                payResult.setMessage("创建订单服务器错误，错误码 ：" + httpResponse.getCode());
                handlePayResult(payResult);
                return;
            }
            String orderId = httpResponse.getValue("orderId", "");
            // getValue is given "" as its default, but null is checked too. Both cases produce the
            // "order error" failure with code 1.
            if (orderId == null || orderId.isEmpty()) {
                payResult.setMessage("订单异常");
                handlePayResult(payResult);
                return;
            }
            payParams.setJuheOrderId(orderId);
            // A false return means attachSignedPayExtra has already reported the failure through
            // handlePayResult, so only returning is needed here.
            if (!attachSignedPayExtra(payParams, httpResponse, payResult)) {
                return;
            }
            PayManager.getInstance().pay(payParams);
        });
    }

    /**
     * Steps run in a fixed order: purchase tracking for code 0 only, then dispatch to the game,
     * then verification. Verification runs for failures as well as successes. The jiuyou channels
     * never get the purchase event.
     */
    public void handlePayResult(RPay data) {
        if (data.getCode() == 0 && !isJiuyouChannel()) {
            reportPurchase(data);
        }
        dispatcher.dispatchPayResult(data);
        verifyOrder(data);
    }

    private boolean isJiuyouChannel() {
        String channel = host.getDistChannel();
        return "jiuyou".equals(channel) || "jiuyouSingle".equals(channel);
    }

    private void reportPurchase(RPay payResult) {
        ZenvodorSDK.getInstance().trackEvent("purchase",
                PayAnalytics.params(payResult));
    }

    /**
     * Returns while auth has not succeeded, so queued orders stay queued until a later periodic
     * run. Otherwise it takes a snapshot, clears the list, and verifies each non-null entry from
     * the snapshot.
     */
    public void processPendingVerifyOrders() {
        if (!authCoordinator.isAuthSuccess()) {
            return;
        }
        if (pendingVerifyOrders.isEmpty()) {
            return;
        }

        List<RPay> orders = new ArrayList<>(pendingVerifyOrders);
        pendingVerifyOrders.clear();
        for (RPay payResult : orders) {
            if (payResult == null) {
                continue;
            }
            Logger.d("process pending verify order. juheOrderId=" + payResult.getJuheOrderId());
            verifyOrderNow(payResult);
        }
    }

    private void verifyOrder(RPay payResult) {
        if (payResult == null) {
            return;
        }
        if (!authCoordinator.isAuthSuccess()) {
            Logger.d("auth not success, enqueue verify order. juheOrderId=" + payResult.getJuheOrderId());
            pendingVerifyOrders.add(payResult);
            return;
        }
        verifyOrderNow(payResult);
    }

    /**
     * The server response is ignored: nothing is retried, logged or dispatched based on it.
     */
    private void verifyOrderNow(RPay payResult) {
        ZenvodorLogic.getInstance().verifyPayOrder(payResult, httpResponse -> {
        });
    }

    /**
     * Returns true to go on paying and false after it has itself reported a failure. Known
     * channels map to a fixed response key, and some of them treat a missing object as acceptable.
     * Unlisted channels fall back to vivoPay, then jiuyouPay, when either is present as a map;
     * otherwise nothing is attached and true is returned. For example, "honor" without honorPay
     * pays with the game's own extra, while "vivo" without vivoPay fails with the vivo message.
     */
    private boolean attachSignedPayExtra(PayParams payParams, HttpResponse httpResponse, RPay payResult) {
        String channel = host.getDistChannel();
        boolean optional = false;
        String rawKey;
        String errorMessage;

        if (Objects.equals(channel, "jiuyou")) {
            rawKey = "jiuyouPay";
            errorMessage = "九游订单缺少服务端支付参数";
        } else if (Objects.equals(channel, "jiuyouSingle")) {
            // Prefers jiuyouSinglePay when it is a map and otherwise falls back to jiuyouPay. If
            // that is also absent, the error message below is used.
            rawKey = (httpResponse.getData() != null
                    && httpResponse.getData().get("jiuyouSinglePay") instanceof Map)
                    ? "jiuyouSinglePay" : "jiuyouPay";
            errorMessage = "九游单机订单缺少服务端支付参数";
        } else if (Objects.equals(channel, "vivo")) {
            rawKey = "vivoPay";
            errorMessage = "vivo 订单缺少服务端支付参数";
        } else if (Objects.equals(channel, "wufan")) {
            rawKey = "wufanPay";
            errorMessage = null;
            optional = true;
        } else if (Objects.equals(channel, "baidu")) {
            rawKey = "baiduPay";
            errorMessage = null;
            optional = true;
        } else if (Objects.equals(channel, "qihoo") || Objects.equals(channel, "360")) {
            rawKey = "qihooPay";
            errorMessage = null;
            optional = true;
        } else if (Objects.equals(channel, "yyb") || Objects.equals(channel, "yingyongbao")
                || Objects.equals(channel, "ysdk")) {
            rawKey = "yybPay";
            errorMessage = "应用宝订单缺少服务端支付参数";
        } else if (Objects.equals(channel, "honor")) {
            rawKey = "honorPay";
            errorMessage = null;
            optional = true;
        } else if (Objects.equals(channel, "meizu") || Objects.equals(channel, "mz")) {
            rawKey = "meizuPay";
            errorMessage = "魅族订单缺少服务端支付参数";
        } else if (Objects.equals(channel, "downjoy")) {
            rawKey = "downjoyPay";
            errorMessage = "当乐订单缺少服务端支付参数";
        } else if (Objects.equals(channel, "sanxing")) {
            rawKey = "sanxingPay";
            errorMessage = null;
            optional = true;
        } else if (Objects.equals(channel, "bilibili")) {
            rawKey = "bilibiliPay";
            errorMessage = "哔哩哔哩订单缺少服务端支付参数";
        } else if (httpResponse.getData() != null && httpResponse.getData().get("vivoPay") instanceof Map) {
            rawKey = "vivoPay";
            errorMessage = "vivo 订单缺少服务端支付参数";
        } else if (httpResponse.getData() != null && httpResponse.getData().get("jiuyouPay") instanceof Map) {
            rawKey = "jiuyouPay";
            errorMessage = "九游订单缺少服务端支付参数";
        } else {
            rawKey = null;
            errorMessage = null;
        }
        if (rawKey == null) {
            return true;
        }
        Object raw = httpResponse.getData() != null ? httpResponse.getData().get(rawKey) : null;
        // A missing key, a null value and a non-map value all land here. Optional channels
        // continue unchanged; required ones fail with code 1 left from startPay.
        if (!(raw instanceof Map)) {
            if (optional) {
                return true;
            }
            payResult.setMessage(errorMessage);
            handlePayResult(payResult);
            return false;
        }
        try {
            // The game's extra is replaced by a one-key object wrapping the server map, e.g.
            // {"vivoPay":{...}}.
            JSONObject extra = new JSONObject();
            extra.put(rawKey, new JSONObject((Map<?, ?>) raw));
            payParams.setExtraParam(extra.toString());
            return true;
        } catch (Exception ignored) {
            payResult.setMessage(rawKey + " 支付参数解析失败");
            handlePayResult(payResult);
            return false;
        }
    }
}
