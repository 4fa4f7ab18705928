/*
 * Wraps a single user plugin from Factory and forwards login, logout, account, reporting and
 * update calls to it. It also keeps the RAuth given to setAuth. init() must succeed to set the
 * plugin. Each forwarding method first calls checkInitialized, which only logs, and then does
 * nothing when the plugin is null. Each plugin call is wrapped so exceptions are logged, not
 * rethrown. currentUser does not depend on the plugin: only setAuth fills it and only logout
 * clears it.
 */
package com.zenvodor.sdk.manager;

import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.params.UserSubmitParams;
import com.zenvodor.sdk.plugin.IPluginUser;
import com.zenvodor.sdk.utils.Logger;

/**
 * 用户管理器，封装用户相关的功能
 */
public class UserManager {
    private static volatile UserManager instance;
    private IPluginUser mPlugin;
    private boolean isInitialized = false;
    private static final String TAG = "[zenvodor-user]";
    /**
     * No login method in this class writes this field. It changes only through setAuth and logout.
     */
    private RAuth currentUser;

    private UserManager() {}

    /**
     * Same double-checked locking as the other managers: the volatile field plus a second null
     * check inside the lock yields exactly one instance.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    public void _internalInit() {


    }

    public void setAuth(RAuth auth) {
        // Null is ignored, so this method can replace the current user but never clear it.
        // logout() in this class clears it.
        if (auth == null) {
            return;
        }
        // 设置当前用户
        currentUser = auth;
    }

    /**
     * 获取当前用户信息
     * @return 当前用户对象，如果未登录则返回null
     */
    public RAuth getCurrentUser() {
        // Null until setAuth gets a non-null value, and again after logout.
        return currentUser;
    }

    /**
     * 初始化用户插件
     */
    public void init() {
        if (isInitialized) {
            Logger.w("UserManager already initialized");
            return;
        }

        try {
            // A null or wrong-typed result fails instanceof, so mPlugin stays unset and every
            // forwarding call later becomes a logged no-op.
            Object plugin = Factory.getInstance().initPlugin(IPluginUser.PLUGIN_TYPE);
            if (plugin instanceof IPluginUser) {
                mPlugin = (IPluginUser) plugin;
                mPlugin.init();
                // Set only after the plugin's init returns. If init throws, the flag stays false
                // even though mPlugin is already assigned.
                isInitialized = true;
                Logger.i("UserManager initialized successfully");
            } else {
                Logger.e("Failed to initialize: invalid plugin type");
            }
        } catch (Exception e) {
            Logger.e("Failed to initialize UserManager", e);
        }
    }


    /**
     * 询问功能是否支持
     * @param methodName 功能参数
     * @return 是否支持
     */
    public boolean isSupportMethod(String methodName){
        checkInitialized();
        // Short-circuits when there is no plugin, so an uninitialized manager answers false for
        // every method name.
        return mPlugin != null && mPlugin.isSupportMethod(methodName);
    }

    /**
     * 用户登录
     */
    public void login() {
        checkInitialized();
        if (mPlugin != null) {
            try {
                mPlugin.login();
            } catch (Exception e) {
                Logger.e("Login failed",  e);
            }
        }
    }

    public void responseGuestLogin(String guestAccount) {
        checkInitialized();
        if (mPlugin != null) {
            try {
                // guestAccount is forwarded unchanged, with no null or empty check.
                mPlugin.loginGuest(guestAccount);
            } catch (Exception e) {
                Logger.e("Custom login failed",  e);
            }
        }
    }

    /**
     * 用户登录
     */
    public void loginCustom(String args) {
        checkInitialized();
        if (mPlugin != null) {
            try {
                mPlugin.loginCustom(args);
            } catch (Exception e) {
                Logger.e("Custom login failed", e);
            }
        }
    }

    /**
     * 用户登出
     */
    public void logout() {
        checkInitialized();
        // Cleared before the plugin is called, and whether or not a plugin exists, so
        // getCurrentUser returns null even when the plugin's logout throws.
        currentUser = null;

        if (mPlugin != null) {
            try {
                mPlugin.logout();
            } catch (Exception e) {
                Logger.e("Logout failed", e);
            }
        }
    }

    /**
     * 退出游戏
     */
    public void exit() {
        checkInitialized();

        if (mPlugin != null) {
            try {
                mPlugin.exit();
            } catch (Exception e) {
                Logger.e("Exit failed", e);
            }
        }
    }

    /**
     * 显示用户中心
     */
    public void showUserCenter() {
        checkInitialized();

        if (mPlugin != null) {
            try {
                mPlugin.showUserCenter();
            } catch (Exception e) {
                Logger.e("Failed to show user center", e);
            }
        }
    }

    /**
     * 实名注册
     */
    public void realNameRegister() {
        checkInitialized();

        if (mPlugin != null) {
            try {
                mPlugin.realNameRegister();
            } catch (Exception e) {
                Logger.e("Real name registration failed", e);
            }
        }
    }

    /**
     * 防沉迷查询
     */
    public void queryAntiAddiction() {
        checkInitialized();

        if (mPlugin != null) {
            try {
                mPlugin.queryAntiAddiction();
            } catch (Exception e) {
                Logger.e("Anti-addiction query failed", e);
            }
        }
    }

    /**
     * 获取用户信息
     */
    public void getUserInfo() {
        checkInitialized();

        if (mPlugin != null) {
            try {
                mPlugin.getUserInfo();
            } catch (Exception e) {
                Logger.e("Failed to get user info", e);
            }
        }
    }

    /**
     * 提交用户游戏数据
     * @param submitParams 提交参数
     */
    public void submitUserInfo(UserSubmitParams submitParams) {
        checkInitialized();

        if (mPlugin != null) {
            try {
                // submitParams is forwarded as given, with no null check, to the plugin's
                // submitUserData.
                mPlugin.submitUserData(submitParams);
            } catch (Exception e) {
                Logger.e("Failed to submit user info", e);
            }
        }
    }

/**
     * 检查游戏更新
     */
    public void checkForUpdates() {
        checkInitialized();

        if (mPlugin != null) {
            try {
                mPlugin.checkForUpdates();
            } catch (Exception e) {
                Logger.e("Update check failed", e);
            }
        }
    }

    /**
     * 设置渠道令牌
     */
    public void setChannelToken(String token) {
        checkInitialized();

        if (mPlugin != null) {
            try {
                // The token is forwarded unchanged; a null or empty token is not checked here.
                mPlugin.setChannelToken(token);
            } catch (Exception e) {
                Logger.e("Update check failed", e);
            }
        }
    }

    /**
     * Logs only and never throws, so every caller keeps its own mPlugin null check to stay safe
     * from a NullPointerException.
     */
    private void checkInitialized() {
        if (!isInitialized) {
            Logger.e("UserManager not initialized");
        }
        if (mPlugin == null) {
            Logger.e("User plugin not available");
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public IPluginUser getPlugin() {
        return mPlugin;
    }

    public String getPluginName() {
        // Returns "" rather than null when no plugin is loaded, so callers get a non-null string
        // either way.
        return mPlugin != null ? mPlugin.getName() : "";
    }
    public String getChannelName() {

        // Same fallback as getPluginName: "" when no plugin is loaded.
        return mPlugin != null ? mPlugin.getChannelName() : "";
    }
}
