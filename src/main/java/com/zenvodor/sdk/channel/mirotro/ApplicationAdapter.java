/*
 * Registers a new ActivityAdapter with ZenvodorSDK while the application attaches its base
 * context, so host activity lifecycle calls reach the channel from then on; onAppCreate only logs
 * and configuration changes are ignored.
 */
package com.zenvodor.sdk.channel.mirotro;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.IApplicationListener;

public class ApplicationAdapter implements IApplicationListener {
    @Override
    public void onAppCreate(Application application) {
        ChannelLog.d("onAppCreate");
    }

    @Override
    public void onAppAttachBaseContext(Context context) {
        ActivityAdapter activityAdapter = new ActivityAdapter();
        ZenvodorSDK.getInstance().setActivityListener(activityAdapter);
    }

    @Override
    public void onProxyConfigurationChanged(Configuration newConfig) {}
}
