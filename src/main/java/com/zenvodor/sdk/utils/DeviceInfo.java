package com.zenvodor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvodor.sdk.ZenvodorSDK;

import java.util.UUID;

/**
 * The install id: made once, kept in shared preferences, the same for every later call and start.
 */
public final class DeviceInfo {

    private static final String PREFS = "zenvodor_device";
    private static final String KEY_INSTALL_ID = "install_id";

    private static volatile String installId;

    private DeviceInfo() {}

    public static synchronized String getInstallId(Context context) {
        if (installId == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_INSTALL_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_INSTALL_ID, id).apply();
            }
            installId = id;
        }
        return installId;
    }

    /**
     * The device id sent in request bodies: the install id, read through the SDK's application or
     * activity; "" when neither is known yet.
     */
    public static String getDeviceId() {
        Context context = ZenvodorSDK.getInstance().getApplication();
        if (context == null) {
            context = ZenvodorSDK.getInstance().getContext();
        }
        if (context == null) {
            return installId == null ? "" : installId;
        }
        return getInstallId(context);
    }
}
