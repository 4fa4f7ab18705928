package com.zenvodor.sdk.plugin;

/*
 * 消息推送插件接口
 */
public interface IPluginPush extends IPluginBase {
    /** 插件类型标识 */
    int PLUGIN_TYPE = 3;

    /*
     * 初始化推送插件
     */
    void init();

    /*
     * 启用推送功能
     */
    default void enablePush() {
    }

    /*
     * 禁用推送功能
     */
    default void disablePush() {
    }

    /*
     * 绑定标签
     *
     * @param tags 标签列表
     */
    default void bindTags(String... tags) {
    }

    /*
     * 解绑标签
     *
     * @param tags 标签列表
     */
    default void unbindTags(String... tags) {
    }

    /*
     * 设置别名
     *
     * @param alias 别名
     */
    default void setAlias(String alias) {
    }

    /** 清除别名 */
    default void clearAlias() {
    }

    /*
     * 获取推送 Token
     *
     * @return 推送 Token
     */
    default String getPushToken() {
        // The default returns null, not an empty string, so callers must check for null before
        // using the token.
        return null;
    }

    /*
     * 清空通知栏消息
     */
    default void clearNotifications() {
    }

    /*
     * 设置通知音效
     *
     * @param enabled true 为开启音效，false 为关闭音效
     */
    default void setNotificationSound(boolean enabled) {
    }

    /*
     * 设置通知震动
     *
     * @param enabled true 为开启震动，false 为关闭震动
     */
    default void setNotificationVibrate(boolean enabled) {
    }

}
