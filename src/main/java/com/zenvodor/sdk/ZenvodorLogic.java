/*
 * Process-wide singleton that forwards account and payment requests to AuthService and
 * PayOrderService and tracks whether the SDK was initialized. Both services receive
 * checkInitialized as a callback when the singleton is built. That callback only logs a warning
 * while init has not run. init copies the environment from ZenvodorSDK into ApiEnvironment once,
 * while the static setEnvironment and getEnvironment read and write ApiEnvironment directly.
 */
package com.zenvodor.sdk;

import android.app.Activity;

import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.network.HttpListener;
import com.zenvodor.sdk.params.PayParams;
import com.zenvodor.sdk.service.ApiEnvironment;
import com.zenvodor.sdk.service.AuthService;
import com.zenvodor.sdk.service.PayOrderService;
import com.zenvodor.sdk.utils.Logger;

/**
 * SDK核心逻辑类
 * <p>
 * 职责：
 * - 委托具体业务逻辑到 Service 层
 */
public class ZenvodorLogic {

    /**
     * SDK 环境常量
     */
    public static final class Env {

        /**
         * 开发环境
         */
        public static final int DEV = 0;
        
        /**
         * 测试环境
         */
        public static final int BETA = 1;
        
        /**
         * 生产环境
         */
        public static final int PROD = 2;
        
        /**
         * 海外测试环境
         */
        public static final int OS_BETA = 3;
        
        /**
         * 海外生产环境
         */
        public static final int OS_PROD = 4;

        private Env() {
            // prevent instantiation
        }
    }

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance that
     * another thread published.
     */
    private static volatile ZenvodorLogic instance;
    private boolean initialized = false;

    // 业务逻辑服务
    private final AuthService authService;
    private final PayOrderService payOrderService;

    private ZenvodorLogic() {
        // 服务初始化，传入检查回调
        Runnable checker = this::checkInitialized;
        
        // Both services share one checker, so they both consult this instance's initialized flag.
        this.authService = new AuthService(checker);
        this.payOrderService = new PayOrderService(checker);
    }

    /**
     * 获取单例实例
     */
    public static ZenvodorLogic getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists. The second
        // check stops two threads that both passed the first check from building two instances.
        if (instance == null) {
            synchronized (ZenvodorLogic.class) {
                if (instance == null) {
                    instance = new ZenvodorLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 设置运行环境
     */
    protected static void setEnvironment(int env) {
        ApiEnvironment.setEnvironment(env);
    }

    /**
     * 获取当前环境
     */
    protected static int getEnvironment() {
        return ApiEnvironment.getEnvironment();
    }

    /**
     * 初始化账号体系
     */
    protected boolean init(Activity activity, String appId, String appKey) {
        // Repeated calls return true without touching the environment again, so only the first
        // init applies the environment from ZenvodorSDK.
        if (initialized) {
            Logger.w("SDK already initialized");
            return true;
        }

        // The environment is read from ZenvodorSDK at init time. This overrides any earlier
        // setEnvironment call.
        ApiEnvironment.setEnvironment(ZenvodorSDK.getInstance().getEnv());

        // Both paths return true. The flag flips only here, after the environment is set.
        initialized = true;
        return true;
    }

    // ==================== Auth Service Delegation ====================

    public void auth(RAuth param, HttpListener listener) {
        authService.auth(param, listener);
    }

    protected void phonePasswordLogin(String phone, String password, HttpListener listener) {
        authService.phonePasswordLogin(phone, password, listener);
    }

    protected void getUidList(long cp_uid, HttpListener listener) {
        authService.getUidList(cp_uid, listener);
    }

    protected void createUid(long cp_uid, HttpListener listener) {
        authService.createUid(cp_uid, listener);
    }

    protected void uidLogin(String uid, HttpListener listener) {
        authService.uidLogin(uid, listener);
    }

    // ==================== Pay Order Service Delegation ====================

    protected void createProductOrder(PayParams param, HttpListener listener) {
        payOrderService.createProductOrder(param, listener);
    }

    public void createPayOrder(PayParams param, HttpListener listener) {
        payOrderService.createPayOrder(param, listener);
    }

    public void verifyPayOrder(RPay result, HttpListener listener) {
        payOrderService.verifyPayOrder(result, listener);
    }

    // ==================== Utils ====================

    protected boolean isInitialized() {
        return this.initialized;
    }
    
    /**
     * Only logs when init has not run. It does not throw or stop the calling service.
     */
    private void checkInitialized() {
        if (!this.initialized) {
            Logger.w("ZenvodorSDK not initialized");
        }
    }

}
