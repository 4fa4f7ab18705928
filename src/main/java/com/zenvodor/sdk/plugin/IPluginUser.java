package com.zenvodor.sdk.plugin;

import com.zenvodor.sdk.params.UserSubmitParams;

/**
 * 用户插件接口
 */
public interface IPluginUser extends IPluginBase {

    /** 插件类型标识 */
    int PLUGIN_TYPE = 1;

    /**
     * 初始化用户插件
     */
    void init();

    /**
     * 自定义登录
     *
     * @param param 登录参数
     */
    void loginCustom(String param);

    /**
     * 登录
     */
    void login();

    /**
     * 注销登录
     */
    void logout();

    /**
     * 退出游戏
     */
    void exit();

    /**
     * 游客登录
     *
     * @param guestAccount 游客账号
     */
    default void loginGuest(String guestAccount) {
    }

    /**
     * 获取用户信息
     */
    default void getUserInfo() {
    }

    /**
     * 获取当前用户的 Token
     *
     * @return Token 字符串，默认返回 null
     */
    default String getUserToken() {
        // The default returns null, so callers must treat null as no token being available.
        return null;
    }

    /**
     * 获取当前登录用户的用户ID
     *
     * @return 用户ID字符串，默认返回 null
     */
    default String getUserId() {
        // The default returns null, in the same way as the token.
        return null;
    }

    /**
     * 设置渠道Token
     *
     * @param channelToken 渠道Token
     */
    default void setChannelToken(String channelToken) {
    }

    /**
     * 判断当前是否已登录
     */
    default boolean isLoggedIn() {
        // A plugin that does not override this always reports that the user is logged out, even
        // after login.
        return false;
    }

    /**
     * 实名认证注册
     */
    default void realNameRegister() {
    }

    /**
     * 上报角色信息
     *
     * @param userData 角色数据
     */
    void submitUserData(UserSubmitParams userData);

    /**
     * 调用平台用户中心
     */
    default void showUserCenter() {
    }

    /**
     * 查询防沉迷信息
     */
    default void queryAntiAddiction() {
    }

    /** 检查应用更新 */
    default void checkForUpdates() {
    }
    
}
