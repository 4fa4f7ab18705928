package com.mirotro.sdk.android;

import android.app.Activity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Base of the Flutter-backed managers: starts the engine, the channel and the parameters, and
 * calls Dart methods on the manager's channel.
 */
public abstract class BaseManager {

    protected final FlutterManager flutterManager = FlutterManager.getInstance();

    public Activity getContext() {
        return MirotroLogic.getInstance().getContext();
    }

    protected void init() {
        initEngine();
        initChannel();
        initParam();
    }

    protected abstract void initEngine();

    protected abstract void initChannel();

    protected abstract void initParam();

    /** Handles a call from the Dart side on this manager's channel. */
    protected abstract void handleFlutterNotification(MethodCall call, MethodChannel.Result result);

    protected abstract MethodChannel currentChannel();

    protected void callFlutter(String method, Object arguments) {
        callFlutter(method, arguments, null);
    }

    protected void callFlutter(String method, Object arguments, MethodChannel.Result result) {
        MethodChannel channel = currentChannel();
        if (channel == null) {
            MirotroLog.logE("callFlutter " + method + ": channel not ready");
            if (result != null) {
                result.error("no_channel", "Flutter channel not initialized", null);
            }
            return;
        }
        channel.invokeMethod(method, arguments, result);
    }
}
