/*
 * Host object that the coordinators read configuration and the current context from. The
 * application, SDK params and metadata each go through a paired setter and getter.
 */
package com.zenvodor.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenvodor.sdk.params.SDKParams;

public interface SdkHost {
    void setApplication(Application app);
    Application getApplication();

    void setSdkParams(SDKParams params);
    SDKParams getSdkParams();

    void setMetaData(Bundle metaData);
    Bundle getMetaData();

    Activity getContext();
    void runOnMainThread(Runnable action);
    String getChannelName();

    /**
     * Both channel getters fall back to getChannelName. Unless an implementation overrides them,
     * SdkAuthCoordinator's distribution checks and plugin checks compare the same value.
     */
    default String getDistChannel() {
        return getChannelName();
    }

    default String getPluginChannelName() {
        return getChannelName();
    }
}
