/*
 * Declares the lifecycle and identity methods that the plugin interfaces here extend, with init
 * and release around use, and the name methods returning empty strings by default.
 */
package com.zenvodor.sdk.plugin;

/** 插件基础接口，所有插件都应继承此接口 */
public interface IPluginBase {

    /** 插件初始化 */
    void init();

    /** 查询是否支持某个方法 */
    boolean isSupportMethod(String methodName);

    /** 插件名称（用于日志显示） */
    default String getName() {
        return "";
    }

    /** 插件版本号 */
    String getVersion();

    /** 渠道名称（用于日志显示和渠道标识） */
    default String getChannelName() {
        return "";
    }

    /** 释放插件 */
    void release();
}
