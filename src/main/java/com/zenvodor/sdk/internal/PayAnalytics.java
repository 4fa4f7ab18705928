/*
 * Builds the property map for a payment analytics event from an RPay result. Text fields are added
 * only when they are non-empty, and the product id fills both contentId and productId.
 */
package com.zenvodor.sdk.internal;

import com.zenvodor.sdk.callback.RPay;

import java.util.HashMap;
import java.util.Map;

final class PayAnalytics {
    private PayAnalytics() {
    }

    static Map<String, Object> params(RPay pay) {
        Map<String, Object> params = new HashMap<>();
        putText(params, "contentId", pay.getProductId());
        putText(params, "productId", pay.getProductId());
        putText(params, "paymentChannel", pay.getPayChannel());
        putText(params, "gameOrderId", pay.getGameOrderId());
        putText(params, "juheOrderId", pay.getJuheOrderId());
        params.put("contentNumber", 1);
        params.put("currency", "CNY");
        params.put("isSuccess", true);
        // The price is divided by 100 as a double, so 648 becomes 6.48, and that one value fills
        // both currencyAmount and amount.
        double amountYuan = pay.getPrice() / 100d;
        params.put("currencyAmount", amountYuan);
        params.put("amount", amountYuan);
        return params;
    }

    private static void putText(Map<String, Object> target, String key, String value) {
        if (value != null && !value.isEmpty()) {
            target.put(key, value);
        }
    }
}
