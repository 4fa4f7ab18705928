package com.mirotro.sdk.android.thirdPush;

import android.content.Context;

import com.mirotro.sdk.android.MirotroLog;

/**
 * Starts the push provider's channel when the app ships one, and tells which channel is in use
 * (0: none, so no push token is uploaded).
 */
public class PushManager {
    /** The provider's channel class; absent when the app ships no push provider. */
    static final String PROVIDER_CLASS = "com.mirotro.sdk.push.provider.MirotroPushProvider";

    private static PushManager sInstance;
    private PushProxy mProxy;

    public static synchronized PushManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushManager();
        }
        return sInstance;
    }

    public void init(Context context, PushProxy.TokenListener listener) {
        try {
            mProxy = (PushProxy) Class.forName(PROVIDER_CLASS).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            MirotroLog.logD("no push provider: " + e);
            return;
        }
        mProxy.init(context.getApplicationContext(), listener);
    }

    public int getPushChannel() {
        return mProxy == null ? 0 : mProxy.getChannel();
    }
}
