/*
 * Runs the native side of the account SDK: startup, login, account binding, the floating ball and
 * the Xinyoushe panel, talking to a Flutter engine over a method channel. init checks the config
 * and starts the hot-update check (checkoutUpdate, then checkResourceUpdate, then an optional
 * network dialog and download). Skipping the update, finishing it or failing it leads to
 * initMirotro, which runs BaseManager's init on the UI thread. initParam then asks Flutter for the
 * profile, builds channel login proxies and reports through InitCallback once the channels answer.
 * Flutter calls back through handleFlutterNotification, which sends "user_" methods to the
 * Response* handlers. mInternalState gates init and login, mCurrentUser holds the logged-in user,
 * and host lifecycle calls are passed on to every channel proxy.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.LocaleList;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mirotro.sdk.android.BaseManager;
import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroTools;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginConfig;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginFactory;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginListener;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginProxy;
import com.mirotro.sdk.android.floatingball.FloatingBall;
import com.mirotro.sdk.android.resource.DownloadCallback;
import com.mirotro.sdk.android.resource.ExtractCallback;
import com.mirotro.sdk.android.resource.ResourceManager;
import com.mirotro.sdk.android.resource.UpdateCallback;
import com.mirotro.sdk.android.thirdPush.PushManager;
import com.mirotro.sdk.android.thirdPush.PushProxy;
import com.mirotro.sdk.android.xinyoushe.XinyousheConfig;
import com.mirotro.sdk.android.xinyoushe.XinyousheLoginInfo;
import com.mirotro.sdk.android.xinyoushe.XinyousheManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton built through UserManagerHolder. The Flutter engine, channel and callback wiring come
 * from BaseManager, and this class supplies the overrides for engine, channel, parameters and
 * incoming notifications.
 */
public class UserManager extends BaseManager {

    /**
     * Values returned by getNetworkType. Only WIFI lets an update download start without first
     * asking the user.
     */
    public static final String NETWORK_TYPE_NONE = "NONE";
    public static final String NETWORK_TYPE_WIFI = "WIFI";
    public static final String NETWORK_TYPE_MOBILE = "MOBILE";
    /**
     * Receives the eventType, view and event parsed in ResponseStatistics. While it is null,
     * statistics events are parsed and then dropped.
     */
    private MirotroUserStatisticsCallback mStatisticsCallback;
    /**
     * Starts at -1 and is set to 0 by every doLoginCallback. login returns without any callback
     * while it is 1.
     */
    private int mLoginStatus = -1;
    /**
     * 10 means not started or failed, so init may run. init sets 9 when it accepts a config,
     * initMirotro sets 8, and InitChannelLogin sets 7 and then 6 while channels start. 0 means
     * ready. init answers "in progress" for 1 to 9, and login needs exactly 0.
     */
    private int mInternalState = 10;
    private static final String TAG = "[mirotroUserLogic]";
    /**
     * Set by init and read by the update check, initParam, the float-ball rules, the Apple
     * redirect choice and the Xinyoushe config.
     */
    protected MirotroUserConfig mConfig;
    /**
     * Null until ResponseFlutterLogin builds it, and set back to null by ResponseFlutterLogout.
     * getUserInfo, bindAccount, uploadPushToken and showXinyoushe all read it.
     */
    protected MirotroUserModel mCurrentUser = null;
    /**
     * Host callback stored by init. Init, login, logout, game timeout and guest-login results are
     * all posted to the UI thread through it.
     */
    private MirotroUserCallback mCallback;
    private MirotroUserSelectGameLoginListener mSelectGameListener;
    /**
     * Built from the successful initParam result in DoUserProfile. showFloatBall, initChannelMap,
     * InitChannelLogin and the bubble handlers dereference it, so they depend on init having
     * reached that step.
     */
    private MirotroUserProfile mUserProfile;
    /**
     * When non-null, it is finished after login, close and select-game notifications, and it is
     * the preferred activity for opening URLs.
     */
    protected MirotroUserActivity mMirotroUserActivity = null;
    /**
     * Maps a channel name to its login proxy. It is created lazily in initChannelMap, and the
     * lifecycle forwarders return early while it is still null.
     */
    private Map<String, MirotroLoginProxy> mLoginChannelMap;

    /**
     * Raw result JSON of the last LOGIN_GOOGLE login, attached to the user in
     * ResponseFlutterLogin. It stays "" for other channels.
     */
    private String mChannelUserInfo = "";
    /**
     * In-memory copy of the "current_login_channel" preference, written on each non-bind channel
     * login.
     */
    private String mCurrentLoginChannel = "";

    /**
     * True while a bind view opened by bindAccount is active. login, logout and
     * ResponseFlutterLogout clear it.
     */
    protected boolean isBindLogic = false;
    /**
     * Set by ResponseFlutterBindLogin just before a channel login so that loginCallback treats the
     * result as a bind. channelLogout and login clear it.
     */
    protected boolean isDoBindLogin = false;

    /**
     * Pending Flutter reply for notificationNativeYoukeLogin, answered later by onGuestLogin.
     */
    private MethodChannel.Result mYoukeResult;

    /**
     * Latest push token from tokenListener. uploadPushToken does nothing while it is null or
     * empty.
     */
    private String pushToken;

    /**
     * The same dialog field is reused by the SDK download and the Xinyoushe download, so the most
     * recent download owns it.
     */
    private DownloadDialog mDownloadDialog;
    /**
     * Version and byte size reported by the last onUpdateNeeded, with the size formatted by
     * getResourceSizeString. Both the SDK and the Xinyoushe update paths write them.
     */
    private int mResourceVersion = 0;
    private long mResourceSize = 0;
    private String mResourceSizeString = "0M";

    /**
     * Set once showXinyousheDirectly has initialised the panel, so later ShowUserCenter calls skip
     * the update check and the re-init.
     */
    private boolean mHasCheckedXinyousheUpdate = false;
    /**
     * Time of the last accepted ShowUserCenter call, used for its one-second debounce.
     */
    private long mLastShowUserCenterTime = 0;
    /**
     * Channel token handed to XinyousheManager in setGameToken and again each time the panel is
     * shown.
     */
    private String gameToken = "";
    /**
     * Taken from the config in init and changeable through setUseFragmentForUpdateDialog. It only
     * takes effect for FragmentActivity hosts.
     */
    private boolean useFragmentForUpdateDialog = false;

    private UserManager() {
    }

    /**
     * The holder class is loaded on the first call, so the instance is created lazily and exactly
     * once under the JVM's class-initialisation rules.
     */
    public static UserManager getInstance() {
        return UserManagerHolder.sInstance;
    }


    private static class UserManagerHolder {
        private static final UserManager sInstance = new UserManager();
    }

    public MirotroUserModel getCurrentUser() {
        return mCurrentUser;
    }


    /**
     * Result codes from InitCallback: 0 when already ready, 1 when init is in progress, -1 for a
     * missing activity, config or app id. Otherwise the real result arrives later, after the
     * update check and initParam.
     */
    public void init(Activity currentContext, MirotroUserConfig config, MirotroUserCallback callback) {
        if (mInternalState == 0) {//初始化成功后再次初始化报初始化成功。
            callback.InitCallback(0, MirotroUserTools.GetOnlyMessageJson("已经初始化！"));
            return;
        } else if (mInternalState <= 9 && mInternalState > 0) {
            MirotroLog.logD("当前状态 = " + mInternalState);
            callback.InitCallback(1, MirotroUserTools.GetOnlyMessageJson("SDK 初始化中"));
            return;
        }
        // The callback is stored only once the state checks pass, so a rejected repeat call does
        // not replace the callback of the init that is running.
        if (callback == null) {
            MirotroLog.logE("初始化回调为空");
            return;
        } else {
            mCallback = callback;
        }
        if (currentContext == null) {
            callback.InitCallback(-1, MirotroUserTools.GetOnlyMessageJson("Activity is null!"));
            return;
        } else {
            // Later asynchronous steps, such as showFlutterActivity, reach the activity through
            // MirotroLogic's stored context.
            MirotroLogic.getInstance().setContext(currentContext);
        }

        // MirotroAppId must be non-empty; it is copied into MirotroLogic and sent to the hot update
        // check.
        if (config == null || config.MirotroAppId.isEmpty()) {
            callback.InitCallback(-1, MirotroUserTools.GetOnlyMessageJson("config or mirotro appId is null!"));
            return;
        }
        // Set before any asynchronous work so that a second init call during the update check gets
        // code 1 instead of starting again.
        mInternalState = 9; //初始化中
        mConfig = config;
        // The default SDK and resource versions are given to ResourceManager before its current
        // config is read in checkoutUpdate.
        ResourceManager.getInstance().setSdkDefaultVersion(config.getSdkDefaultVersion());
        ResourceManager.getInstance().setSdkDefaultResourceVersion(config.getSdkDefaultResourceVersion());
        MirotroLogic.getInstance().MirotroConfig = config;
        MirotroLogic.getInstance().MirotroAppId = mConfig.MirotroAppId;
        MirotroLog.showLog = mConfig.ShowLog;
        useFragmentForUpdateDialog = config.isUseFragmentForUpdateDialog();
        // Shared preferences are opened under the SDK engine name. This must happen before
        // GetCurrentLoginChannel, HasAgreement or a channel login touch them.
        InitSP(currentContext);

        // The device UUID is used as the device id for the hot-update check when config.deviceId
        // is empty.
        mConfig.distinctId = MirotroUserTools.GetDeviceUUID();

        // Every branch of the update flow is meant to end in initMirotro, so init continues whether
        // an update is skipped, installed or fails.
        checkoutUpdate();
    }

    /**
     * Needs a ready SDK (state 0). Flutter first prepares the login view, and the activity opens
     * only when Flutter reports code 0. Any other reply reaches the host as LoginCallback code 1.
     */
    public void login() {
        if (getContext() == null) return;
        if (mInternalState != 0) {
            doLoginCallback(-1, MirotroUserTools.GetOnlyMessageJson("SDK 未初始化或者初始化错误"));
            return;
        }
        if (mLoginStatus == 1) {
            return;
        }
        // Both bind flags are cleared so that the coming channel login result takes the normal
        // login path in mLoginListener.
        isBindLogic = false;
        isDoBindLogin = false;
        callFlutter("user_nativeCallFlutterMethodPrepareLoginView", "",
                new MethodChannel.Result() {
                    @Override
                    public void success(@Nullable Object result) {
                        MirotroLog.logD("nativeCallFlutterMethodPrepareLoginView success!");
                        String resultString = "";
                        if (result != null) {
                            resultString = result.toString();
                        }
                        // Example: "{"code":0,"message":"ok"}" opens the login activity. A
                        // non-JSON reply keeps code -1 and puts the exception text in the message,
                        // so the host gets code 1 with that text.
                        int code = -1;
                        String message;
                        try {
                            JSONObject jsonObject = new JSONObject(resultString);
                            code = jsonObject.getInt("code");
                            message = jsonObject.getString("message");
                        } catch (JSONException e) {
                            message = e.toString();
                        }
                        if (code == 0) {
                            showFlutterActivity();
                        } else {
                            doLoginCallback(1, message);
                        }
                    }

                    @Override
                    public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                        MirotroLog.logD("nativeCallFlutterMethodPrepareLoginView error" + errorCode);
                        // A channel error is reported as code 1 with an empty message.
                        doLoginCallback(1, "");
                    }

                    @Override
                    public void notImplemented() {

                    }
                }
        );
    }

    /**
     * Only asks Flutter to log out. The host's LogoutCallback comes from ResponseFlutterLogout
     * when Flutter sends notificationNativeLogout.
     */
    public void logout() {
        if (getContext() == null) return;
        isBindLogic = false;
        getContext().runOnUiThread(() -> callFlutter("user_nativeCallFlutterMethodLogout", ""));
    }

    public void bindAccount() {
        if (getContext() == null) return;
        // Binding needs a user whose login succeeded (code 0). Otherwise the call is only logged.
        if (mCurrentUser == null || mCurrentUser.getCode() != 0) {
            Log.d(TAG, "尚未登录，不能进行绑定");
            return;
        }
        getContext().runOnUiThread(() -> callFlutter("user_nativeCallFlutterMethodShowBindView", "",
                new MethodChannel.Result() {
                    @Override
                    public void success(@Nullable Object result) {
                        // isBindLogic is raised only after Flutter confirms that the bind view is
                        // ready, and error or notImplemented keep it false.
                        isBindLogic = true;
                        showFlutterActivity();
                    }

                    @Override
                    public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                        isBindLogic = false;
                    }

                    @Override
                    public void notImplemented() {
                        isBindLogic = false;
                    }
                }
        ));
    }

    /**
     * The host answers its GuestLogin callback through this method. The stored Flutter reply is
     * used once and then cleared, so a second call does nothing.
     */
    public void onGuestLogin(String result) {
        if (mYoukeResult != null) {
            mYoukeResult.success(result);
            mYoukeResult = null;
        }
    }

    /**
     * Relies on the SDK engine being cached under getSdkEngineName, which initEngine sets up.
     */
    private void showFlutterActivity() {
        //展示登录界面
        getContext().runOnUiThread(() -> {
            // Starts MirotroUserActivity on the cached SDK engine with a transparent background,
            // over the game activity held by MirotroLogic.
            FlutterActivity.CachedEngineIntentBuilder intentBuilder = new FlutterActivity.CachedEngineIntentBuilder(MirotroUserActivity.class, flutterManager.getSdkEngineName());
            // A transparent background keeps the game visible behind the Flutter login UI.
            intentBuilder.backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent);
            Intent intent = intentBuilder.build(MirotroLogic.getInstance().getContext());
            MirotroLogic.getInstance().getContext().startActivity(intent);
        });
    }


    /**
     * Ball and bubble are posted separately to the UI thread, so the bubble is queued after the
     * ball. The bubble appears only when the profile asks for it.
     */
    public void showFloatBall() {
        MirotroLog.logD("显示悬浮球！");
        getContext().runOnUiThread(() -> {
            FloatingBall.getInstance().show();
            FloatingBall.getInstance().floatBallOpen(true);
        });
        MirotroLog.logD("显示气泡 ：" + mUserProfile.isShowBubble());
        if (mUserProfile.isShowBubble()) {
            getContext().runOnUiThread(() -> FloatingBall.getInstance().BubbleShow(mUserProfile.getBubbleTitle()));
        }
    }

    /**
     * For hosts that turned auto-show off. With auto-show on, ResponseFlutterLogin shows the ball
     * itself and this call does nothing.
     */
    public void showFloatBallFromClient() {
        if (!mConfig.getAutoShowFloatBall()) {
            if (mUserProfile != null && mUserProfile.isShowFloatBall()) {
                showFloatBall();
            }
        }
    }

    public MirotroUserModel getUserInfo() {
        // Null before login and after logout.
        MirotroLog.logD("获取用户数据 = " + (mCurrentUser == null ? null : mCurrentUser.toInfo()));
        return mCurrentUser;
    }

    public void setStatisticsCallback(MirotroUserStatisticsCallback callback) {
        this.mStatisticsCallback = callback;
    }

    protected void setSelectGameListener(MirotroUserSelectGameLoginListener listener) {
        this.mSelectGameListener = listener;
    }

    /**
     * The token is pushed to XinyousheManager at once and stored, so that showXinyoushe can pass
     * it again on each show.
     */
    protected void setGameToken(String token) {
        this.gameToken = token;
        XinyousheManager.getInstance().setChannelToken(this.gameToken);
    }

    /**
     * Needs a non-zero push channel, a non-empty token and a user with a uid token. tokenListener
     * and a successful doLoginCallback both call it, so the upload happens when the later of the
     * token and the login arrives.
     */
    public void uploadPushToken() {
        //upload push token
        MirotroLog.logD("uploadPushToken: start!");
        int channel = PushManager.getInstance().getPushChannel();
        if (channel == 0) {
            MirotroLog.logD("uploadPushToken: channel = 0");
            return;
        }
        if (pushToken == null || pushToken.isEmpty()) {
            MirotroLog.logD("uploadPushToken: pushToken isEmpty");
            return;
        }
        MirotroUserModel user = getCurrentUser();
        if (user == null || user.getUidToken() == null || user.getUidToken().isEmpty()) {
            MirotroLog.logD("uploadPushToken: user isEmpty");
            return;
        }
        String param = "";
        try {
            JSONObject jsonObject = new JSONObject();
            // Payload sent to Flutter, for example {"channel":2,"token":"..."}. The reply is
            // ignored.
            jsonObject.put("channel", channel);
            jsonObject.put("token", pushToken);
            param = jsonObject.toString();
        } catch (JSONException e) {
            MirotroLog.logD("uploadPushToken error " + e.getMessage());
        }
        if (param.isEmpty()) {
            MirotroLog.logD("param is empty!");
            return;
        }
        MirotroLog.logD("开始上传推送 token\nchannel = " + channel);
        callFlutter("push_nativeCallFlutterMethodUpdatePushToken", param, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {

            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }


    /**
     * Runs when PushManager delivers a token. The upload is posted to the UI thread, and any
     * exception it throws is swallowed.
     */
    private final PushProxy.TokenListener tokenListener = token -> {
        //推送 token 获取回调
        pushToken = token;
        Activity act = getContext();
        if (act == null) return;
        act.runOnUiThread(() -> {
            try {
                uploadPushToken();
            } catch (Exception e) {
            }
        });
    };

    /**
     * One listener is shared by every channel proxy that InitChannelLogin starts. The channel name
     * tells apart which proxy is calling.
     */
    private final MirotroLoginListener mLoginListener = new MirotroLoginListener() {
        @Override
        public void initCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道初始化回调 ： channel = " + channel);
            MirotroLog.logD("渠道初始化回调 ： code = " + code);
            MirotroLog.logD("渠道初始化回调 ： json = " + json);
            MirotroLog.logSeparator();
            // Only successful channel inits are reported to Flutter. DoChannelInit still runs for
            // every callback, so a failed channel also counts towards finishing init.
            if (code == 0) {
                DoCallFlutterMethodChannelInit(channel);
            }
            DoChannelInit();
        }

        @Override
        public void loginCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道登录回调 ： channel = " + channel);
            MirotroLog.logD("渠道登录回调 ： code = " + code);
            MirotroLog.logSeparator();

            // During a bind the result goes to Flutter's bind handler, and then every channel is
            // logged out and isDoBindLogin is cleared. A normal login records the channel and
            // passes the result to Flutter's login handler.
            if (isDoBindLogin) {
                DoCallFlutterMethodBindLoginResult(channel, json);
                channelLogout();
            } else {
                if (channel.equals("LOGIN_GOOGLE")) {
                    mChannelUserInfo = json;
                }
                mCurrentLoginChannel = channel;
                // Stored so that GetCurrentLoginChannel can recover the channel after a restart.
                MirotroUserTools.SPSetString("current_login_channel", mCurrentLoginChannel);
                DoCallFlutterMethodChannelLoginResult(channel, json);
            }
        }

        @Override
        public void refreshTokenCallback(String channel, int code, String json) {
            // Token refresh, logout, user info and channel switch callbacks are only logged.
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道刷新 token 回调 ： channel = " + channel);
            MirotroLog.logD("渠道刷新 token 回调 ： code = " + code);
            MirotroLog.logSeparator();
        }

        @Override
        public void logoutCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道退出登录回调 ： channel = " + channel);
            MirotroLog.logD("渠道退出登录回调 ： code = " + code);
            MirotroLog.logD("渠道退出登录回调 ： json = " + json);
            MirotroLog.logSeparator();
        }

        @Override
        public void getUserInfoCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道获取用户信息回调 ： channel = " + channel);
            MirotroLog.logD("渠道获取用户信息回调 ： code = " + code);
            MirotroLog.logD("渠道获取用户信息回调 ： json = " + json);
            MirotroLog.logSeparator();
        }

        @Override
        public void switchChannelCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道切换渠道回调 ： channel = " + channel);
            MirotroLog.logD("渠道切换渠道回调 ： code = " + code);
            MirotroLog.logD("渠道切换渠道回调 ： json = " + json);
            MirotroLog.logSeparator();
        }
    };


    /**
     * Asks Flutter to run its login view. Only an error reaches the host, as LoginCallback code 1
     * with an empty message.
     */
    protected void doFlutterLogin() {
        callFlutter("user_nativeCallFlutterMethodDoLoginView", "",
                new MethodChannel.Result() {
                    @Override
                    public void success(@Nullable Object result) {

                    }

                    @Override
                    public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                        doLoginCallback(1, "");
                    }

                    @Override
                    public void notImplemented() {

                    }
                }
        );
    }

    /**
     * Bytes to megabytes with one decimal, for example 5,242,880 gives "5.0M" and 1,572,864 gives
     * "1.5M". String.format uses the default locale's decimal separator.
     */
    private String getResourceSizeString(long size) {
        return String.format("%.1f", size / 1024f / 1024f) + "M";
    }

    /**
     * Goes straight on to init when hot update is turned off in the config or when there is no
     * activity. Otherwise SdkHotUpdateChecker decides, and status 0 skips the resource check while
     * any other status runs it.
     */
    private void checkoutUpdate() {
        MirotroLog.logD("开始检查是否需要更新");
        if (mConfig != null && !mConfig.isCheckHotUpdate()) {
            MirotroLog.logD("已关闭热更检查，跳过 SDK 资源更新检查");
            initMirotro();
            return;
        }
        Activity activity = getContext();
        if (activity == null) {
            initMirotro();
            return;
        }
        // The configured deviceId is preferred, and the distinctId set in init is the fallback
        // when it is null or empty.
        String deviceId = mConfig.deviceId != null && !mConfig.deviceId.isEmpty() ? mConfig.deviceId : mConfig.distinctId;
        int resourceVersion = ResourceManager.getInstance().getSdkCurrentConfig().getResourceVersion();
        SdkHotUpdateChecker.check(activity, mConfig.MirotroAppId, deviceId, resourceVersion, (status, ext) -> {
            MirotroLog.logD("SDK 热更前置判定 status=" + status + ", ext=" + ext);
            if (status == 0) {
                MirotroLog.logD("应用未开启 SDK 热更，跳过资源更新，进入初始化");
                initMirotro();
                return;
            }
            checkResourceUpdate();
        });
    }

    /**
     * An available update records its version and size for the dialogs and moves on to the network
     * check. No update, or an error, continues init with the resources already present.
     */
    private void checkResourceUpdate() {
        ResourceManager.getInstance().checkSDKUpdate(getContext(), new UpdateCallback() {
            @Override
            public void onUpdateNeeded(int newVersion, long fileSize) {
                mResourceVersion = newVersion;
                mResourceSize = fileSize;
                mResourceSizeString = getResourceSizeString(fileSize);
                MirotroLog.logD("需要更新， 当前版本号 ： " + ResourceManager.getInstance().getSdkCurrentConfig().getResourceVersion());
                MirotroLog.logD("需要更新， 新版本号 ： " + newVersion);
                MirotroLog.logD("需要更新， 资源大小 ： " + mResourceSizeString);
                checkoutNetwork();
            }

            @Override
            public void onNoUpdateNeeded() {
                initMirotro();
            }

            @Override
            public void onError(String error) {
                initMirotro();
            }
        });
    }

    /**
     * On Wi-Fi the download starts at once. On mobile data, or with no network, the user is asked
     * first, and cancelling continues init without updating.
     */
    private void checkoutNetwork() {
        String netType = getNetworkType();
        if (!netType.equals(NETWORK_TYPE_WIFI)) {
            Activity activity = getContext();
            if (activity == null) {
                return;
            }
            // The size string fills the resource's format argument. When the resource is missing,
            // getDialogStringByName returns "" and the built-in text is used instead.
            String msg = getDialogStringByName(activity, "mirotro_update_dialog_content", mResourceSizeString);
            if (msg == null || msg.isEmpty()) {
                msg = "資源大小：" + mResourceSizeString + "，當前為非WIFI環境，是否更新新版本？";
            }
            showUpdateDialog(getContext(), GetVersion(), mResourceVersion + "", msg, new UpdateDialog.OnUpdateListener() {
                @Override
                public void onUpdate() {
                    downloadUpdate();
                }

                @Override
                public void onCancel() {
                    initMirotro();
                }
            });
        } else {
            downloadUpdate();
        }
    }

    /**
     * Shows the progress dialog and starts ResourceManager.updateSdk. After extraction succeeds,
     * or after a download or extraction error, init continues. The dialog's own listener is left
     * empty because progress is pushed into it from these callbacks.
     */
    private void downloadUpdate() {
        Activity activity = getContext();
        if (activity == null) {
            return;
        }
        String statusText = getDialogStringByName(activity, "mirotro_download_update_resource_initial", mResourceSizeString);
        String speedText = getDialogStringByName(activity, "mirotro_download_speed_initial");
        mDownloadDialog = new DownloadDialog(activity, "", statusText, speedText,
                GetVersion(), mResourceVersion + "", 0, new DownloadDialog.OnProgressListener() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete() {

            }
        });
        mDownloadDialog.show();
        ResourceManager.getInstance().updateSdk(new DownloadCallback() {
            @Override
            public void onProgress(int progress, String speedText) {
                if (mDownloadDialog != null) {
                    // Estimated bytes done, used for display only. For example, progress 40 of
                    // 10,485,760 bytes gives 4,194,304, shown as "4.0M" of "10.0M". The int
                    // progress is widened to long before the multiplication.
                    long downloadedForDisplay = progress * mResourceSize / 100;
                    String statusText = getDialogStringByName(activity, "mirotro_download_update_resource", getResourceSizeString(downloadedForDisplay), mResourceSizeString);
                    Log.d(TAG, "onProgress: " + progress);
                    Log.d(TAG, "onProgress: " + mResourceSize);
                    Log.d(TAG, "onProgress: " + statusText);
                    mDownloadDialog.updateProgress(progress, speedText, statusText);
                }
            }

            @Override
            public void onError(String error) {
                if (mDownloadDialog != null) {
                    mDownloadDialog.setError(error);
                }
                initMirotro();
            }

            @Override
            public void onSuccess() {

            }
        }, new ExtractCallback() {
            @Override
            public void onProgress(int progress) {
                if (mDownloadDialog != null) {
                    // While extracting, the speed slot of the dialog shows the percentage instead.
                    String progressText = progress + "%";
                    String statusText = getDialogStringByName(activity, "mirotro_extracting_resources");
                    mDownloadDialog.updateProgress(progress, progressText, statusText);
                }
            }

            @Override
            public void onSuccess() {
                if (mDownloadDialog != null) {
                    mDownloadDialog.setComplete();
                }
                // Init continues only after extraction, so the SDK starts on the updated
                // resources.
                initMirotro();
            }

            @Override
            public void onError(String error) {
                if (mDownloadDialog != null) {
                    mDownloadDialog.setError(error);
                }
                initMirotro();
            }
        });
    }

    /**
     * Marks init as under way (state 8) and posts BaseManager's init to the UI thread, whichever
     * thread the update callback that called it ran on.
     */
    private void initMirotro() {
        mInternalState = 8;
        getContext().runOnUiThread(this::init);
    }

    @Override
    protected void init() {
        super.init();
        InitFloatBall();
    }

    @Override
    protected void initEngine() {
        FlutterManager.getInstance().initSDKEngine();
    }

    @Override
    protected void initChannel() {
        // Registers handleFlutterNotification as the handler for calls that come from the SDK
        // channel.
        FlutterManager.getInstance().initSDKChannel(this::handleFlutterNotification);
    }

    @Override
    protected void initParam() {
        MirotroLog.logD("获取初始化参数");
        callFlutter("user_nativeCallFlutterMethodInit", mConfig.ToJsonString(),
                new MethodChannel.Result() {
                    @Override
                    public void success(final Object result) {
                        String resultString;
                        if (result == null) {
                            resultString = "null";
                        } else {
                            resultString = result.toString();
                        }
                        MirotroLog.logD("心悦 SDK 后台回调 success: " + resultString);
                        JSONObject resJson;
                        try {
                            resJson = new JSONObject();
                            JSONObject jsonObject = new JSONObject(resultString);
                            // Example: {"code":1001,"msg":"x"} gives InitCallback(7,
                            // {"serverCode":1001,"message":"x"}). A reply without "msg" throws
                            // here and ends as code 6 instead.
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                DoUserProfile(resultString);
                                initChannelMap();
                                InitChannelLogin();
                            } else {
                                resJson.put("serverCode", code);
                                resJson.put("message", jsonObject.getString("msg"));

                                mInternalState = 10;
                                getContext().runOnUiThread(() -> mCallback.InitCallback(7, resJson.toString()));
                            }
                        } catch (JSONException e) {
                            mInternalState = 10;
                            getContext().runOnUiThread(() -> mCallback.InitCallback(6, "{\"message:\": \"json error!\"}"));
                        }
                    }

                    @Override
                    public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                        MirotroLog.logD("error:  " + errorCode + errorMessage, TAG);
                        mInternalState = 10;
                        getContext().runOnUiThread(() -> mCallback.InitCallback(6, "{\"message:\": \"json error!\"}"));

                    }

                    @Override
                    public void notImplemented() {
                        MirotroLog.logD("notImplemented: ", TAG);
                    }
                }
        );
    }

    /**
     * Adds one proxy for each enabled login config, created from its className. Names already in
     * the map are kept, so running this again adds no duplicates. Disabled configs are skipped.
     */
    protected void initChannelMap() {
        MirotroLog.logD("初始化渠道登录数据");
        if (mLoginChannelMap == null) {
            mLoginChannelMap = new HashMap<>();
        }
        if (!mUserProfile.getLoginConfigMap().isEmpty()) {
            for (MirotroLoginConfig loginConfig : mUserProfile.getLoginConfigMap().values()) {
                if (!mLoginChannelMap.containsKey(loginConfig.ChannelName) && loginConfig.status) {
                    MirotroLoginFactory loginProxy = new MirotroLoginFactory(loginConfig.className, loginConfig.ChannelName, loginConfig.ChannelName);
                    mLoginChannelMap.put(loginConfig.ChannelName, loginProxy);
                    MirotroLog.logD("添加渠道 ： " + loginConfig.ChannelName);
                }
            }
        }
    }

    /**
     * With no channels the SDK is ready at once. Otherwise each proxy is started with its config
     * and the shared listener, and completion then comes from DoChannelInit.
     */
    protected void InitChannelLogin() {
        if (mLoginChannelMap == null || mLoginChannelMap.isEmpty()) {
            mInternalState = 0;
            getContext().runOnUiThread(() -> mCallback.InitCallback(0, "{\"message:\": \"success!\"}"));
            return;
        }
        MirotroLog.logD("InitChannelLogin:  初始化渠道！");
        mInternalState = 7;
        for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
            String channelName = loginProxy.getName();
            MirotroLoginConfig loginConfig = mUserProfile.getLoginConfigMap().get(channelName);
            // For Apple only, Extension1 is set to one of two fixed encoded strings, chosen by
            // whether env is 4.
            if (channelName.equals("LOGIN_APPLE") && loginConfig != null) {
                if (mConfig.env == 4) {
                    loginConfig.Extension1 = "https%3A%2F%2Fos.account.example%2Fservice_user%2Fapi%2Fv3%2FappleWebCallback";
                } else {
                    loginConfig.Extension1 = "https%3A%2F%2Faccount.example%2Fservice_user%2Fapi%2Fv3%2FappleWebCallback";
                }
            }
            // A proxy without a matching config is not started.
            if (loginConfig != null) {
                loginProxy.Init(getContext(), loginConfig, mLoginListener);
                MirotroLog.logD("初始化渠道： " + loginConfig.ChannelName);
            }
        }
        // If a channel's callback already finished init during the loop, DoChannelInit has set 0
        // and it is kept. Otherwise the state becomes 6 while the callbacks are awaited.
        if (mInternalState != 0) {
            mInternalState = 6;
        }
    }

    /**
     * A tap on the ball opens the user center. A tap on the bubble caches the bubble and opens its
     * link in an external browser, and closing the bubble only caches it.
     */
    private void InitFloatBall() {
        MirotroLog.logD("初始化悬浮球");
        FloatingBall.getInstance().Init(getContext());
        FloatingBall.getInstance().setListener(new FloatingBall.FloatingLayerListener() {
            @Override
            public void onClick() {
                ShowUserCenter();
            }

            @Override
            public void onClose() {

            }

            @Override
            public void onBubbleClick() {
                mUserProfile.cacheBubble();
                openUrlWithOther(mUserProfile.getBubbleLink());
            }

            @Override
            public void onBubbleClose() {
                mUserProfile.cacheBubble();
            }
        });
    }

    /**
     * Debounce example: calls at 0 ms and 600 ms, and the second is ignored. A call at 1,200 ms is
     * accepted.
     */
    protected void ShowUserCenter() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - mLastShowUserCenterTime < 1000) {
            MirotroLog.logD("ShowUserCenter: 防抖拦截，距离上次调用不足1秒");
            return;
        }
        mLastShowUserCenterTime = currentTime;

        // With hot update off, the panel is initialised and shown with no resource check. Once it
        // has been initialised, later calls only show it again.
        if (mConfig != null && !mConfig.isCheckHotUpdate()) {
            MirotroLog.logD("已关闭热更检查，跳过心游社资源更新检查");
            showXinyousheDirectly();
            return;
        }

        if (mHasCheckedXinyousheUpdate) {
            showXinyoushe();
            return;
        }

        UpdateCallback updateCallback = new UpdateCallback() {
            @Override
            public void onUpdateNeeded(int newVersion, long fileSize) {
                // These fields are shared with the SDK update path and are overwritten here for
                // the Xinyoushe dialogs.
                mResourceVersion = newVersion;
                mResourceSize = fileSize;
                mResourceSizeString = UserManager.getInstance().getResourceSizeString(fileSize);
                MirotroLog.logD("悬浮球需要更新， 当前版本号 ： " + ResourceManager.getInstance().getSdkCurrentConfig().getResourceVersion());
                MirotroLog.logD("悬浮球需要更新， 新版本号 ： " + newVersion);
                MirotroLog.logD("悬浮球需要更新， 资源大小 ： " + mResourceSizeString);
                checkoutXinyousheNetwork();
            }

            @Override
            public void onNoUpdateNeeded() {
                showXinyousheDirectly();
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError: " + error);
                Activity activity = getContext();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> {
                        String title = getDialogStringByName(activity, "mirotro_title");
                        String message = getDialogStringByName(activity, "mirotro_xinyoushe_load_failed");
                        AlertHelper.showAlert(activity, title, message);
                    });
                }
            }
        };
        ResourceManager.getInstance().checkZenvodorUpdate(UserManager.getInstance().getContext(), updateCallback);
    }

    /**
     * Builds the Xinyoushe config from the user config JSON, initialises the manager and shows the
     * panel 200 ms later on the main looper. The flag means later taps skip this init.
     */
    private void showXinyousheDirectly() {
        XinyousheConfig config = new XinyousheConfig(UserManager.getInstance().mConfig.ToJsonString());
        XinyousheManager.getInstance().init(config);
        new Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            UserManager.this.showXinyoushe();
        }, 200);
        mHasCheckedXinyousheUpdate = true;
    }

    /**
     * Logs the current user in to Xinyoushe, re-sends the channel token and then shows the panel,
     * in that order, on the UI thread.
     */
    private void showXinyoushe() {
        getContext().runOnUiThread(() -> {
            // Requires a logged-in user; getUserInfo is null before login.
            XinyousheLoginInfo xinyousheUserInfo = new XinyousheLoginInfo(getUserInfo().toInfo());
            XinyousheManager.getInstance().XinyousheLogin(xinyousheUserInfo);
            XinyousheManager.getInstance().setChannelToken(gameToken);
            XinyousheManager.getInstance().XinyousheShow();
        });
    }

    /**
     * Same Wi-Fi rule as the SDK update. Cancelling leaves the panel closed, and the next tap
     * checks again because the flag is still unset.
     */
    protected void checkoutXinyousheNetwork() {
        String netType = getNetworkType();
        if (!netType.equals(NETWORK_TYPE_WIFI)) {
            Activity activity = getContext();
            if (activity == null) {
                return;
            }
            String msg = getDialogStringByName(activity, "mirotro_update_dialog_content", mResourceSizeString);
            if (msg == null || msg.isEmpty()) {
                msg = "資源大小：" + mResourceSizeString + "，當前為非WIFI環境，是否更新心游社新版本？";
            }
            showUpdateDialog(getContext(), GetVersion(), mResourceVersion + "", msg, new UpdateDialog.OnUpdateListener() {
                @Override
                public void onUpdate() {
                    downloadXinyousheUpdate();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            downloadXinyousheUpdate();
        }
    }

    /**
     * Mirrors downloadUpdate but calls updateXinyoushe. Success opens the panel through
     * showXinyousheDirectly, and either error shows a load-failed alert instead of continuing.
     */
    protected void downloadXinyousheUpdate() {
        Activity activity = getContext();
        if (activity == null) {
            return;
        }
        String statusText = getDialogStringByName(activity, "mirotro_download_update_resource_initial", mResourceSizeString);
        String speedText = getDialogStringByName(activity, "mirotro_download_speed_initial");
        mDownloadDialog = new DownloadDialog(activity, "", statusText, speedText,
                GetVersion(), mResourceVersion + "", 0, new DownloadDialog.OnProgressListener() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete() {

            }
        });
        mDownloadDialog.show();
        ResourceManager.getInstance().updateXinyoushe(new DownloadCallback() {
            @Override
            public void onProgress(int progress, String speedText) {
                if (mDownloadDialog != null) {
                    long downloadedForDisplay = progress * mResourceSize / 100;
                    String statusText = getDialogStringByName(activity, "mirotro_download_update_resource", getResourceSizeString(downloadedForDisplay), mResourceSizeString);
                    Log.d(TAG, "onProgress: " + progress);
                    Log.d(TAG, "onProgress: " + mResourceSize);
                    Log.d(TAG, "onProgress: " + statusText);
                    mDownloadDialog.updateProgress(progress, speedText, statusText);
                }
            }

            @Override
            public void onError(String error) {
                if (mDownloadDialog != null) {
                    mDownloadDialog.setError(error);
                }
                Activity act = getContext();
                if (act != null && !act.isFinishing()) {
                    act.runOnUiThread(() -> {
                        String title = getDialogStringByName(act, "mirotro_title");
                        String message = getDialogStringByName(act, "mirotro_xinyoushe_load_failed");
                        AlertHelper.showAlert(act, title, message);
                    });
                }
            }

            @Override
            public void onSuccess() {

            }
        }, new ExtractCallback() {
            @Override
            public void onProgress(int progress) {
                if (mDownloadDialog != null) {
                    String progressText = progress + "%";
                    String statusText = getDialogStringByName(activity, "mirotro_extracting_resources");
                    mDownloadDialog.updateProgress(progress, progressText, statusText);
                }
            }

            @Override
            public void onSuccess() {
                if (mDownloadDialog != null) {
                    mDownloadDialog.setComplete();
                }
                showXinyousheDirectly();
            }

            @Override
            public void onError(String error) {
                if (mDownloadDialog != null) {
                    mDownloadDialog.setError(error);
                }
                Activity act = getContext();
                if (act != null && !act.isFinishing()) {
                    act.runOnUiThread(() -> {
                        String title = getDialogStringByName(act, "mirotro_title");
                        String message = getDialogStringByName(act, "mirotro_xinyoushe_load_failed");
                        AlertHelper.showAlert(act, title, message);
                    });
                }
            }
        });
    }

    /**
     * Uses the first locale of the configuration, or the default locale when the list is empty.
     * The language must be zh. A script decides when present, otherwise the country does:
     * zh-Hans-HK is true, zh-TW false, zh-SG true, en-US false.
     */
    private boolean isSimplifiedChinese(Context context) {
        if (context == null) {
            return false;
        }
        Locale locale;
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        if (locales != null && !locales.isEmpty()) {
            locale = locales.get(0);
        } else {
            locale = Locale.getDefault();
        }
        if (locale == null || !"zh".equalsIgnoreCase(locale.getLanguage())) {
            return false;
        }
        String script = locale.getScript();
        if (!script.isEmpty()) {
            return "Hans".equalsIgnoreCase(script);
        } //没有脚本信息时按地区判断是否为简体
        String country = locale.getCountry();
        return "CN".equalsIgnoreCase(country) || "SG".equalsIgnoreCase(country);
    }

    /**
     * Dialog text is always Chinese. Simplified Chinese devices get SIMPLIFIED_CHINESE and every
     * other device, English included, gets TRADITIONAL_CHINESE.
     */
    private Context getDialogLocaleContext(Context context) {
        if (context == null) {
            return null;
        }
        Locale targetLocale = isSimplifiedChinese(context) ? Locale.SIMPLIFIED_CHINESE : Locale.TRADITIONAL_CHINESE;
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(targetLocale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * When building the locale context or formatting fails, the string is read again through the
     * original context.
     */
    private String getDialogString(Context context, int resId, Object... formatArgs) {
        try {
            Context localeContext = getDialogLocaleContext(context);
            if (localeContext != null) {
                return localeContext.getString(resId, formatArgs);
            }
        } catch (Exception ignored) {
        }
        return context == null ? "" : context.getString(resId, formatArgs);
    }

    /**
     * Looks the name up in the host package first and then in the SDK package. Returns "" when it
     * is not found in either, which is the value the callers treat as "use the built-in text".
     */
    private String getDialogStringByName(Context context, String name, Object... formatArgs) {
        if (context == null || name == null || name.isEmpty()) {
            return "";
        }
        android.content.res.Resources resources = context.getResources();
        int resId = resources.getIdentifier(name, "string", context.getPackageName());
        if (resId == 0) {
            resId = resources.getIdentifier(name, "string", "com.mirotro.sdk.android");
        }
        if (resId == 0) {
            return "";
        }
        return getDialogString(context, resId, formatArgs);
    }

    /**
     * Replaces the profile on each successful initParam. The bubble, float-ball and channel
     * settings are all read from it.
     */
    protected void DoUserProfile(String result) {
        Log.d(TAG, "DoUserProfile: " + result);
        mUserProfile = new MirotroUserProfile(result);
    }

    /**
     * Clears isDoBindLogin at once and then logs out every channel proxy on the UI thread.
     */
    private void channelLogout() {
        isDoBindLogin = false;
        getContext().runOnUiThread(() -> {
            if (mLoginChannelMap == null || mLoginChannelMap.isEmpty()) {
                return;
            }
            for (Map.Entry<String, MirotroLoginProxy> entry : mLoginChannelMap.entrySet()) {
                entry.getValue().Logout();
            }
        });
    }

    /**
     * Accepts a raw string that starts with "http", or JSON such as {"url":"..."}. Anything else
     * is logged and ignored. The page opens in the SDK web view over the Flutter activity when
     * there is one.
     */
    public void openBrowser(String arguments) {
        String uri = "";
        if (arguments.startsWith("http")) {
            uri = arguments;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(arguments);
                uri = jsonObject.getString("url");
            } catch (JSONException ignored) {
            }
        }
        if (uri.isEmpty()) {
            Log.e(TAG, "跳转错误，url 不合法");
            return;
        }
        Activity ctx = mMirotroUserActivity != null ? mMirotroUserActivity : getContext();
        MirotroTools.openUrlWithWebView(ctx, uri);
    }

    /**
     * Same argument rules as openBrowser, but it starts an ACTION_VIEW intent. Failures, such as
     * no app able to handle the link, are logged and not thrown.
     */
    private void openUrlWithOther(String arguments) {
        String uri = "";
        if (arguments.startsWith("http")) {
            uri = arguments;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(arguments);
                uri = jsonObject.getString("url");
            } catch (JSONException ignored) {
            }
        }
        if (uri.isEmpty()) {
            Log.e(TAG, "跳转错误，url 不合法");
            return;
        }
        Activity ctx = mMirotroUserActivity != null ? mMirotroUserActivity : getContext();
        if (ctx == null) {
            Log.e(TAG, "跳转错误，activity 为空");
            return;
        }
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri));
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "外部浏览器跳转失败: " + e.getMessage());
        }
    }

    /**
     * Asks Flutter for fresh user data and merges it into mCurrentUser, but only if a user is
     * still set when the reply arrives.
     */
    private void updateUserInfo() {
        callFlutter("user_nativeCallFlutterMethodGetUserInfo", " ",
                new MethodChannel.Result() {
                    @Override
                    public void success(@Nullable Object result) {

                        if (mCurrentUser != null && result != null) {
                            MirotroLog.logD("更新用户数据 ： " + result);
                            mCurrentUser.updateUserInfo(result);
                        }
                    }

                    @Override
                    public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

                    }

                    @Override
                    public void notImplemented() {

                    }
                });

    }


    private void DoChannelInit() {
        // With more than one channel, each initCallback returns here while any proxy status is 1
        // (running) or -1 (not started). For example, with three channels, the first two callbacks
        // return early and the third builds the summary. With exactly one channel, its first
        // callback completes init whatever its status.
        if (mLoginChannelMap.size() > 1) {
            for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
                //测试所有渠道初始化完毕保证渠道初始化后在返回。
                if (loginProxy.getStatus() == 1 || loginProxy.getStatus() == -1) return;
            }
        }
        // Summary sent to the host, for example
        // {"code":0,"message":"...","data":{"LOGIN_GOOGLE":{"status":0,"message":"..."}}}.
        // Building it sets the state to 0 so that login is allowed.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", 0);
            jsonObject.put("message", "心悦 SDK 初始化完毕");
            JSONObject channelJson = new JSONObject();
            for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
                JSONObject channelStatusJson = new JSONObject();
                MirotroLog.logD("proxy name = " + loginProxy.getName());
                MirotroLog.logD("proxy status = " + loginProxy.getResultString());
                channelStatusJson.put("status", loginProxy.getStatus());
                channelStatusJson.put("message", loginProxy.getResultString());
                channelJson.put(loginProxy.getName(), channelStatusJson);
            }
            jsonObject.put("data", channelJson);
        } catch (JSONException ignored) {
        }
        mInternalState = 0;
        getContext().runOnUiThread(() -> mCallback.InitCallback(0, jsonObject.toString()));

    }

    /**
     * 回调 Flutter 初始化渠道返回
     *
     * @param channel Flutter 回调参数
     */
    private void DoCallFlutterMethodChannelInit(String channel) {
        callFlutter("user_nativeCallFlutterMethodChannelInit", channel,
                new MethodChannel.Result() {
                    @Override
                    public void success(@Nullable Object result) {
                        MirotroLog.logD("DoCallFlutterMethodChannelInit: success！");
                    }

                    @Override
                    public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                        MirotroLog.logE("DoCallFlutterMethodChannelInit: error！");
                    }

                    @Override
                    public void notImplemented() {

                    }
                }
        );
    }

    /**
     * 回调 Flutter 渠道登录结果
     *
     * @param channel 渠道
     * @param content 回调内容
     */
    private void DoCallFlutterMethodChannelLoginResult(String channel, String content) {
        // Payload {"channel":...,"content":...}, where content is the proxy's raw result JSON.
        JSONObject data = new JSONObject();
        try {
            data.put("channel", channel);
            data.put("content", content);
        } catch (JSONException ignored) {
        }
        callFlutter("user_nativeCallFlutterMethodChannelLoginResult", data.toString(),
                new MethodChannel.Result() {
                    @Override
                    public void success(@Nullable Object result) {
                        MirotroLog.logD("nativeCallFlutterMethodChannelLoginResult: success！");
                    }

                    @Override
                    public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                        MirotroLog.logE("nativeCallFlutterMethodChannelLoginResult: error！");
                    }

                    @Override
                    public void notImplemented() {

                    }
                }
        );
    }

    /**
     * 回调 Flutter 渠道绑定返回结果
     *
     * @param channel 渠道
     * @param content 回调内容
     */
    private void DoCallFlutterMethodBindLoginResult(String channel, String content) {
        // Same payload shape as the login result, sent to Flutter's bind handler.
        JSONObject data = new JSONObject();
        try {
            data.put("channel", channel);
            data.put("content", content);
        } catch (JSONException e) {
            Log.d(TAG, "渠道登录 json 错误 " + e);
        }
        callFlutter("user_nativeCallFlutterMethodBindLoginResult", data.toString(),
                new MethodChannel.Result() {
                    @Override
                    public void success(@Nullable Object result) {
                        MirotroLog.logD("nativeCallFlutterMethodBindLoginResult: success！");
                    }

                    @Override
                    public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                        MirotroLog.logE("nativeCallFlutterMethodBindLoginResult: error！");
                    }

                    @Override
                    public void notImplemented() {

                    }
                }
        );
    }


    /**
     * Handles only methods named "user_<name>". For example, "user_notificationNativeLogout" gives
     * "notificationNativeLogout". Other prefixes, and unknown names, get no reply at all.
     */
    @Override
    protected void handleFlutterNotification(MethodCall call, MethodChannel.Result result) {
        String[] methodParts = call.method.split("_");
        if (methodParts.length < 2 || !methodParts[0].equals("user")) return;
        String method = methodParts[1];
        // Every handler expects String arguments.
        String arguments = (String) call.arguments;
        switch (method) {
            case "notificationNativeYoukeLogin":
                // Not answered here. The reply waits until the host calls onGuestLogin.
                mYoukeResult = result;
                ResponseFlutterYoukeLogin();
                break;
            case "notificationNativeLoginSuccess":
                ResponseFlutterLogin(arguments);
                // Flutter is answered at once, while the handler's own work runs later on the UI
                // thread.
                result.success(quickCallbackSuccess());
                break;
            case "notificationNativeLogout":
                ResponseFlutterLogout();
                result.success(quickCallbackSuccess());
                break;
            case "notificationNativeGameTimeOut":
                ResponseFlutterGameTimeOut(arguments);
                result.success(quickCallbackSuccess());
                break;

            case "notificationNativeLoginSelectGame":
                ResponseSelectGameLogin();
                result.success("");
                break;
            case "notificationNativeOpenUrl":
                openBrowser(arguments);
                result.success(quickCallbackSuccess());
                break;
            case "notificationNativeOpenUrlWithOther":
                openUrlWithOther(arguments);
                result.success(quickCallbackSuccess());
                break;
            case "notificationNativeMailNotify":
                ResponseHasMessage(arguments);
                result.success("");
                break;
            case "notificationNativeBindLogin":
                // The reply carries the handler's result JSON, such as code -1 for an unknown
                // channel.
                result.success(ResponseFlutterBindLogin(arguments));
                break;
            case "notificationNativeChannelLogin":
                result.success(ResponseChannelLogin(arguments));
                break;
            case "notificationNativeLogoutChannel":
                ResponseFlutterLogoutChannel(arguments);
                result.success(quickCallbackSuccess());
                break;
            case "notificationNativeClose":
                ResponseFlutterClose();
                result.success(quickCallbackSuccess());
                break;
            case "notificationNativeStatistics":
                ResponseStatistics(arguments);
                result.success(quickCallbackSuccess());
                break;
            case "notificationNativeDataStorage":
                result.success(MirotroUserTools.dataStorage(arguments));
                break;
            case "notificationNativeUpdateUserInfo":
                ResponseFlutterUpdateUserInfo(arguments);
                result.success(quickCallbackSuccess());
                break;
            default:
                Log.e(TAG, "InitFlutterChannel: method " + method + " not found!");
                break;
        }
    }

    @Override
    protected MethodChannel currentChannel() {
        return flutterManager.getSdkChannel();
    }

    /**
     * On the UI thread: closes the Flutter activity, settles mCurrentUser, reports to the host,
     * shows the ball when both profile and config allow it, starts or stops the presence reporter
     * and refreshes user data.
     */
    protected void ResponseFlutterLogin(String arguments) {
        getContext().runOnUiThread(() -> {
            if (mMirotroUserActivity != null) {
                mMirotroUserActivity.finish();
            }
            // An existing logged-in mCurrentUser is kept, and arguments are not parsed again. A null
            // user, as after logout, or one from a failed login is rebuilt from arguments.
            if (mCurrentUser == null || mCurrentUser.getCode() != 0) {
                mCurrentUser = new MirotroUserModel(arguments);
            }
            mCurrentUser.setChannelInfo(mChannelUserInfo);
            MirotroLog.logD("ResponseFlutterLogin: " + mCurrentUser.getCode());
            doLoginCallback(mCurrentUser.getCode(), mCurrentUser.getCallbackInfo());
            if (mCurrentUser.getCode() == 0) {
                if (mUserProfile.isShowFloatBall() && mConfig.getAutoShowFloatBall()) {
                    showFloatBall();
                }
            }
            // Errors from the reporter are caught as Throwable, so they cannot stop updateUserInfo
            // from running.
            try {
                if (mCurrentUser.getCode() == 0) {
                    String appId = mConfig != null ? mConfig.MirotroAppId : "";
                    PresenceReporter.getInstance().start(getContext(), appId, mCurrentUser.getUidToken());
                } else {
                    PresenceReporter.getInstance().stop();
                }
            } catch (Throwable e) {
                MirotroLog.logD("PresenceReporter login hook ignored: " + e.getMessage());
            }
            updateUserInfo();
        });
    }

    /**
     * The Flutter arguments are passed to the host unchanged, with code 0.
     */
    protected void ResponseFlutterGameTimeOut(String arguments) {
        getContext().runOnUiThread(() -> {
            mCallback.GameTimeOut(0, arguments);
        });

    }

    /**
     * The user is cleared before the host's LogoutCallback is posted, so getUserInfo already
     * returns null inside it.
     */
    protected void ResponseFlutterLogout() {
        try {
            PresenceReporter.getInstance().stop();
        } catch (Throwable e) {
            MirotroLog.logD("PresenceReporter logout hook ignored: " + e.getMessage());
        }
        mCurrentUser = null;
        FloatingBall.getInstance().close();
        FloatingBall.getInstance().floatBallOpen(false);
        isBindLogic = false;
        getContext().runOnUiThread(() -> mCallback.LogoutCallback(0, MirotroUserTools.GetOnlyMessageJson("success")));
    }

    protected void ResponseFlutterLogoutChannel(String arguments) {
        channelLogout();
    }

    protected void ResponseFlutterUpdateUserInfo(String arguments) {
        if (mCurrentUser != null) {
            mCurrentUser.updateUserInfo(arguments);
        }
        try {
            if (mCurrentUser != null) {
                PresenceReporter.getInstance().updateToken(mCurrentUser.getUidToken());
            }
        } catch (Throwable e) {
            MirotroLog.logD("PresenceReporter updateToken hook ignored: " + e.getMessage());
        }
    }

    protected void ResponseFlutterClose() {
        if (mMirotroUserActivity != null) {
            mMirotroUserActivity.finish();
        }
    }

    /**
     * Arguments are JSON {"channel":"LOGIN_GOOGLE"} or the bare name "LOGIN_GOOGLE". The bind flag
     * is set before Login, so the proxy's loginCallback follows the bind route. Returns code 0, or
     * code -1 for an unknown channel.
     */
    protected String ResponseFlutterBindLogin(String arguments) {
        String channel = arguments;
        try {
            JSONObject jsonObject = new JSONObject(arguments);
            channel = jsonObject.getString("channel");
        } catch (JSONException ignored) {
        }
        if (mLoginChannelMap.containsKey(channel)) {
            isDoBindLogin = true;
            MirotroLoginProxy loginProxy = mLoginChannelMap.get(channel);
            if (loginProxy != null) {
                loginProxy.Login(getContext());
            }
            return quickCallback(0, "success");
        } else {
            Log.d(TAG, "登录渠道不存在！");
            return quickCallback(-1, "登录渠道不存在！");
        }
    }

    protected void ResponseFlutterYoukeLogin() {
        getContext().runOnUiThread(() -> mCallback.GuestLogin());
    }

    protected void ResponseSelectGameLogin() {
        getContext().runOnUiThread(() -> {
            if (mMirotroUserActivity != null) {
                mMirotroUserActivity.finish();
            }
            if (mSelectGameListener != null) {
                mSelectGameListener.onSelectGameLogin();
            }
        });

    }

    protected void ResponseHasMessage(String arguments) {
        FloatingBall.getInstance().updateRedDotByCount(getContext(), arguments);
    }

    /**
     * Same parsing as ResponseFlutterBindLogin but without the bind flag. An unknown channel
     * returns code 1 with "login_failed".
     */
    protected String ResponseChannelLogin(String arguments) {
        String channel = arguments;
        try {
            JSONObject jsonObject = new JSONObject(arguments);
            channel = jsonObject.getString("channel");
        } catch (JSONException ignored) {
        }
        if (mLoginChannelMap.containsKey(channel)) {
            MirotroLoginProxy loginProxy = mLoginChannelMap.get(channel);
            if (loginProxy != null) {
                loginProxy.Login(getContext()); //使用渠道登录
            }
            return quickCallback(0, "success");
        } else {
            Log.d(TAG, "登录渠道不存在！");
        }
        return quickCallback(1, "login_failed");
    }

    /**
     * eventType, view and event are all required. If any is missing, the event is dropped
     * silently.
     */
    protected void ResponseStatistics(String arguments) {
        MirotroLog.logD("数据统计：" + arguments);
        try {
            JSONObject jsonObject = new JSONObject(arguments);
            String eventType = jsonObject.getString("eventType");
            String view = jsonObject.getString("view");
            String event = jsonObject.getString("event");
            if (mStatisticsCallback != null) {
                mStatisticsCallback.Event(eventType, view, event);
            }
        } catch (JSONException ignored) {

        }
    }


    /**
     * Resets the login status before reporting to the host. A successful login (code 0) also tries
     * the push token upload.
     */
    private void doLoginCallback(int code, String arguments) {
        mLoginStatus = 0;
        MirotroLog.logD("doLoginCallback");
        getContext().runOnUiThread(() -> mCallback.LoginCallback(code, arguments));
        if (code == 0) {
            getContext().runOnUiThread(() -> {
                try {
                    uploadPushToken();
                } catch (Exception e) {
                }
            });
        }
    }

    /**
     * For example, (0, "success") gives {"code":0,"message":"success"}.
     */
    protected String quickCallback(int code, String info) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
            data.put("message", info);
            return data.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    protected String quickCallbackSuccess() {
        return quickCallback(0, "success");
    }


    /**
     * Returns "" before initParam has succeeded. Afterwards it returns the profile's original
     * string.
     */
    public String getProfile() {
        if (mUserProfile == null) {
            return "";
        }
        return mUserProfile.getOriginString();
    }

    /**
     * Before init, the URL comes from a default profile.
     */
    public String GetUserAgreement() {
        if (mUserProfile == null) {
            return new MirotroUserProfile().getProtocolUrl();
        }
        return mUserProfile.getProtocolUrl();
    }

    public String GetPrivacyAgreement() {
        if (mUserProfile == null) {
            return new MirotroUserProfile().getPrivacyUrl();
        }
        return mUserProfile.getPrivacyUrl();
    }

    public void InitSP(Activity act) {
        MirotroUserTools.InitSharedPreferences(act, FlutterManager.getInstance().getSdkEngineName());
    }

    /**
     * True only when the stored flag is exactly "1", as written by SetAgreement. Needs InitSP to
     * have run first.
     */
    public boolean HasAgreement() {
        return MirotroUserTools.SPGetString("keyXinyueisAgreement").equals("1");
    }

    public void SetAgreement() {
        MirotroUserTools.SPSetString("keyXinyueisAgreement", "1");
    }

    /**
     * Push is set up only once, guarded by pushInit. If PushManager.init throws, the flag stays
     * false and the next onCreate tries again.
     */
    public void onCreate(Activity context) {
        Log.d(TAG, "onCreate:");
        if (!pushInit) {
            try {
                Log.d(TAG, "onCreate: push init2");
                PushManager.getInstance().init(context, tokenListener);
                pushInit = true;
            } catch (Exception e) {
                Log.e(TAG, "push error :" + e.toString());
            }
        }
        if (mLoginChannelMap == null) return;
        for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
            loginProxy.onCreate(context);
        }

    }

    /**
     * The current activity becomes MirotroLogic's context at each start, so later SDK dialogs and
     * intents use the activity that is in front.
     */
    public void onStart(Activity context) {
        Log.d(TAG, "onStart: ");
        FloatingBall.getInstance().ActivityOnCreate(context);
        MirotroLogic.getInstance().setContext(context);
        if (mLoginChannelMap == null) return;
        for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
            loginProxy.onStart(context);
        }
    }

    public void onRestart(Activity context) {
        Log.d(TAG, "onRestart: ");
        if (mLoginChannelMap == null) return;
        for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
            loginProxy.onRestart(context);
        }
    }

    public void onPause(Activity context) {
        Log.d(TAG, "onPause: ");
        if (mLoginChannelMap == null) return;
        for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
            loginProxy.onPause(context);
        }
    }

    public void onResume(Activity context) {
        Log.d(TAG, "onResume: ");
        if (mLoginChannelMap == null) return;
        for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
            loginProxy.onResume(context);
        }
    }

    public void onStop(Activity context) {
        Log.d(TAG, "onStop: ");
        if (mLoginChannelMap == null) return;
        for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
            loginProxy.onStop(context);
        }
    }

    public void onDestroy(Activity context) {
        Log.d(TAG, "onDestroy: ");
        // The floating ball is detached from the activity before the proxies are told.
        FloatingBall.getInstance().ActivityOnDestroy(context);
        if (mLoginChannelMap == null) return;
        for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
            loginProxy.onDestroy(context);
        }
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: ");
        if (mLoginChannelMap == null) return;
        for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
            loginProxy.onNewIntent(intent);
        }
    }

    /**
     * Every proxy receives every result, and each decides for itself whether the request code is
     * its own.
     */
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: ");
        if (mLoginChannelMap == null) return;
        for (MirotroLoginProxy loginProxy : mLoginChannelMap.values()) {
            loginProxy.onActivityResult(context, requestCode, resultCode, data);
        }
    }

    /**
     * Guards the push setup in onCreate so that it happens at most once.
     */
    private boolean pushInit = false;


    /**
     * 获取当前登录渠道
     *
     * @return 渠道
     */
    public String GetCurrentLoginChannel() {
        // The cached value is used only when it is longer than 3 characters. Otherwise the
        // preference is read, and "LOGIN_GOOGLE" is the result when nothing was stored.
        if (!mCurrentLoginChannel.isEmpty() && mCurrentLoginChannel.length() > 3) {
            return mCurrentLoginChannel;
        }
        try {
            mCurrentLoginChannel = MirotroUserTools.SPGetString("current_login_channel");
        } catch (Exception e) {

        }
        if (mCurrentLoginChannel.isEmpty()) {
            mCurrentLoginChannel = "LOGIN_GOOGLE";
        }
        return mCurrentLoginChannel;
    }

    /**
     * Returns the build version string, which the update dialogs show.
     */
    public String GetVersion() {
        return GetBuildVersion();
    }

    public String GetBuildVersion() {
        return "3.8.0";
    }


    /**
     * 显示更新弹窗
     * @param activity Activity 上下文
     * @param newVersion 版本号
     * @param newResourceVersion 资源版本号
     * @param updateLog 弹窗内容
     * @param listener 更新回调监听器
     */
    public void showUpdateDialog(Activity activity, String newVersion, String newResourceVersion, String updateLog, UpdateDialog.OnUpdateListener listener) {
        // Nothing is shown for a missing or finishing activity, and the listener gets onCancel.
        if (activity == null || activity.isFinishing()) {
            listener.onCancel();
            return;
        }

        // The fragment form is used only when the flag is set and the host is a FragmentActivity.
        // All other hosts get a plain dialog.
        if (useFragmentForUpdateDialog && activity instanceof androidx.fragment.app.FragmentActivity) {
            androidx.fragment.app.FragmentActivity fragmentActivity = (androidx.fragment.app.FragmentActivity) activity;
            UpdateDialogFragment dialogFragment = UpdateDialogFragment.newInstance(newVersion, newResourceVersion, updateLog, listener);
            dialogFragment.show(fragmentActivity.getSupportFragmentManager(), "mirotro_update_dialog");
        } else {
            // 使用 Dialog 方式
            UpdateDialog dialog = new UpdateDialog(activity, newVersion, newResourceVersion, updateLog, listener);
            dialog.show();
        }
    }

    /**
     * 显示下载进度弹窗（使用默认参数）
     * @param activity Activity 上下文
     */
    public void showDownloadDialog(Activity activity) {
        // Shows the dialog with fixed literal arguments, progress 66 and an empty listener.
        showDownloadDialog(activity, "statusText", "downloadSize", "speedText", "version", "release", 66, new DownloadDialog.OnProgressListener() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 显示下载进度弹窗
     * @param activity Activity 上下文
     * @param statusText 状态文本
     * @param downloadSize 下载大小
     * @param speedText 下载速度文本
     * @param version 版本号
     * @param release 资源版本号
     * @param progress 进度值
     * @param listener 下载进度监听器
     */
    public void showDownloadDialog(Activity activity, String statusText, String downloadSize, String speedText, String version, String release, int progress, DownloadDialog.OnProgressListener listener) {
        // Nothing is shown for a missing or finishing activity, and no listener is called.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (useFragmentForUpdateDialog && activity instanceof androidx.fragment.app.FragmentActivity) {
            androidx.fragment.app.FragmentActivity fragmentActivity = (androidx.fragment.app.FragmentActivity) activity;
            DownloadDialogFragment dialogFragment = DownloadDialogFragment.newInstance(statusText, downloadSize, speedText, version, release, progress, listener);
            dialogFragment.show(fragmentActivity.getSupportFragmentManager(), "mirotro_download_dialog");
        } else {
            DownloadDialog dialog = new DownloadDialog(activity, statusText, downloadSize, speedText, version, release, progress, listener);
            dialog.show();
        }
    }

    /**
     * 设置是否使用 Fragment 方式显示更新弹窗
     * @param useFragment true 使用 Fragment，false 使用 Dialog
     */
    public void setUseFragmentForUpdateDialog(boolean useFragment) {
        this.useFragmentForUpdateDialog = useFragment;
    }

    /**
     * Reads the active network's capabilities. Wi-Fi is checked first, so a network with both
     * transports counts as WIFI. Cellular gives MOBILE, and no active network or any other
     * transport gives NONE.
     */
    public String getNetworkType() {
        Activity activity = getContext();
        if (activity == null) {
            return NETWORK_TYPE_NONE;
        } else {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) {
                return NETWORK_TYPE_NONE;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return NETWORK_TYPE_WIFI;
            } else {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? NETWORK_TYPE_MOBILE : NETWORK_TYPE_NONE;
            }
        }
    }

    /**
     * Compares the free bytes on the partition of the app's files directory with the size. For
     * example, 50 MB free against 60 MB needed gives false.
     */
    public boolean isStorageAvailable(long resourceSize) {
        android.os.StatFs stat = new android.os.StatFs(getContext().getFilesDir().getAbsolutePath());
        return stat.getFreeBytes() >= resourceSize;
    }


}
