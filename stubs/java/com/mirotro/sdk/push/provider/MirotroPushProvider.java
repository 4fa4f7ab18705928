// Stand-in for a push provider (the push service is not part of this project), as the push
// channel class that PushManager loads: it registers this install and hands out its token.
package com.mirotro.sdk.push.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.mirotro.sdk.android.thirdPush.PushProxy;

import java.util.UUID;

/**
 * One token per install, kept in preferences; it reaches the listener on the main thread after
 * init, as a provider's registration answer does.
 */
public class MirotroPushProvider implements PushProxy {
    public static final int CHANNEL = 1;

    @Override
    public void init(Context context, TokenListener listener) {
        SharedPreferences prefs = context.getSharedPreferences("push_provider", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        final String issued = token;
        new Handler(Looper.getMainLooper()).post(() -> listener.onToken(issued));
    }

    @Override
    public int getChannel() {
        return CHANNEL;
    }
}
