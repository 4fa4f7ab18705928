package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Dart module that runs on the Flutter engine (not part of Flutter's API). A test
 * or an example plays the Dart side here: {@link #setDartHandler} answers the calls native code
 * makes on a channel, {@link #callNative} calls the handler native code set on a channel. As on
 * Flutter, every delivery is a separate task on the main (platform) thread.
 */
public final class DartSide {

    private static final Map<String, MethodChannel.MethodCallHandler> DART = new ConcurrentHashMap<>();
    private static final Map<String, MethodChannel.MethodCallHandler> NATIVE = new ConcurrentHashMap<>();

    private DartSide() {
    }

    /** Registers (or with null removes) the Dart-side handler of a channel. */
    public static void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            DART.remove(channel);
        } else {
            DART.put(channel, handler);
        }
    }

    /** Calls the native handler of a channel as Dart code does; false when native code set none. */
    public static boolean callNative(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = NATIVE.get(channel);
        if (handler == null) {
            return false;
        }
        post(() -> handler.onMethodCall(new MethodCall(method, arguments), result));
        return true;
    }

    /** Forgets every handler of both sides. */
    public static void reset() {
        DART.clear();
        NATIVE.clear();
    }

    /** Used by MethodChannel.setMethodCallHandler. */
    public static void setNativeHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            NATIVE.remove(channel);
        } else {
            NATIVE.put(channel, handler);
        }
    }

    /** Used by MethodChannel.invokeMethod: hands the call to the Dart side of the channel. */
    public static void deliverToDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.Result answer = result != null ? result : new MethodChannel.Result() {
            @Override
            public void success(Object o) {
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        };
        post(() -> {
            MethodChannel.MethodCallHandler handler = DART.get(channel);
            if (handler == null) {
                answer.notImplemented();
            } else {
                handler.onMethodCall(call, answer);
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
