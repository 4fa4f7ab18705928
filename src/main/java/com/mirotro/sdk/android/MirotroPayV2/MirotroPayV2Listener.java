/*
 * Callbacks the host gets from MirotroPayV2: InitCallback after Init, then GetProductListCallback
 * and BuyProductCallback during each Buy.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import java.util.List;

/** The host's view of Mirotro pay. */
public interface MirotroPayV2Listener {
    void InitCallback(int code, String msg);

    void GetProductListCallback(int code, String message, List<MirotroPayV2Product> productList);

    void BuyProductCallback(MirotroPayV2BuyResult mirotroPayV2BuyResult);
}
