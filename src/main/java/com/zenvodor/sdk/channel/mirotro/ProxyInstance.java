/*
 * A lazily created singleton that holds the current Activity. ActivityAdapter.onCreate sets it;
 * ChannelConfig reads it when loading the properties, and UserAdapter reads it when calling
 * MirotroUser.Init. initSDK and initPay only log.
 */
package com.zenvodor.sdk.channel.mirotro;

import android.app.Activity;

import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.RAuth;

public class ProxyInstance {

    private static ProxyInstance instance;
    private Activity context;
    private boolean logEnable = false;
    public static final String TAG = "[x-mirotro-sdk]";

    private ProxyInstance() {}

    public static ProxyInstance getInstance() {
        if (instance == null) {
            instance = new ProxyInstance();
        }
        return instance;
    }

    public boolean isLogEnable() { return logEnable; }
    public void setLogEnable(boolean logEnable) { this.logEnable = logEnable; }

    /**
     * Null until ActivityAdapter.onCreate runs, and replaced by each later onCreate.
     */
    public Activity getContext() { return context; }
    public void setContext(Activity context) { this.context = context; }

    public void initSDK() {
        ChannelLog.d("initSDK: start init.");
    }

    /**
     * Reports a failed login to ZenvodorSDK.onLoginResult with the given code and message, and
     * with an empty channel uid and token.
     */
    private void doLoginFailure(int code, String message) {
        RAuth authResult = new RAuth();
        authResult.setCode(code);
        authResult.setMessage(message);
        authResult.setChannelUid("");
        authResult.setChannelToken("");
        authResult.setChannelName("0");
        ChannelLog.d("doLoginFailure: code=" + code + ", msg=" + message);
        ZenvodorSDK.getInstance().onLoginResult(authResult);
    }

    public void initPay() {
        ChannelLog.d("initPay: init channel pay.");
    }
}
