/*
 * Application subclass that forwards three lifecycle callbacks to the ZenvodorSDK singleton, each
 * after the framework's super call. These are base-context attachment, process creation and
 * configuration changes, and each call passes this application.
 */
package com.zenvodor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class ZenvodorApplication extends Application {

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ZenvodorSDK.getInstance().onAppAttachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ZenvodorSDK.getInstance().onAppCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ZenvodorSDK.getInstance().onAppConfigurationChanged(this, newConfig);
    }

}
