/*
 * Drives the channel user SDK and, once it has initialized, the channel pay SDK, turning their
 * callbacks into ZenvodorSDK results. init schedules MirotroUser.Init on the main thread after a
 * delay, using settings from ChannelConfig and the Activity from ProxyInstance. A successful init
 * callback (code 0) then registers mListener with MirotroPayV2.Init. Login, logout, timeout and
 * guest events come back through mUserCenterCallback, and purchase results come back through
 * mListener, which pairs each one with the request PayAdapter remembered.
 */
package com.zenvodor.sdk.channel.mirotro;

import android.os.Handler;
import android.os.Looper;

import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.callback.RBase;
import com.zenvodor.sdk.callback.RInit;
import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.params.PayParams;
import com.zenvodor.sdk.params.UserSubmitParams;
import com.zenvodor.sdk.plugin.IPluginUser;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2BuyResult;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2Listener;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2Product;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserCallback;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;

import java.util.List;

import org.json.JSONObject;

/**
 * Maps IPluginUser calls onto MirotroUser. Methods that only log, such as loginCustom, exit and
 * realNameRegister, send nothing to the channel and raise no callback.
 */
public class UserAdapter implements IPluginUser {

    @Override
    public void init() {
        ProxyInstance.getInstance().initSDK();
        ChannelLog.d("UserAdapter: init");
        // 延迟 3 秒在主线程初始化渠道 SDK
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // This runs only when the delay ends, so ChannelConfig and the context are read at
            // that moment rather than when init is called; Init gets whatever Activity
            // ProxyInstance holds then, which is null if ActivityAdapter.onCreate has not run.
            MirotroUserConfig config = new MirotroUserConfig();
            config.ShowLog = ChannelConfig.getInstance().isDebug();
            config.env = ChannelConfig.getInstance().getAppEnv();
            config.MirotroAppId = ChannelConfig.getInstance().getAppId();
            config.baseUrl = ChannelConfig.getInstance().getMirotroBaseUrl();
            // The float ball is not shown automatically; showUserCenter shows it on request.
            config.setAutoShowFloatBall(false);
            MirotroUser.Init(ProxyInstance.getInstance().getContext(), config, mUserCenterCallback);
        }, 3000);
    }

    @Override
    public void login() {
        ChannelLog.d("UserAdapter.login");
        MirotroUser.Login();
    }

    @Override
    public void loginGuest(String thirdAccount) {
        ChannelLog.d("UserAdapter.loginGuest");
        MirotroUser.OnGuestLogin(thirdAccount);
    }

    @Override
    public void loginCustom(String param) {
        ChannelLog.d("UserAdapter.loginCustom: param=" + param);
    }

    @Override
    public void logout() {
        ChannelLog.d("UserAdapter.logout");
        MirotroUser.Logout();
    }

    @Override
    public void exit() {
        ChannelLog.d("UserAdapter.exit");
    }

    @Override
    public void showUserCenter() {
        ChannelLog.d("UserAdapter.showUserCenter");
        MirotroUser.ShowFloatBall();
    }

    @Override
    public void setChannelToken(String token) {
        ChannelLog.d("UserAdapter.setChannelToken");
        MirotroUser.SetChannelToken(token);
    }

    @Override
    public void realNameRegister() {
        ChannelLog.d("UserAdapter.realNameRegister");
    }

    @Override
    public void queryAntiAddiction() {
        ChannelLog.d("UserAdapter.queryAntiAddiction");
    }

    @Override
    public void getUserInfo() {
        ChannelLog.d("UserAdapter.getUserInfo");
    }

    @Override
    public void submitUserData(UserSubmitParams params) {
        ChannelLog.d("UserAdapter.submitUserData: roleId=" + params.getRoleId()
                + ", roleName=" + params.getRoleName()
                + ", level=" + params.getRoleLevel());
    }

    @Override
    public void checkForUpdates() {
        ChannelLog.d("UserAdapter.checkForUpdates");
    }

    /**
     * Reports no method as supported.
     */
    @Override
    public boolean isSupportMethod(String methodName) {
        return false;
    }

    @Override
    public String getVersion() {
        return "";
    }

    /**
     * Both getName and getChannelName return the configured name, which is "template" when the
     * properties give none; LoginCallback stamps this name on every login result.
     */
    @Override
    public String getName() {
        return ChannelConfig.getInstance().getName();
    }

    @Override
    public String getChannelName() {
        return ChannelConfig.getInstance().getName();
    }

    @Override
    public void release() {
        ChannelLog.d("UserAdapter.release");
    }

    /**
     * Registered through MirotroUser.Init; each callback builds the matching ZenvodorSDK result
     * and hands it on.
     */
    MirotroUserCallback mUserCenterCallback = new MirotroUserCallback() {

        @Override
        public void InitCallback(int code, String msg) {
            RInit initResult = new RInit();
            initResult.setCode(code);
            initResult.setMessage(msg);
            ZenvodorSDK.getInstance().onInitResult(initResult);
            // Only code 0 starts pay init, so after a failed user init MirotroPayV2.Init is never
            // called, though the failure itself has already been forwarded.
            if (code == 0) {
                ChannelLog.d("开始初始化支付");
                MirotroPayV2.Init(mListener);
            }
        }

        @Override
        public void LoginCallback(int code, String msg) {
            ChannelLog.d("Mirotro SDK 登录回调: code = " + code);

            RAuth loginResult = new RAuth();
            // Set before parsing so that the channel name also survives the parse-failure path.
            loginResult.setChannelName(getChannelName());
            try {
                // msg is parsed as JSON, and its own code wins over the callback code, which is
                // only a fallback. For example, code=5 with msg
                // {"code":0,"message":"ok","data":{"uid":"u1","token":"t1"}} reports code 0 with
                // uid u1 and token t1. Text that is not JSON throws, and the result becomes code
                // -1.
                JSONObject root = new JSONObject(msg);
                int rootCode = root.optInt("code", code);
                String rootMessage = root.optString("message", "");
                JSONObject data = root.optJSONObject("data");
                loginResult.setCode(rootCode);
                loginResult.setMessage(rootMessage);
                // Without a data object only the code and message are set, and no uid or token is
                // filled in.
                if (null != data) {
                    String token = data.optString("token", null);
                    String uid = data.optString("uid", null);
                    String phone = data.optString("phone", null);
                    String tel = data.optString("tel", null);
                    String areaCode = data.optString("areaCode", null);
                    JSONObject meta = data.optJSONObject("meta");
                    loginResult.setChannelUid(uid);
                    loginResult.setChannelToken(token);
                    loginResult.setUid(uid);
                    loginResult.setUidToken(token);
                    // org.json drops a key whose put value is null, so extra holds only the fields
                    // the channel sent; if none of phone, tel, areaCode or meta is present it
                    // stays empty, and neither channelExt nor payload is set.
                    JSONObject extra = new JSONObject();
                    extra.put("phone", phone);
                    extra.put("tel", tel);
                    extra.put("areaCode", areaCode);
                    if (meta != null) {
                        extra.put("meta", meta);
                    }
                    if (extra.length() > 0) {
                        loginResult.setChannelExt(extra.toString());
                        loginResult.setPayload(extra.toString());
                    }
                }
            } catch (Exception e) {
                ChannelLog.e("Mirotro SDK 登录回调解析失败: " + e.getMessage());
                // Any failure inside the try ends as code -1, even if a code from the JSON was
                // already set.
                loginResult.setCode(-1);
                loginResult.setMessage("login json parse error: " + e.getMessage());
            }
            // Sent once per callback, whether parsing succeeded or not.
            ZenvodorSDK.getInstance().onLoginResult(loginResult);
        }

        @Override
        public void LogoutCallback(int code, String msg) {
            RBase logoutResult = new RBase();
            logoutResult.setCode(code);
            logoutResult.setMessage(msg);
            ZenvodorSDK.getInstance().onLogoutResult(logoutResult);
        }

        @Override
        public void GameTimeOut(int code, String msg) {
            RBase timeoutResult = new RBase();
            // The channel's code and msg are ignored; every timeout is reported as code 0 with
            // message "success".
            timeoutResult.setCode(0);
            timeoutResult.setMessage("success");
            ZenvodorSDK.getInstance().onTimeOutResult(timeoutResult);
        }

        @Override
        public void GuestLogin() {
            // Forwards the guest-login event without any data.
            ZenvodorSDK.getInstance().onGuestLoginEvent();
        }
    };

    /**
     * 支付回调监听器
     * <p>
     * 用户初始化成功后通过 {@link MirotroPayV2#Init(MirotroPayV2Listener)} 注册，
     * 将支付结果转换为 {@link RPay} 并发送给 SDK。
     */
    MirotroPayV2Listener mListener = new MirotroPayV2Listener() {

        @Override
        public void InitCallback(int code, String msg) {
            ChannelLog.d("[支付]：code: " + code);
            ChannelLog.d("[支付]：message: " + msg);
        }

        // Product list results are dropped.
        @Override
        public void GetProductListCallback(int code, String message, List<MirotroPayV2Product> productList) {
        }

        @Override
        public void BuyProductCallback(MirotroPayV2BuyResult mirotroPayV2BuyResult) {
            // 取当前一次支付请求的上下文
            PayParams payParams = PayAdapter.currentRequest();
            // With no remembered request the result starts empty; otherwise it starts from that
            // request's parameters. In both cases the channel's code, message and ext then replace
            // whatever the result held, and the pay channel is always "mirotro".
            RPay payResult = payParams == null ? new RPay() : RPay.fromPayParams(payParams);
            payResult.setCode(mirotroPayV2BuyResult.code);
            payResult.setMessage(mirotroPayV2BuyResult.message);
            payResult.setExt(mirotroPayV2BuyResult.ext);
            payResult.setPayChannel("mirotro");
            ZenvodorSDK.getInstance().onPayResult(payResult);
        }
    };
}
