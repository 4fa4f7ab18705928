/*
 * Holds one process-wide payment plugin, obtained through Factory.initPlugin for the pay plugin
 * type, and forwards pay and order-consumption requests to it. init() must run first and must
 * succeed. Until then, pay and consumeOrder only log an error and return. Exceptions thrown by the
 * plugin are caught and logged, so callers never see them.
 */
package com.zenvodor.sdk.manager;

import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.params.PayParams;
import com.zenvodor.sdk.plugin.IPluginPay;
import com.zenvodor.sdk.utils.Logger;

/**
 * 支付管理器，封装支付相关的功能
 */
public class PayManager {
    /**
     * The field is volatile so that double-checked locking in getInstance never hands another
     * thread a partly constructed manager.
     */
    private static volatile PayManager instance;
    private IPluginPay mPlugin;
    /**
     * Set to true only after the plugin's own init returns, so any failure leaves it false and a
     * later init call can retry.
     */
    private boolean isInitialized = false;
    private static final String TAG = "[zenvodor-pay]";
    
    private PayManager() {
        // 私有构造函数
    }
    
    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from each creating a manager.
     */
    public static PayManager getInstance() {
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 初始化支付插件
     */
    public void init() {
        if (isInitialized) {
            Logger.w("PayManager already initialized");
            return;
        }
        
        try {
            Object plugin = Factory.getInstance().initPlugin(IPluginPay.PLUGIN_TYPE);
            // instanceof is also false for null, so a null from the factory takes the else branch
            // and the manager stays uninitialized.
            if (plugin instanceof IPluginPay) {
                mPlugin = (IPluginPay) plugin;
                mPlugin.init();
                // If mPlugin.init() throws, this line is skipped and the catch below runs, but
                // mPlugin keeps the assigned plugin.
                isInitialized = true;
                Logger.i("PayManager initialized successfully");
            } else {
                Logger.e("Failed to initialize: invalid plugin type");
            }
        } catch (Exception e) {
            Logger.e("Failed to initialize PayManager", e);
        }
    }
    
    /**
     * 发起支付请求
     * @param payParams 支付参数
     */
    public void pay(PayParams payParams) {
        if (!isInitialized) {
            Logger.e("PayManager not initialized");
            return;
        }
        
        if (mPlugin == null) {
            Logger.e("Payment plugin not available");
            return;
        }
        
        // IllegalArgumentException is caught before Exception so that only its message is logged.
        // Any other exception is logged together with the exception object.
        try {
            mPlugin.pay(payParams);
            Logger.d("Payment request initiated");
        } catch (IllegalArgumentException e) {
            Logger.e("Invalid payment parameters: " + e.getMessage());
        } catch (Exception e) {
            Logger.e("Payment request failed", e);
        }
        
    }

    /**
     * 发货方法，包括订单号和发货
     * @param rPay 包括订单号和发货信息
     */
    public void consumeOrder(RPay rPay) {
        if (!isInitialized) {
            Logger.e("PayManager not initialized");
            return;
        }

        if (mPlugin == null) {
            Logger.e("Payment plugin not available");
            return;
        }

        try {
            mPlugin.consumeOrder(rPay);
            Logger.d("Payment request initiated");
        } catch (IllegalArgumentException e) {
            Logger.e("Invalid payment parameters: " + e.getMessage());
        } catch (Exception e) {
            Logger.e("Payment request failed", e);
        }

    }
    
    public boolean isInitialized() {
        return isInitialized;
    }
    
    public IPluginPay getPlugin() {
        return mPlugin;
    }
}
