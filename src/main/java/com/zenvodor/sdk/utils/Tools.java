package com.zenvodor.sdk.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the SDK's configuration files from the app's assets.
 */
public final class Tools {

    private Tools() {}

    /**
     * A properties file in assets as a map; empty, never null, when the context or file is missing.
     */
    public static Map<String, String> getAssetPropConfig(Context context, String file) {
        Map<String, String> config = new HashMap<>();
        if (context == null || file == null) {
            return config;
        }
        try (InputStream in = context.getAssets().open(file)) {
            Properties properties = new Properties();
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String key : properties.stringPropertyNames()) {
                config.put(key, properties.getProperty(key));
            }
        } catch (IOException e) {
            Logger.w("asset not readable: " + file);
        }
        return config;
    }

    /**
     * The whole text of a file in assets, or null when the context or file is missing.
     */
    public static String getAssetFileString(Context context, String file) {
        if (context == null || file == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(file)) {
            return readString(in);
        } catch (IOException e) {
            Logger.w("asset not readable: " + file);
            return null;
        }
    }

    /** The whole stream as UTF-8 text; the caller closes it. */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
