package com.zenvodor.sdk.plugin;

import java.util.Map;

import org.json.JSONObject;

/**
 * 数据统计插件接口
 */
public interface IPluginAnalytics extends IPluginBase {

    /** 插件类型标识 */
    int PLUGIN_TYPE = 5;

    /**
     * 初始化统计 SDK
     */
    void init();

    /**
     * 上报事件/日志
     * 
     * @param eventName 事件名
     * @param value 消息体/事件值
     */
    void trackEvent(String eventName, String value);

    /**
     * 上报事件（Map 格式）
     *
     * @param eventName 事件名
     * @param params 事件参数
     */
    void trackEvent(String eventName, Map<String, Object> params);

    /**
     * 上报事件（JSONObject 格式）
     *
     * @param eventName 事件名
     * @param params 事件参数
     */
    void trackEvent(String eventName, JSONObject params);

    /**
     * 记录页面访问开始
     *
     * @param pageName 页面名称
     */
    default void onPageStart(String pageName) {
    }

    /**
     * 记录页面访问结束
     *
     * @param pageName 页面名称
     */
    default void onPageEnd(String pageName) {
    }

    /**
     * 启动一个计时事件
     *
     * @param eventName 事件名称
     */
    default void startTimedEvent(String eventName) {
    }

    /**
     * 结束一个计时事件，并上报耗时
     *
     * @param eventName 事件名称
     * @param params 额外参数
     */
    default void endTimedEvent(String eventName, Map<String, Object> params) {
    }

    /**
     * 上报错误日志
     *
     * @param throwable 异常对象
     * @param customParams 自定义参数
     */
    default void trackError(Throwable throwable, Map<String, Object> customParams) {
    }

    /**
     * 指定用户ID
     *
     * @param userId 用户ID
     */
    default void setUserId(String userId) {
    }

    /**
     * 设置用户属性
     *
     * @param properties 用户属性
     */
    default void setUserProperties(Map<String, Object> properties) {
    }

    /**
     * 刷新上报
     */
    default void flush() {
    }
}
