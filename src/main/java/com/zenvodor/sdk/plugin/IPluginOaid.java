package com.zenvodor.sdk.plugin;

/**
 * OAID 获取插件接口
 * 用于获取移动设备标识符（OAID）
 */
public interface IPluginOaid extends IPluginBase {

    /** 插件类型标识 */
    int PLUGIN_TYPE = 6;
}
