/*
 * Loads the channel identity from an assets properties file and resolves each value through
 * fallbacks to the legacy "name" and "code" keys. Every string field starts as "" and stays so
 * until a load succeeds. For example, a file with only code=vivo and name=Vivo yields channelName
 * "Vivo" and channelCode, distChannel and loginChannel all "vivo".
 */
package com.zenvodor.sdk.manager;

import android.content.Context;

import com.zenvodor.sdk.utils.Logger;
import com.zenvodor.sdk.utils.Tools;

import java.util.Map;

public final class ChannelMapping {

    private static final String ASSETS_CHANNEL_PROPERTIES_FILE = "zenvodor_channel.properties";

    private static volatile ChannelMapping instance;

    /**
     * True only after a load has parsed the file without throwing. A null context or an exception
     * leaves it as it was.
     */
    private boolean loaded;
    private String channelName = "";
    private String channelCode = "";
    private String lebianName = "";
    private String distChannel = "";
    private String loginChannel = "";
    private boolean amountOnly;
    private String legacyName = "";
    private String legacyCode = "";

    private ChannelMapping() {
    }

    public static ChannelMapping getInstance() {
        if (instance == null) {
            synchronized (ChannelMapping.class) {
                if (instance == null) {
                    instance = new ChannelMapping();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so that two loads do not interleave their field writes. It can be called again
     * to re-read the file, overwriting every field.
     */
    public synchronized void load(Context context) {
        if (context == null) {
            return;
        }
        try {
            Map<String, String> props = Tools.getAssetPropConfig(context, ASSETS_CHANNEL_PROPERTIES_FILE);
            legacyName = nullToEmpty(props.get("name"));
            legacyCode = nullToEmpty(props.get("code"));

            channelName = firstNonEmpty(props.get("channelName"), legacyName);
            // Prefers the explicit key, then the legacy code, then the legacy name; each candidate
            // is trimmed and skipped if blank.
            channelCode = firstNonEmpty(props.get("channelCode"), legacyCode, legacyName);
            lebianName = nullToEmpty(props.get("lebianName"));
            distChannel = firstNonEmpty(props.get("distChannel"), legacyCode, legacyName);
            // Must follow distChannel, because its fallback is the already resolved distChannel
            // value.
            loginChannel = firstNonEmpty(props.get("loginChannel"), distChannel);
            amountOnly = parseTruthy(props.get("amountOnly"));

            // Fills channelCode for "mirotro" only when no key and no legacy value supplied one.
            if ("mirotro".equals(distChannel) && channelCode.isEmpty()) {
                channelCode = "zenvodor";
            }

            loaded = true;
            Logger.d("ChannelMapping loaded"
                    + " channelName=" + channelName
                    + " channelCode=" + channelCode
                    + " lebianName=" + lebianName
                    + " distChannel=" + distChannel
                    + " loginChannel=" + loginChannel
                    + " amountOnly=" + amountOnly);
        } catch (Exception e) {
            Logger.e("ChannelMapping load failed", e);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getLebianName() {
        return lebianName;
    }

    public String getDistChannel() {
        return distChannel;
    }

    public String getLoginChannel() {
        return loginChannel;
    }

    public boolean isAmountOnly() {
        return amountOnly;
    }

    /**
     * Also trims, so a value made only of spaces becomes "".
     */
    private static String nullToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Case-insensitive and trimmed: "TRUE", " 1 " and "Yes" give true, while null, "" and any
     * other text give false.
     */
    private static boolean parseTruthy(String s) {
        if (s == null) {
            return false;
        }
        String v = s.trim().toLowerCase();
        return "true".equals(v) || "1".equals(v) || "yes".equals(v);
    }

    /**
     * Returns the first argument that is non-empty after trimming, in argument order, or "" if
     * none is.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String v : values) {
            if (v != null) {
                String t = v.trim();
                if (!t.isEmpty()) {
                    return t;
                }
            }
        }
        return "";
    }
}
