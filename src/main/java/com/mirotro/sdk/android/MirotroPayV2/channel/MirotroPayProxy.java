package com.mirotro.sdk.android.MirotroPayV2.channel;

import android.app.Activity;

/** One pay channel as MirotroPayV2 drives it. */
public interface MirotroPayProxy {
    void Init(Activity context, MirotroPayConfig config, MirotroPayListener listener);

    void GetProductList(String productIds);

    void Buy(Activity context, String productId);

    void Consume(String token);

    String getName();

    /** -1 before the channel reports init, 0 once initialised, 2 after an init failure. */
    int getStatus();
}
