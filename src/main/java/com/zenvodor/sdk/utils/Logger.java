/*
 * Writes SDK log lines to logcat and hands the same text, with its level letter and tag, to
 * DevlogReporter. Calls without a tag use TAG; a null message is logged as an empty string.
 */
package com.zenvodor.sdk.utils;

import android.util.Log;

import com.zenvodor.sdk.internal.DevlogReporter;

/**
 * SDK log: each line goes to logcat and to the devlog reporter, which streams it once its session
 * is open.
 */
public final class Logger {

    private static final String TAG = "[zenvodor]";

    private Logger() {}

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        e(TAG, msg, tr);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, text(msg));
        DevlogReporter.offer("d", tag, text(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, text(msg));
        DevlogReporter.offer("i", tag, text(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, text(msg));
        DevlogReporter.offer("w", tag, text(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, text(msg));
        DevlogReporter.offer("e", tag, text(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, text(msg), tr);
        // The reporter takes only text, so the stack trace is appended to the message after a
        // newline.
        DevlogReporter.offer("e", tag, text(msg) + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * Maps null to "" so neither logcat nor the reporter receives a null message.
     */
    private static String text(String msg) {
        return msg == null ? "" : msg;
    }
}
