/*
 * Loads every share plugin that Factory.initPlugins returns for the share type and keeps those
 * whose own init succeeded. Each share request goes to the first kept plugin whose getName()
 * equals the given name. init() marks the manager initialized even when no plugin survives. The
 * share methods never stop on their own: checkInitialized only logs, and the name lookup then
 * fails against the list. shareText, shareImage and shareLink check their main argument before
 * calling the plugin, and every exception is caught and logged.
 */
package com.zenvodor.sdk.manager;

import com.zenvodor.sdk.plugin.IPluginShare;
import com.zenvodor.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享管理器，封装分享相关的功能
 */
public class ShareManager {
    private static volatile ShareManager instance;
    /**
     * Plugins are kept in the order the factory returned them. Lookups return the first name
     * match, so with duplicate names the earlier plugin wins.
     */
    private final List<IPluginShare> plugins = new ArrayList<>();
    /**
     * Set after the loop even with zero plugins. Only an exception outside the per-plugin try,
     * such as one from initPlugins itself, leaves it false.
     */
    private boolean isInitialized = false;
    private static final String TAG = "[zenvodor-share]";
    
    private ShareManager() {
        // 私有构造函数
    }
    
    public static ShareManager getInstance() {
        if (instance == null) {
            synchronized (ShareManager.class) {
                if (instance == null) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 初始化分享插件（支持多个插件）
     */
    public void init() {
        if (isInitialized) {
            Logger.w(TAG,"ShareManager already initialized");
            return;
        }
        
        try {
            for (Object plugin : Factory.getInstance().initPlugins(IPluginShare.PLUGIN_TYPE)) {
                if (plugin instanceof IPluginShare) {
                    IPluginShare sharePlugin = (IPluginShare) plugin;
                    // The per-plugin try means one failing plugin is logged and skipped while the
                    // loop continues. A plugin is added only after its init returns.
                    try {
                        sharePlugin.init();
                        plugins.add(sharePlugin);
                        Logger.i(TAG,"Initialized share plugin: " + sharePlugin.getName());
                    } catch (Exception e) {
                        Logger.e(TAG,"Failed to init plugin: " + sharePlugin.getName(), e);
                    }
                } else {
                    Logger.w(TAG,"Invalid plugin type, expected IPluginShare");
                }
            }
            
            if (plugins.isEmpty()) {
                Logger.w(TAG,"No share plugins initialized");
            } else {
                Logger.i(TAG,"ShareManager initialized with " + plugins.size() + " plugin(s)");
            }
            
            isInitialized = true;
            
        } catch (Exception e) {
            Logger.e(TAG,"Failed to initialize ShareManager", e);
        }
    }
    
    /**
     * 分享文本内容
     * @param text 要分享的文本
     * @param pluginName 插件名称
     */
    public void shareText(String text, String pluginName) {
        // Only logs warnings and never throws or returns early, so an unready manager falls
        // through to a lookup that returns null.
        checkInitialized();
        
        IPluginShare plugin = getPluginByName(pluginName);
        if (plugin == null) {
            Logger.e(TAG,"Share plugin not found: " + pluginName);
            return;
        }
        
        try {
            // Validation runs inside the try, so rejected text is logged by the
            // IllegalArgumentException catch and the plugin is not called. For example, "   "
            // trims to empty and is rejected.
            validateText(text);
            plugin.shareText(text);
            Logger.d(TAG,"Share text request initiated via plugin: " + pluginName);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG,"Invalid share parameters: " + e.getMessage());
        } catch (Exception e) {
            Logger.e(TAG,"Share text failed", e);
        }
    }
    
    /**
     * 分享图片
     * @param imagePath 图片路径
     * @param text 分享文本
     * @param pluginName 插件名称
     */
    public void shareImage(String imagePath, String text, String pluginName) {
        checkInitialized();
        
        IPluginShare plugin = getPluginByName(pluginName);
        if (plugin == null) {
            Logger.e(TAG,"Share plugin not found: " + pluginName);
            return;
        }
        
        try {
            validateImagePath(imagePath);
            // Only imagePath is validated; text is passed as given, including null.
            plugin.shareImage(imagePath, text);
            Logger.d(TAG,"Share image request initiated via plugin: " + pluginName);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG,"Invalid share parameters: " + e.getMessage());
        } catch (Exception e) {
            Logger.e(TAG,"Share image failed", e);
        }
    }
    
    /**
     * 分享链接
     * @param url 链接地址
     * @param title 标题
     * @param text 描述
     * @param pluginName 插件名称
     */
    public void shareLink(String url, String title, String text, String pluginName) {
        checkInitialized();
        
        IPluginShare plugin = getPluginByName(pluginName);
        if (plugin == null) {
            Logger.e(TAG,"Share plugin not found: " + pluginName);
            return;
        }
        
        try {
            validateUrl(url);
            plugin.shareLink(url, title, text);
            Logger.d(TAG,"Share link request initiated via plugin: " + pluginName);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG,"Invalid share parameters: " + e.getMessage());
        } catch (Exception e) {
            Logger.e(TAG,"Share link failed", e);
        }
    }
    
    /**
     * 分享媒体内容（音频/视频）
     * @param mediaPath 媒体路径
     * @param title 标题
     * @param text 描述
     * @param mediaUrl 媒体URL
     * @param pluginName 插件名称
     */
    public void shareMedia(String mediaPath, String title, String text, String mediaUrl, String pluginName) {
        checkInitialized();
        
        IPluginShare plugin = getPluginByName(pluginName);
        if (plugin == null) {
            Logger.e(TAG,"Share plugin not found: " + pluginName);
            return;
        }
        
        try {
            // No argument is validated here. The plugin takes title and text first, then
            // mediaPath, which is a different order from this method's parameters.
            plugin.shareMedia(title, text, mediaPath, mediaUrl);
            Logger.d(TAG,"Share media request initiated via plugin: " + pluginName);
        } catch (Exception e) {
            Logger.e(TAG,"Share media failed", e);
        }
    }
    
    /**
     * 设置分享监听器
     * @param pluginName 插件名称
     * @param listener 监听器
     */
    public void setShareListener(String pluginName, IPluginShare.ShareListener listener) {
        checkInitialized();
        
        IPluginShare plugin = getPluginByName(pluginName);
        if (plugin == null) {
            Logger.e(TAG,"Share plugin not found: " + pluginName);
            return;
        }
        
        try {
            plugin.setShareListener(listener);
        } catch (Exception e) {
            Logger.e(TAG,"Failed to set share listener", e);
        }
    }
    
    /**
     * 根据名称获取分享插件
     * @param pluginName 插件名称
     * @return 分享插件，未找到返回null
     */
    private IPluginShare getPluginByName(String pluginName) {
        // A null or empty name returns null without scanning. A name made only of spaces is not
        // rejected here and simply finds no match.
        if (pluginName == null || pluginName.isEmpty()) {
            Logger.e("Plugin name cannot be empty");
            return null;
        }
        
        for (IPluginShare plugin : plugins) {
            // Calling equals on pluginName means a plugin whose getName() is null never matches
            // and does not throw. The comparison is case-sensitive.
            if (pluginName.equals(plugin.getName())) {
                return plugin;
            }
        }
        
        Logger.w("Plugin not found: " + pluginName + ", available plugins: " + getPluginNamesString());
        return null;
    }
    
    private String getPluginNamesString() {
        List<String> names = new ArrayList<>();
        for (IPluginShare plugin : plugins) {
            names.add(plugin.getName());
        }
        // List.toString gives a form such as "[a, b]", or "[]" when no plugin is loaded.
        return names.toString();
    }
    
    private void validateText(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Text cannot be empty");
        }
    }
    
    private void validateImagePath(String imagePath) {
        if (imagePath == null || imagePath.trim().isEmpty()) {
            throw new IllegalArgumentException("Image path cannot be empty");
        }
    }
    
    private void validateUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("URL cannot be empty");
        }
        // Reached only for non-blank input, so url cannot be null here.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IllegalArgumentException("Invalid URL format");
        }
    }
    
    private void checkInitialized() {
        if (!isInitialized) {
            // Both checks run independently, so both warnings can appear for the same call.
            Logger.w(TAG,"ShareManager not initialized");
        }
        if (plugins.isEmpty()) {
            Logger.w(TAG,"No share plugins available");
        }
    }
    
    public boolean isInitialized() {
        return isInitialized;
    }
    
    public List<IPluginShare> getPlugins() {
        // Returns a copy, so callers cannot add or remove plugins. The plugin objects themselves
        // are the same instances the manager uses.
        return new ArrayList<>(plugins);
    }
    
    public IPluginShare getPlugin(String pluginName) {
        return getPluginByName(pluginName);
    }
    
    public int getPluginCount() {
        return plugins.size();
    }
    
    public String[] getPluginNames() {
        // The array is sized from the list at call time and keeps the list order, matching
        // getPlugins().
        String[] names = new String[plugins.size()];
        for (int i = 0; i < plugins.size(); i++) {
            names[i] = plugins.get(i).getName();
        }
        return names;
    }
}
