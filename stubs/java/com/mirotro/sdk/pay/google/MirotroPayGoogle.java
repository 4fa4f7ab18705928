package com.mirotro.sdk.pay.google;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mirotro.sdk.pay.base.MirotroPayChannelCallback;
import com.mirotro.sdk.pay.base.MirotroPayChannelProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing pay channel (Google Play billing is not part of this
 * project), the class MirotroPayFactory loads for CHANNEL_GOOGLE. It answers like the store, on
 * the main thread: product details for queried ids, a purchase with a token, consume by token. It
 * answers unpaid (the user did not pay); only code among the tests sets {@link #paid}.
 */
public class MirotroPayGoogle implements MirotroPayChannelProxy {

    /** Billing response codes as the store gives them. */
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_UNAVAILABLE = 4;
    static final int DEVELOPER_ERROR = 5;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    /** Whether the store takes the payment. Only tests set it; no setting, intent or config does. */
    static boolean paid = false;
    /** Whether the store can be reached (a test turns it off to see init fail). */
    static boolean available = true;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MirotroPayChannelCallback mCallback;
    /** Product ids whose details were queried: the store only sells those. */
    private final Set<String> mKnownProducts = new HashSet<>();
    /** Bought and not yet consumed: purchase token to product id. */
    private final Map<String, String> mOwned = new HashMap<>();

    @Override
    public void Init(Activity activity, String config, MirotroPayChannelCallback callback) {
        mCallback = callback;
        if (callback == null) {
            return;
        }
        if (activity == null) {
            answer(Kind.INIT, DEVELOPER_ERROR, "Activity 为空", null);
            return;
        }
        if (!available) {
            answer(Kind.INIT, BILLING_UNAVAILABLE, "无法连接商店", null);
            return;
        }
        answer(Kind.INIT, 0, "初始化成功", null);
    }

    @Override
    public void GetProductList(String productIds) {
        JSONArray details = new JSONArray();
        try {
            JSONArray ids = new JSONArray(productIds);
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                mKnownProducts.add(id);
                details.put(new JSONObject().put("productId", id).put("productType", "inapp"));
            }
        } catch (JSONException e) {
            answer(Kind.PRODUCTS, DEVELOPER_ERROR, "商品列表参数错误", null);
            return;
        }
        answer(Kind.PRODUCTS, 0, "success", details);
    }

    @Override
    public void Buy(Activity activity, String productId) {
        if (!mKnownProducts.contains(productId)) {
            answer(Kind.BUY, ITEM_UNAVAILABLE, "商品不可购买", null);
        } else if (mOwned.containsValue(productId)) {
            answer(Kind.BUY, ITEM_ALREADY_OWNED, "商品已拥有，尚未消耗", null);
        } else if (!paid) {
            answer(Kind.BUY, USER_CANCELED, "用户未支付", null);
        } else {
            String token = UUID.randomUUID().toString();
            mOwned.put(token, productId);
            try {
                answer(Kind.BUY, 0, "支付成功", new JSONObject().put("productId", productId)
                        .put("purchaseToken", token).put("orderId", "GPA." + token.substring(0, 8)));
            } catch (JSONException e) {
                answer(Kind.BUY, DEVELOPER_ERROR, e.getMessage(), null);
            }
        }
    }

    @Override
    public void Consume(String token) {
        if (token == null || mOwned.remove(token) == null) {
            answer(Kind.CONSUME, ITEM_NOT_OWNED, "未拥有该商品", null);
            return;
        }
        answer(Kind.CONSUME, 0, "消耗成功", token);
    }

    private enum Kind { INIT, PRODUCTS, BUY, CONSUME }

    private void answer(Kind kind, int code, String message, Object data) {
        String json = MirotroPayChannelProxy.messageToJson(code, message, data);
        mHandler.post(() -> {
            switch (kind) {
                case INIT:
                    mCallback.InitCallback(code, message, json);
                    break;
                case PRODUCTS:
                    mCallback.GetProductListCallback(code, message, json);
                    break;
                case BUY:
                    mCallback.BuyCallback(code, message, json);
                    break;
                default:
                    mCallback.ConsumeCallback(code, message, json);
                    break;
            }
        });
    }
}
