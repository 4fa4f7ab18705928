/*
 * Runs a one-time static setup that has Factory create the OAID plugins and calls init on each
 * one. The done flag is set before any work, so an empty config or a failure is not retried by
 * later calls. Each plugin's Throwable is caught separately, so the remaining plugins still run,
 * and any other failure is logged instead of propagating.
 */
package com.zenvodor.sdk.manager;

import com.zenvodor.sdk.plugin.IPluginOaid;
import com.zenvodor.sdk.utils.Logger;

import java.util.List;

public final class OaidManager {

    private static volatile boolean sInitDone;

    private OaidManager() {
    }

    public static void init() {
        if (sInitDone) {
            return;
        }
        // Set before the attempt, which means later calls return at once even if no plugin was
        // found or the setup threw.
        sInitDone = true;
        try {
            // plugin type 6: OAID
            List<Object> plugins = Factory.getInstance().initPlugins(IPluginOaid.PLUGIN_TYPE);
            if (plugins == null || plugins.isEmpty()) {
                Logger.d("OaidManager: no plugin");
                return;
            }
            for (Object obj : plugins) {
                if (obj instanceof IPluginOaid) {
                    try {
                        ((IPluginOaid) obj).init();
                    } catch (Throwable t) {
                        Logger.e("OaidManager: plugin init failed", t);
                    }
                } else {
                    Logger.w("OaidManager: skip non-oaid plugin");
                }
            }
        } catch (Throwable t) {
            Logger.e("OaidManager: init failed", t);
        }
    }

}
