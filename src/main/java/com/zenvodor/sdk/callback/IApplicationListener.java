package com.zenvodor.sdk.callback;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Application 生命周期监听
 */
public interface IApplicationListener {
    /**
     * Application 创建回调
     *
     * @param app Application 对象
     */
    void onAppCreate(Application app);

    /**
     * Forwards to the Context-only overload and drops app. Override this overload when the
     * Application is needed during attach.
     */
    default void onAppAttachBaseContext(Application app, Context context) {
        onAppAttachBaseContext(context);
    }

    void onAppAttachBaseContext(Context context);

    /**
     * Application onConfigurationChanged 回调
     *
     * @param newConfig 新的配置
     */
    void onProxyConfigurationChanged(Configuration newConfig);
}
