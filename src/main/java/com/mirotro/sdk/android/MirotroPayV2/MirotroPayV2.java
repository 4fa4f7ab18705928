/*
 * Runs in-app purchases through pay channels chosen by the user profile. Init creates one proxy
 * for each profile entry that is both enabled and mapped in CHANNEL_CLASSES, keeps it across Init
 * calls, and initialises only those not yet ready; InitCallback fires once no channel is still
 * pending. Buy takes the first ready channel and chains three channel calls (product details, buy,
 * consume), each started from the previous step's callback in mPayListener. The purchase in
 * progress (param, channel, product id) is shared state between buy and those callbacks, and a new
 * Buy overwrites it.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import android.app.Activity;

import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayConfig;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayFactory;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayListener;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayProxy;
import com.mirotro.sdk.android.MirotroUserV2.UserManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mirotro pay. Init starts the pay channels the profile enables (loaded by MirotroPayFactory from
 * com.mirotro.sdk.pay.&lt;channel&gt;.&lt;class&gt;); Buy runs one purchase on the first ready
 * channel: product details, buy, consume, then BuyProductCallback.
 */
public class MirotroPayV2 {

    /** Channel classes by profile key. */
    private static final Map<String, String> CHANNEL_CLASSES = new LinkedHashMap<>();

    static {
        // Profile keys missing from this map are skipped by init, so this entry decides which pay
        // channels can be created.
        CHANNEL_CLASSES.put("CHANNEL_GOOGLE", "MirotroPayGoogle");
    }

    private static MirotroPayV2 sInstance;

    /**
     * Keyed by profile key and filled in the profile's order; that order decides which ready
     * channel Buy picks first.
     */
    private final Map<String, MirotroPayProxy> mChannels = new LinkedHashMap<>();
    private MirotroPayV2Listener mListener;
    /**
     * Set together by buy and read by the channel callbacks; finish clears the buy and the
     * channel, after which isCurrent rejects late answers.
     */
    private MirotroPayV2BuyParam mCurrentBuy;
    private MirotroPayProxy mCurrentChannel;
    private String mCurrentProductId;

    /**
     * Private lazy singleton; the static Init and Buy are the way in.
     */
    private static synchronized MirotroPayV2 getInstance() {
        if (sInstance == null) {
            sInstance = new MirotroPayV2();
        }
        return sInstance;
    }

    public static void Init(MirotroPayV2Listener listener) {
        getInstance().init(listener);
    }

    public static void Buy(MirotroPayV2BuyParam param) {
        getInstance().buy(param);
    }

    private void init(MirotroPayV2Listener listener) {
        mListener = listener;
        Activity activity = MirotroLogic.getInstance().getContext();
        MirotroPayProfile profile = new MirotroPayProfile(UserManager.getInstance().getProfile());
        // Collects channels whose status isn't 0, so a repeated Init re-runs only pending (-1) or
        // failed (2) channels.
        Map<MirotroPayProxy, MirotroPayConfig> toInit = new LinkedHashMap<>();
        for (Map.Entry<String, MirotroPayConfig> entry : profile.getPayConfigMap().entrySet()) {
            String className = CHANNEL_CLASSES.get(entry.getKey());
            // For example, a profile entry CHANNEL_GOOGLE with status true yields one
            // MirotroPayGoogle proxy; an entry with status false is skipped.
            if (className == null || !entry.getValue().status) {
                continue;
            }
            MirotroPayProxy proxy = mChannels.get(entry.getKey());
            if (proxy == null) {
                proxy = new MirotroPayFactory(className, entry.getKey(), entry.getKey());
                mChannels.put(entry.getKey(), proxy);
            }
            if (proxy.getStatus() != 0) {
                toInit.put(proxy, entry.getValue());
            }
        }
        // No usable channel at all: InitCallback gets -1 at once and nothing is initialised.
        if (mChannels.isEmpty()) {
            report(-1, "没有可用的支付渠道");
            return;
        }
        // Every channel is already ready, so InitCallback gets 0 without another channel init.
        if (toInit.isEmpty()) {
            report(0, "支付已初始化");
            return;
        }
        // InitCallback is not sent here; it comes from mPayListener.initCallback as the channels
        // answer.
        for (Map.Entry<MirotroPayProxy, MirotroPayConfig> entry : toInit.entrySet()) {
            entry.getKey().Init(activity, entry.getValue(), mPayListener);
        }
    }

    private void report(int code, String msg) {
        if (mListener != null) {
            mListener.InitCallback(code, msg);
        }
    }

    private void buy(MirotroPayV2BuyParam param) {
        // mListener is set only by Init, so a Buy before Init only logs, as there is no one to
        // answer.
        if (mListener == null) {
            MirotroLog.logE("支付尚未初始化");
            return;
        }
        // ext is read before validation so that even a rejected param's result carries it back.
        String ext = param == null ? null : param.ext;
        if (param == null || param.mirotroProduct == null || param.mirotroProduct.mirotroProductId == null
                || param.mirotroProduct.mirotroProductId.isEmpty()) {
            finish(-1, "商品参数错误", ext);
            return;
        }
        MirotroPayProxy channel = null;
        // A pending (-1) or failed (2) channel is never picked.
        for (MirotroPayProxy proxy : mChannels.values()) {
            if (proxy.getStatus() == 0) {
                channel = proxy;
                break;
            }
        }
        if (channel == null) {
            finish(-1, "没有可用的支付渠道", ext);
            return;
        }
        // Uses the product's id for this channel name when it has one; an empty answer falls back
        // to the Mirotro product id.
        String productId = param.mirotroProduct.getChannelProductId(channel.getName());
        if (productId.isEmpty()) {
            productId = param.mirotroProduct.mirotroProductId;
        }
        // Stored before the request so the channel's callback can be matched to this purchase.
        mCurrentBuy = param;
        mCurrentChannel = channel;
        mCurrentProductId = productId;
        // The channel receives a JSON array with one id, for example ["gem_100"].
        channel.GetProductList(new JSONArray().put(productId).toString());
    }

    /** Ends the current purchase; a result without a current purchase carries the given ext. */
    private void finish(int code, String message, String ext) {
        mCurrentBuy = null;
        mCurrentChannel = null;
        mListener.BuyProductCallback(new MirotroPayV2BuyResult(code, message, ext));
    }

    /**
     * The message is the channel JSON's "message", else the fallback; non-JSON data such as
     * "timeout" becomes the message itself, so the fallback only shows for JSON without a message.
     */
    private void finishCurrent(int code, String data, String fallback) {
        JSONObject json = parse(data);
        finish(code, json.optString("message", fallback), mCurrentBuy.ext);
    }

    /**
     * Never throws: text that isn't a JSON object is wrapped as {"message": text}.
     */
    private static JSONObject parse(String data) {
        try {
            return new JSONObject(data);
        } catch (Exception e) {
            JSONObject json = new JSONObject();
            try {
                json.put("message", data);
            } catch (Exception ignored) {
            }
            return json;
        }
    }

    /** True when a channel answer belongs to the purchase in progress. */
    private boolean isCurrent(String channel) {
        return mCurrentBuy != null && mCurrentChannel != null && mCurrentChannel.getName().equals(channel);
    }

    private final MirotroPayListener mPayListener = new MirotroPayListener() {
        @Override
        public void initCallback(String channel, int code, String data) {
            MirotroLog.logD("支付渠道初始化 " + channel + " code = " + code);
            // Waits while any channel is still pending (-1); then InitCallback gets 0 if one
            // channel is ready, else -1 with the reporting channel's message.
            boolean anyReady = false;
            for (MirotroPayProxy proxy : mChannels.values()) {
                if (proxy.getStatus() == -1) {
                    return;
                }
                anyReady |= proxy.getStatus() == 0;
            }
            report(anyReady ? 0 : -1, anyReady ? "支付初始化成功" : parse(data).optString("message", data));
        }

        @Override
        public void getProductListCallback(String channel, int code, String data) {
            if (!isCurrent(channel)) {
                return;
            }
            // A failed detail request ends the purchase with the channel's code.
            if (code != 0) {
                finishCurrent(code, data, "获取商品信息失败");
                return;
            }
            List<MirotroPayV2Product> products = new ArrayList<>();
            // Only details whose productId equals the requested id are attached to the product;
            // others in the answer are ignored.
            JSONArray details = parse(data).optJSONArray("data");
            for (int i = 0; details != null && i < details.length(); i++) {
                JSONObject detail = details.optJSONObject(i);
                if (detail != null && mCurrentProductId.equals(detail.optString("productId"))) {
                    mCurrentBuy.mirotroProduct.addChannelJsonObject(detail);
                    products.add(mCurrentBuy.mirotroProduct);
                }
            }
            // The host always hears the product list, empty or not, before the purchase goes on or
            // ends.
            mListener.GetProductListCallback(code, "success", products);
            if (products.isEmpty()) {
                finish(-1, "商品不存在：" + mCurrentProductId, mCurrentBuy.ext);
                return;
            }
            mCurrentChannel.Buy(MirotroLogic.getInstance().getContext(), mCurrentProductId);
        }

        @Override
        public void buyCallback(String channel, int code, String data) {
            if (!isCurrent(channel)) {
                return;
            }
            if (code != 0) {
                finishCurrent(code, data, "支付失败");
                return;
            }
            // The purchase token is read from the answer's "data"; without one the purchase ends
            // with -1 instead of consuming.
            JSONObject purchase = parse(data).optJSONObject("data");
            String token = purchase == null ? "" : purchase.optString("purchaseToken");
            if (token.isEmpty()) {
                finish(-1, "支付结果缺少凭证", mCurrentBuy.ext);
                return;
            }
            // The purchase is reported paid only after this consume succeeds.
            mCurrentChannel.Consume(token);
        }

        @Override
        public void consumeCallback(String channel, int code, String data) {
            if (!isCurrent(channel)) {
                return;
            }
            if (code != 0) {
                finishCurrent(code, data, "消耗商品失败");
                return;
            }
            finish(0, "支付成功", mCurrentBuy.ext);
        }
    };
}
