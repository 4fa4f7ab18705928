/*
 * Reads plugin declarations from an assets XML file into two maps keyed by integer plugin type,
 * then builds plugin objects by reflection through their public or declared no-argument
 * constructors. loadPluginInfo has to run before initPlugin or initPlugins; until then both just
 * log, returning null or an empty list. Both maps are filled by the same parse: the single-name
 * map keeps the last class declared for a type, and the list map keeps every declaration in file
 * order. It also offers helpers for manifest meta-data and the SDK properties file.
 */
package com.zenvodor.sdk.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Xml;

import com.zenvodor.sdk.params.SDKParams;
import com.zenvodor.sdk.utils.Logger;
import com.zenvodor.sdk.utils.Tools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Factory {

    private static final String TAG = "[zenvodor]";
    private static final String PLUGIN_CONFIG_FILE = "zenvodor_config.xml";
    private static final String ASSETS_PROPERTIES_FILE = "zenvodor_profile.properties";

    private static volatile Factory instance;

    /**
     * Type to class name. A later declaration of the same type overwrites an earlier one here.
     */
    private final Map<Integer, String> supportedPlugins;
    /**
     * Type to every declared class name in file order, duplicates included.
     */
    private final Map<Integer, List<String>> supportedPluginsList;

    private Factory() {
        supportedPlugins = new HashMap<>();
        supportedPluginsList = new HashMap<>();
    }

    public static Factory getInstance() {
        if (instance == null) {
            synchronized (Factory.class) {
                if (instance == null) {
                    instance = new Factory();
                }
            }
        }
        return instance;
    }

    private boolean isSupportPlugin(int type) {
        return supportedPlugins.containsKey(type);
    }

    private String getPluginName(int type) {
        return supportedPlugins.get(type);
    }

    /**
     * Never returns null: a missing package or absent meta-data both give an empty Bundle.
     */
    public Bundle getMetaData(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                return appInfo.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("Failed to get meta data", e);
        }
        return new Bundle();
    }

    public SDKParams getSDKParams(Context context) {
        Map<String, String> props = Tools.getAssetPropConfig(context, ASSETS_PROPERTIES_FILE);
        return new SDKParams(props);
    }

    /**
     * Creates a new instance on every call, using the last class declared for the type. Any lookup
     * or construction failure is logged and gives null.
     */
    public Object initPlugin(int type) {
        if (!isSupportPlugin(type)) {
            Logger.e("Plugin type not configured: " + type);
            return null;
        }
        
        String name = getPluginName(type);
        if (name == null || name.isEmpty()) {
            Logger.e("Invalid plugin name for type: " + type);
            return null;
        }
        
        try {
            Class<?> clazz = Class.forName(name);
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            Logger.e("Plugin class not found: " + name, e);
        } catch (Exception e) {
            Logger.e("Failed to initialize plugin: " + name, e);
        }
        return null;
    }

    /**
     * Each declared class is built separately, and failures are skipped, so the result can be
     * shorter than the declaration list. An unconfigured type gives an empty list rather than
     * null.
     */
    public List<Object> initPlugins(int type) {
        List<Object> results = new ArrayList<>();
        List<String> names = getPluginNames(type);
        
        if (names == null || names.isEmpty()) {
            Logger.w("No plugins configured for type: " + type);
            return results;
        }
        
        for (String name : names) {
            if (name == null || name.isEmpty()) continue;
            try {
                Class<?> clazz = Class.forName(name);
                Object pluginInstance = clazz.getDeclaredConstructor().newInstance();
                results.add(pluginInstance);
                Logger.d("Successfully initialized plugin: " + name);
            } catch (ClassNotFoundException e) {
                Logger.e("Plugin class not found: " + name, e);
            } catch (Exception e) {
                Logger.e("Failed to initialize plugin: " + name, e);
            }
        }
        return results;
    }

    private List<String> getPluginNames(int type) {
        return supportedPluginsList.get(type);
    }

    /**
     * A missing file leaves both maps untouched. Each call appends to the existing lists, so
     * loading twice duplicates every plugin in initPlugins.
     */
    public void loadPluginInfo(Context context) {
        String content = Tools.getAssetFileString(context, PLUGIN_CONFIG_FILE);
        if (content == null) {
            Logger.e("Plugin configuration file not found: " + PLUGIN_CONFIG_FILE);
            return;
        }

        try {
            parsePluginConfig(content);
        } catch (Exception e) {
            Logger.e("Failed to parse plugin configuration", e);
        }
    }

    private void parsePluginConfig(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        // Walks every parser event to the end of the document, acting only on start tags named
        // "plugin" wherever they are nested.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
                // Attributes are read by position, not by name: the first is the class name and
                // the second the type. For <plugin name="a.B" type="5"/>, a.B is registered for
                // type 5. A non-numeric second attribute throws NumberFormatException, which ends
                // the parse and keeps the plugins already registered.
                String name = parser.getAttributeValue(0);
                int type = Integer.parseInt(parser.getAttributeValue(1));
                
                supportedPlugins.put(type, name);
                List<String> names = supportedPluginsList.get(type);
                if (names == null) {
                    names = new ArrayList<>();
                    supportedPluginsList.put(type, names);
                }
                names.add(name);
                
                Logger.d("Loaded plugin - type: " + type + ", name: " + name);
            }
        }
    }
}
