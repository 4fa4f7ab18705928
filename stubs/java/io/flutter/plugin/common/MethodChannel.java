package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartSide;

/**
 * Stand-in for the Flutter engine's MethodChannel. Calls from native code go to the Dart-side
 * handler registered on {@link DartSide} for this channel's name (none: {@code notImplemented()});
 * calls from the Dart side reach the handler set with {@link #setMethodCallHandler}.
 */
public class MethodChannel {

    /** The answer to a method call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** Handles calls arriving on a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        DartSide.deliverToDart(name, new MethodCall(method, arguments), callback);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        DartSide.setNativeHandler(name, handler);
    }
}
