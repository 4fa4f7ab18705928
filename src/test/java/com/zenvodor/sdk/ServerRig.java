package com.zenvodor.sdk;


import com.zenvodor.sdk.callback.IZenvodorSDKListener;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.callback.RBase;
import com.zenvodor.sdk.callback.RInit;
import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.params.PayParams;
import com.zenvodor.sdk.params.UserSubmitParams;
import com.zenvodor.sdk.plugin.IPluginPay;
import com.zenvodor.sdk.plugin.IPluginUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

/**
 * Starts the SDK as a game of a non-mirotro channel does: the configuration names this file's user
 * and pay plugins (as another channel module would hand in), the profile points at the servers.
 */
final class ServerRig {

    /** The payload the channel login hands to the SDK. */
    static volatile String payload = "{\"uid\":\"vivo-42\",\"sign\":\"s1\"}";
    static final List<RAuth> auths = new CopyOnWriteArrayList<>();
    static final List<RPay> pays = new CopyOnWriteArrayList<>();
    static final List<PayParams> paid = new CopyOnWriteArrayList<>();
    static final List<RPay> consumed = new CopyOnWriteArrayList<>();

    private ServerRig() {}

    /** Runs the app attach and init with the given settings; clears what an earlier start left. */
    static void start(String apiUrl, String devlogUrl, String distChannel) {
        attach(apiUrl, devlogUrl, distChannel);
        init();
    }

    /** The application's start: configuration, profile and channel files served as assets. */
    static void attach(String apiUrl, String devlogUrl, String distChannel) {
        auths.clear();
        pays.clear();
        paid.clear();
        consumed.clear();
        Map<String, String> files = new HashMap<>();
        files.put("zenvodor_config.xml", "<plugins>\n"
                + "<plugin name=\"" + User.class.getName() + "\" type=\"1\"/>\n"
                + "<plugin name=\"" + Pay.class.getName() + "\" type=\"2\"/>\n</plugins>");
        files.put("zenvodor_profile.properties", "appId=20002\nappKey=k\nversion=2.1.0\nappEnv=1\n"
                + "apiUrl=" + apiUrl + "\n" + (devlogUrl == null ? "" : "devlogUrl=" + devlogUrl + "\n"));
        files.put("zenvodor_channel.properties",
                "distChannel=" + distChannel + "\nchannelName=Store\nchannelCode=" + distChannel + "01\n");
        TestSupport.startApp(TestSupport.assets(files));
        ZenvodorSDK.getInstance().setSDKListener(new Listener());
    }

    /** The game's init call from its activity. */
    static void init() {
        ZenvodorSDK.getInstance().init(Robolectric.buildActivity(TestSupport.GameActivity.class).get());
    }

    /** Logs in through the SDK and waits for the auth result. */
    static RAuth login() {
        int before = auths.size();
        ZenvodorSDK.getInstance().login();
        TestSupport.await(() -> auths.size() > before);
        return auths.get(before);
    }

    /** The channel's user plugin: a login hands the SDK the channel's payload. */
    public static final class User implements IPluginUser {
        @Override public void init() {}
        @Override public boolean isSupportMethod(String methodName) { return false; }
        @Override public String getVersion() { return "1"; }
        @Override public String getChannelName() { return "vivo"; }
        @Override public void release() {}
        @Override public void loginCustom(String param) {}
        @Override public void logout() {}
        @Override public void exit() {}
        @Override public void submitUserData(UserSubmitParams userData) {}

        @Override
        public void login() {
            ZenvodorSDK.getInstance().onLoginResult(RAuth.success("vivo", "vivo-42", "channel-token", payload));
        }
    }

    /** The channel's pay plugin: records what it is asked to pay and consume. */
    public static final class Pay implements IPluginPay {
        @Override public void init() {}
        @Override public boolean isSupportMethod(String methodName) { return false; }
        @Override public String getVersion() { return "1"; }
        @Override public void release() {}
        @Override public void pay(PayParams params) { paid.add(params); }
        @Override public void consumeOrder(RPay payInfo) { consumed.add(payInfo); }
    }

    private static final class Listener implements IZenvodorSDKListener {
        @Override public void onInitResult(RInit result) {}
        @Override public void onChannelLoginResult(RAuth result) {}
        @Override public void onAuthResult(RAuth result) { auths.add(result); }
        @Override public void onChannelUserInfo(RAuth result) {}
        @Override public void onPayResult(RPay result) { pays.add(result); }
        @Override public void onExit(RBase result) {}
        @Override public void onLogout(RBase result) {}
        @Override public void onCheckForUpdates(RBase result) {}
        @Override public void onQueryAntiAddiction(RBase result) {}
        @Override public void onError(RBase result) {}
        @Override public void onTimeOutResult(RBase result) {}
        @Override public void onGuestLoginEvent() {}
    }
}
