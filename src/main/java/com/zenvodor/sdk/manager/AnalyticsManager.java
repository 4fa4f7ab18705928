/*
 * Lazily created singleton that fans analytics calls out to every plugin Factory creates for the
 * analytics plugin type. init depends on Factory.loadPluginInfo having run; before that,
 * initPlugins returns an empty list and this manager ends up with no plugins. Each forwarding
 * method calls checkInitialized, which only logs, and then calls each plugin in turn. A per-plugin
 * try/catch keeps one failing plugin from stopping the rest, so calls made before init or with no
 * plugins quietly do nothing beyond warnings.
 */
package com.zenvodor.sdk.manager;

import com.zenvodor.sdk.plugin.IPluginAnalytics;
import com.zenvodor.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsManager {

    private static final String TAG = "[zenvodor-analytics]";
    private static volatile AnalyticsManager instance;

    /**
     * Contains only plugins whose init returned without throwing, in the order Factory created
     * them. It is a plain list, and init writes to it while the forwarding methods read it.
     */
    private final List<IPluginAnalytics> plugins;
    /**
     * Set after the plugin loop even when no plugin initialized. It stays false only if the
     * surrounding block throws, which lets a later init call try again.
     */
    private boolean isInitialized = false;

    private AnalyticsManager() {
        plugins = new ArrayList<>();
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * A repeat call after a completed init returns at once. Plugins added to the config afterwards
     * are therefore never picked up.
     */
    public void init() {
        if (isInitialized) {
            Logger.w("AnalyticsManager already initialized");
            return;
        }

        try {
            // plugin type 5: analytics
            List<Object> rawPlugins = Factory.getInstance().initPlugins(IPluginAnalytics.PLUGIN_TYPE);
            for (Object obj : rawPlugins) {
                if (obj instanceof IPluginAnalytics) {
                    IPluginAnalytics plugin = (IPluginAnalytics) obj;
                    // A plugin is added only after its own init succeeds. One that throws is
                    // logged and dropped for the rest of the session.
                    try {
                        plugin.init();
                        plugins.add(plugin);
                        Logger.i("Initialized analytics plugin: " + plugin.getName());
                    } catch (Exception e) {
                        Logger.e("Failed to init plugin: " + plugin.getName(), e);
                    }
                } else {
                    Logger.w("Invalid plugin type, expected IPluginAnalytics");
                }
            }

            if (plugins.isEmpty()) {
                Logger.w("No analytics plugins initialized");
            } else {
                Logger.i("AnalyticsManager initialized with " + plugins.size() + " plugin(s)");
            }
            
            // Set even when zero plugins were added, so an empty result is not retried.
            isInitialized = true;
        } catch (Exception e) {
            Logger.e("Failed to initialize AnalyticsManager", e);
        }
    }

    /**
     * Each plugin receives the same map. An exception from one plugin is logged and the loop moves
     * on to the next.
     */
    public void trackEvent(String eventName, Map<String, Object> properties) {
        checkInitialized();
        for (IPluginAnalytics plugin : plugins) {
            try {
                plugin.trackEvent(eventName, properties);
            } catch (Exception e) {
                Logger.e("Failed to track event in plugin: " + plugin.getName(), e);
            }
        }
    }

    /**
     * Passes the JSON string through unparsed, leaving each plugin to interpret it.
     */
    public void trackEvent(String eventName, String jsonProperties) {
        checkInitialized();
        for (IPluginAnalytics plugin : plugins) {
            try {
                plugin.trackEvent(eventName, jsonProperties);
            } catch (Exception e) {
                Logger.e("Failed to track event in plugin: " + plugin.getName(), e);
            }
        }
    }

    /**
     * Same fan-out as the other overloads, with the JSONObject handed to every plugin as is.
     */
    public void trackEvent(String eventName, JSONObject properties) {
        checkInitialized();
        for (IPluginAnalytics plugin : plugins) {
            try {
                plugin.trackEvent(eventName, properties);
            } catch (Exception e) {
                Logger.e("Failed to track event in plugin: " + plugin.getName(), e);
            }
        }
    }

    public void setUserProperties(Map<String, Object> properties) {
        checkInitialized();
        for (IPluginAnalytics plugin : plugins) {
            try {
                plugin.setUserProperties(properties);
            } catch (Exception e) {
                Logger.e("Failed to set user properties in plugin: " + plugin.getName(), e);
            }
        }
    }

    public void setUserId(String userId) {
        checkInitialized();
        for (IPluginAnalytics plugin : plugins) {
            try {
                plugin.setUserId(userId);
            } catch (Exception e) {
                Logger.e("Failed to set user ID in plugin: " + plugin.getName(), e);
            }
        }
    }

    public void startTimedEvent(String eventId) {
        checkInitialized();
        for (IPluginAnalytics plugin : plugins) {
            try {
                plugin.startTimedEvent(eventId);
            } catch (Exception e) {
                Logger.e("Failed to start timed event in plugin: " + plugin.getName(), e);
            }
        }
    }

    /**
     * Pairs with startTimedEvent by event id. Matching is left entirely to each plugin.
     */
    public void endTimedEvent(String eventId, Map<String, Object> properties) {
        checkInitialized();
        for (IPluginAnalytics plugin : plugins) {
            try {
                plugin.endTimedEvent(eventId, properties);
            } catch (Exception e) {
                Logger.e("Failed to end timed event in plugin: " + plugin.getName(), e);
            }
        }
    }

    public void onPageStart(String pageName) {
        checkInitialized();
        for (IPluginAnalytics plugin : plugins) {
            try {
                plugin.onPageStart(pageName);
            } catch (Exception e) {
                Logger.e("Failed to track page start in plugin: " + plugin.getName(), e);
            }
        }
    }

    public void onPageEnd(String pageName) {
        checkInitialized();
        for (IPluginAnalytics plugin : plugins) {
            try {
                plugin.onPageEnd(pageName);
            } catch (Exception e) {
                Logger.e("Failed to track page end in plugin: " + plugin.getName(), e);
            }
        }
    }

    /**
     * A plugin that throws while recording an error is itself only logged, not reported back
     * through trackError.
     */
    public void trackError(Throwable throwable, Map<String, Object> extraData) {
        checkInitialized();
        for (IPluginAnalytics plugin : plugins) {
            try {
                plugin.trackError(throwable, extraData);
            } catch (Exception e) {
                Logger.e("Failed to track error in plugin: " + plugin.getName(), e);
            }
        }
    }

    public void flush() {
        checkInitialized();
        for (IPluginAnalytics plugin : plugins) {
            try {
                plugin.flush();
            } catch (Exception e) {
                Logger.e("Failed to flush data in plugin: " + plugin.getName(), e);
            }
        }
    }

    /**
     * Never throws or returns early, so callers always go on to loop over the plugins, possibly an
     * empty list. Both warnings can appear for one call.
     */
    private void checkInitialized() {
        if (!isInitialized) {
            Logger.w("AnalyticsManager not initialized");
        }
        if (plugins.isEmpty()) {
            Logger.w("No analytics plugins available");
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Returns a new list, so callers cannot add or remove managed plugins. The plugin objects
     * themselves are the same instances.
     */
    public List<IPluginAnalytics> getPlugins() {
        return new ArrayList<>(plugins);
    }

    public int getPluginCount() {
        return plugins.size();
    }
}
