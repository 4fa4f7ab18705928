package com.mirotro.sdk.android;

import com.mirotro.sdk.android.MirotroPush.MirotroPushLogic;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/**
 * Owns the SDK's cached Flutter engine and its method channel. Calls named "push_..." go to
 * {@link MirotroPushLogic}, all others to the handler given to {@link #initSDKChannel}.
 */
public class FlutterManager {

    /** Cache id of the SDK engine (also the name of the SDK's preferences). */
    public static final String SDK_ENGINE_NAME = "mirotro_sdk_engine";
    /** Name of the channel between the SDK and its Dart module. */
    public static final String SDK_CHANNEL_NAME = "mirotro_sdk_channel";

    private static FlutterManager sInstance;
    private MethodChannel mSdkChannel;

    private FlutterManager() {
    }

    public static synchronized FlutterManager getInstance() {
        if (sInstance == null) {
            sInstance = new FlutterManager();
        }
        return sInstance;
    }

    /** Creates the engine, runs its Dart entrypoint and caches it; once per process. */
    public void initSDKEngine() {
        if (FlutterEngineCache.getInstance().contains(SDK_ENGINE_NAME)) {
            return;
        }
        FlutterEngine engine = new FlutterEngine(MirotroLogic.getInstance().getContext().getApplicationContext());
        engine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        FlutterEngineCache.getInstance().put(SDK_ENGINE_NAME, engine);
    }

    public void initSDKChannel(MethodChannel.MethodCallHandler handler) {
        FlutterEngine engine = FlutterEngineCache.getInstance().get(SDK_ENGINE_NAME);
        if (engine == null) {
            MirotroLog.logE("initSDKChannel: engine not started");
            return;
        }
        mSdkChannel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), SDK_CHANNEL_NAME);
        mSdkChannel.setMethodCallHandler((call, result) -> {
            if (call.method.startsWith("push_")) {
                MirotroPushLogic.HandleFlutterNotification(call, result);
            } else {
                handler.onMethodCall(call, result);
            }
        });
    }

    public String getSdkEngineName() {
        return SDK_ENGINE_NAME;
    }

    public MethodChannel getSdkChannel() {
        return mSdkChannel;
    }
}
