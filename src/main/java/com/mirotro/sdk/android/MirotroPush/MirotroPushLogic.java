/*
 * Routes Flutter method calls prefixed with "push" to native handling and passes pushed messages
 * to a listener stored by Init. Only the notificationNativeMessagePushed method is handled; it
 * parses the argument and forwards the payload when the message type is 2.
 */
package com.mirotro.sdk.android.MirotroPush;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 心悦push
 */
public class MirotroPushLogic {
    public static final String TAG = "[mirotroPush]";
    private static MirotroPushListener mListener;

    /**
     * 处理flutter 通知
     */
    public static void HandleFlutterNotification(MethodCall call, MethodChannel.Result result) {
        // For example "push_notificationNativeMessagePushed" gives ["push",
        // "notificationNativeMessagePushed"]; any further segments are ignored.
        String[] segments = call.method.split("_");
        if (segments.length >= 2 && segments[0].equals("push")) {
            String method = segments[1];
            // The argument must be a String; any other type throws ClassCastException.
            String jsonStr = (String)call.arguments;
            switch (method) {
                case "notificationNativeMessagePushed":
                    onReceiveMessage(jsonStr);
                    result.success("");
                    break;
                default:
                    // Unknown methods only log an error and never complete result. Calls without
                    // the "push" prefix are ignored in the same way.
                    Log.e(TAG, "InitFlutterChannel: method " + method + " not found!");
                    break;
            }
        }
    }

    /**
     * init push
     */
    protected static void Init(MirotroPushListener listener, MirotroPushConfig config) {
        // Only the listener is kept; messages received before this call are dropped.
        mListener = listener;
    }

    /**
     * 处理push 消息
     * @param jsonStr 消息内容的json字符串
     */
    private static void onReceiveMessage(String jsonStr) {
        MirotroPushMessage message = new MirotroPushMessage(jsonStr);

        // Type 0, which also marks a message that failed to parse, is never forwarded.
        switch (message.type ) {
            case 2:
                if (mListener != null) mListener.onPushedMessage(message.payloadString);
                break;
        }
    }

}
