/*
 * Sends channel messages to Logger under one shared static tag, which ChannelConfig may replace
 * after reading the properties; a null message is logged as empty text instead of being passed on.
 */
package com.zenvodor.sdk.channel.mirotro;

import com.zenvodor.sdk.utils.Logger;

/**
 * 渠道日志工具
 * <p>
 * 以统一的日志标签通过 {@link com.zenvodor.sdk.utils.Logger} 输出日志。
 */
public final class ChannelLog {

    private static String tag = "[mirotro-channel]";

    private ChannelLog() {}

    /**
     * Null or empty tags are ignored, so the current tag is kept.
     */
    public static void setTag(String newTag) {
        if (newTag != null && !newTag.isEmpty()) {
            tag = newTag;
        }
    }

    public static void d(String msg) {
        Logger.d(tag, text(msg));
    }

    public static void i(String msg) {
        Logger.i(tag, text(msg));
    }

    public static void w(String msg) {
        Logger.w(tag, text(msg));
    }

    public static void e(String msg) {
        Logger.e(tag, text(msg));
    }

    public static void e(String msg, Throwable tr) {
        Logger.e(tag, text(msg), tr);
    }

    private static String text(String msg) {
        return msg == null ? "" : msg;
    }
}
