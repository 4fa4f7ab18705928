package com.mirotro.sdk.android.thirdPush;

import android.content.Context;

/**
 * A push provider's channel, as {@link PushManager} loads it.
 */
public interface PushProxy {

    /** Receives this install's push token once the provider has one. */
    interface TokenListener {
        void onToken(String token);
    }

    /** Registers with the provider; the token arrives later through the listener. */
    void init(Context context, TokenListener listener);

    /** The channel number the Mirotro server knows this provider by (never 0). */
    int getChannel();
}
