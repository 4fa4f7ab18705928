/*
 * A process-wide singleton facade for an Android game SDK. It holds the current Activity,
 * Application, SDKParams and metadata, and forwards public calls to manager singletons (user, pay,
 * share, analytics, OAID, channel mapping) and to three internal helpers built around a shared
 * callback dispatcher. It implements SdkHost, and the auth, pay and lifecycle helpers are built
 * with `this`, so they can read its state back through those getters. Incoming results arrive
 * through the on*Result methods and go either straight to the dispatcher or to the auth and pay
 * coordinators first. Lifecycle calls go to SdkLifecycleHandler. setSdkParams must come before
 * init.
 */
package com.zenvodor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import com.zenvodor.sdk.callback.IActivityListener;
import com.zenvodor.sdk.callback.IZenvodorSDKListener;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.callback.RBase;
import com.zenvodor.sdk.callback.RInit;
import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.internal.DeviceIdStore;
import com.zenvodor.sdk.internal.DevlogReporter;
import com.zenvodor.sdk.internal.SdkAuthCoordinator;
import com.zenvodor.sdk.internal.SdkCallbackDispatcher;
import com.zenvodor.sdk.internal.SdkHost;
import com.zenvodor.sdk.internal.SdkLifecycleHandler;
import com.zenvodor.sdk.internal.SdkPayCoordinator;
import com.zenvodor.sdk.manager.AnalyticsManager;
import com.zenvodor.sdk.manager.ChannelMapping;
import com.zenvodor.sdk.manager.OaidManager;
import com.zenvodor.sdk.manager.PayManager;
import com.zenvodor.sdk.manager.ShareManager;
import com.zenvodor.sdk.manager.UserManager;
import com.zenvodor.sdk.params.PayParams;
import com.zenvodor.sdk.params.SDKParams;
import com.zenvodor.sdk.params.UserSubmitParams;
import com.zenvodor.sdk.plugin.IPluginShare;
import com.zenvodor.sdk.utils.Logger;

import java.util.Map;

import org.json.JSONObject;

public class ZenvodorSDK implements SdkHost {
    /**
     * volatile makes the double-checked locking in getInstance work: another thread never sees a
     * reference to a half-built instance.
     */
    private static volatile ZenvodorSDK instance;

    private Activity mContext;
    private Application mApplication;
    private SDKParams sdkParams;
    private Bundle metaData;
    /**
     * Bound to the main looper when the field is created, so posts always reach the main thread,
     * whichever thread first called getInstance.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Field initializers run in this order, so the dispatcher exists before the coordinators that
     * take it, and authCoordinator exists before payCoordinator. Each helper gets `this` during
     * construction, while mContext, sdkParams and the other host fields are still null.
     */
    private final SdkCallbackDispatcher callbackDispatcher = new SdkCallbackDispatcher();
    private final SdkLifecycleHandler lifecycleHandler = new SdkLifecycleHandler(this);
    private final SdkAuthCoordinator authCoordinator = new SdkAuthCoordinator(this, callbackDispatcher);
    private final SdkPayCoordinator payCoordinator = new SdkPayCoordinator(this, callbackDispatcher, authCoordinator);

    private ZenvodorSDK() {
        // Auth needs a link back to pay, but pay is built after auth, so the link can only be set
        // here, once both exist.
        authCoordinator.bindPayCoordinator(payCoordinator);
        // Starts the periodic verify-queue check on the main handler. It runs once per process,
        // because the constructor runs only once for the singleton.
        payCoordinator.startPeriodicVerifyQueueCheck(mainThreadHandler);
    }

    /**
     * The lock is taken only while the instance is null. The second null check inside stops two
     * racing threads from each building an SDK, which would start two periodic checks.
     */
    public static ZenvodorSDK getInstance() {
        if (instance == null) {
            synchronized (ZenvodorSDK.class) {
                if (instance == null) {
                    instance = new ZenvodorSDK();
                }
            }
        }
        return instance;
    }

    @Override
    public Activity getContext() {
        return mContext;
    }

    @Override
    public Application getApplication() {
        return mApplication;
    }

    @Override
    public void setApplication(Application application) {
        this.mApplication = application;
    }

    @Override
    public SDKParams getSdkParams() {
        return sdkParams;
    }

    @Override
    public void setSdkParams(SDKParams params) {
        this.sdkParams = params;
    }

    @Override
    public Bundle getMetaData() {
        return metaData;
    }

    @Override
    public void setMetaData(Bundle metaData) {
        this.metaData = metaData;
    }

    @Override
    public String getChannelName() {
        // An empty string from ChannelMapping means there is no mapped value, so the UserManager
        // channel name is used instead. The same fallback applies in getChannelCode,
        // getDistChannel and getLoginChannel.
        String ch = ChannelMapping.getInstance().getChannelName();
        if (!ch.isEmpty()) return ch;
        return UserManager.getInstance().getChannelName();
    }

    public String getChannelCode() {
        String ch = ChannelMapping.getInstance().getChannelCode();
        if (!ch.isEmpty()) return ch;
        // With no mapped code, this returns the UserManager channel name, not a separate code.
        return UserManager.getInstance().getChannelName();
    }

    public String getLebianName() {
        return ChannelMapping.getInstance().getLebianName();
    }

    @Override
    public String getDistChannel() {
        String ch = ChannelMapping.getInstance().getDistChannel();
        if (!ch.isEmpty()) return ch;
        return UserManager.getInstance().getChannelName();
    }

    public String getLoginChannel() {
        String ch = ChannelMapping.getInstance().getLoginChannel();
        if (!ch.isEmpty()) return ch;
        String name = UserManager.getInstance().getChannelName();
        // Only the fallback path renames a channel. If the mapping is empty and UserManager
        // reports "huawei", the result is "huaweiGame". Any other name is returned unchanged.
        return "huawei".equals(name) ? "huaweiGame" : name;
    }

    public boolean isAmountOnly() {
        return ChannelMapping.getInstance().isAmountOnly();
    }

    @Override
    public String getPluginChannelName() {
        // Skips ChannelMapping and always reports the UserManager channel name.
        return UserManager.getInstance().getChannelName();
    }

    /**
     * Runs the task directly when already on the main thread; otherwise posts it to
     * the main handler, falling back to Activity.runOnUiThread if posting fails.
     */
    @Override
    public void runOnMainThread(Runnable runnable) {
        // On the main thread the task runs at once. An exception it throws is logged and
        // swallowed, so the caller is not interrupted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                runnable.run();
            } catch (Exception e) {
                Logger.e("Failed to execute runnable on main thread", e);
            }
        } else {
            try {
                // Exceptions thrown by the runnable itself are not caught on this path. A false
                // return from post is not checked either. Only an exception thrown by post leads
                // to the Activity fallback.
                mainThreadHandler.post(runnable);
            } catch (Exception e) {
                Logger.e("Failed to post runnable to main handler", e);
                postToActivity(runnable);
            }
        }
    }

    private void postToActivity(Runnable runnable) {
        // This needs the Activity set by init and still alive. Before init, or once it is
        // finishing, the task is dropped and only a warning is logged.
        if (mContext != null && !mContext.isFinishing()) {
            try {
                mContext.runOnUiThread(runnable);
            } catch (Exception e) {
                Logger.e("Failed to run task on UI thread", e);
            }
        } else {
            Logger.w("Unable to run task on main thread: no valid context available");
        }
    }

    public String getProjectId() {
        // Returns "" when params are unset or have no such key. getAppId does the same.
        return getParam("projectId");
    }

    public String getAppId() {
        return getParam("appId");
    }

    public String getAppKey() {
        if (sdkParams != null && sdkParams.contains("appKey")) {
            return sdkParams.getString("appKey");
        }
        return "";
    }

    public String getSDKVersion() {
        if (sdkParams != null && sdkParams.contains("version")) {
            return sdkParams.getString("version");
        }
        return "";
    }

    public int getEnv() {
        // Without params or an appEnv entry, the SDK treats itself as running in the PROD
        // environment.
        if (sdkParams != null && sdkParams.contains("appEnv")) {
            return sdkParams.getInt("appEnv");
        }
        return ZenvodorLogic.Env.PROD;
    }

    public void setSDKListener(IZenvodorSDKListener listener) {
        callbackDispatcher.addSdkListener(listener);
    }

    public void setActivityListener(IActivityListener listener) {
        lifecycleHandler.addActivityListener(listener);
    }

    /**
     * Call setSdkParams before this. Otherwise DevlogReporter gets null params and ZenvodorLogic
     * gets empty appId and appKey.
     */
    public void init(Activity context) {
        // Stored first, so that anything reached during init through getContext sees this
        // Activity.
        this.mContext = context;
        // Loaded before any channel getter runs below, so the noteChannel values reflect the
        // mapping rather than only the fallback.
        ChannelMapping.getInstance().load(context);
        DevlogReporter.start(context, sdkParams);

        // appId and appKey come from sdkParams. With params unset, both are "".
        ZenvodorLogic.getInstance().init(context, getAppId(), getAppKey());
        UserManager.getInstance().init();

        // Runs after ChannelMapping.load and UserManager.init, the two sources the channel getters
        // read.
        DevlogReporter.noteChannel(getDistChannel(), getChannelName(), getChannelCode());

        PayManager.getInstance().init();
        AnalyticsManager.getInstance().init();
        OaidManager.init();
        ShareManager.getInstance().init();

        // Armed last, once every manager above has been initialised.
        DevlogReporter.armCrashHandler();
    }

    /**
     * Reads stored values only; no ID lookup is started from here.
     */
    public String getOAID() { return DeviceIdStore.oaid(); }

    public String getVAID() { return DeviceIdStore.vaid(); }

    public String getAAID() { return DeviceIdStore.aaid(); }

    public void login() {
        UserManager.getInstance().login();
    }

    public void responseGuestLogin(String json) {
        UserManager.getInstance().responseGuestLogin(json);
    }

    public void logout() {
        UserManager.getInstance().logout();
    }

    public void exit() {
        UserManager.getInstance().exit();
    }

    public void getUserInfo() {
        UserManager.getInstance().getUserInfo();
    }

    public void submitData(UserSubmitParams data) {
        UserManager.getInstance().submitUserInfo(data);
    }

    public void pay(PayParams params) {
        // Payment goes through the pay coordinator, which is also given the auth coordinator,
        // rather than straight to PayManager.
        payCoordinator.startPay(params);
    }

    public void checkForUpdates() {
        UserManager.getInstance().checkForUpdates();
    }

    public void showUserCenter() {
        UserManager.getInstance().showUserCenter();
    }

    public void realNameRegister() {
        UserManager.getInstance().realNameRegister();
    }

    public void queryAntiAddiction() {
        UserManager.getInstance().queryAntiAddiction();
    }

    public void setChannelToken(String token) {
        UserManager.getInstance().setChannelToken(token);
    }

    // ─── Share ──────────────────────────────────────────────────────────

    public void shareText(String platformId, String content) {
        // Argument order differs between the layers. The public methods take platformId first,
        // while ShareManager takes it last and puts the content or path first. Keep this mapping
        // in mind when changing a signature.
        ShareManager.getInstance().shareText(content, platformId);
    }

    public void shareImage(String platformId, String title, String localPath) {
        ShareManager.getInstance().shareImage(localPath, title, platformId);
    }

    public void shareLink(String platformId, String title, String content, String url) {
        ShareManager.getInstance().shareLink(url, title, content, platformId);
    }

    public void shareMedia(String platformId, String title, String content,
                           String url, String thumbPath) {
        ShareManager.getInstance().shareMedia(thumbPath, title, content, url, platformId);
    }

    public void setShareListener(String platformId, IPluginShare.ShareListener listener) {
        ShareManager.getInstance().setShareListener(platformId, listener);
    }

    public String[] getSharePluginNames() {
        return ShareManager.getInstance().getPluginNames();
    }

    // ─── Analytics ──────────────────────────────────────────────────────

    public void trackEvent(String eventName, Map<String, Object> params) {
        // The three overloads accept the same event as a Map, a String or a JSONObject. Each is
        // passed unchanged to the matching AnalyticsManager overload.
        AnalyticsManager.getInstance().trackEvent(eventName, params);
    }

    public void trackEvent(String eventName, String params) {
        AnalyticsManager.getInstance().trackEvent(eventName, params);
    }

    public void trackEvent(String eventName, JSONObject params) {
        AnalyticsManager.getInstance().trackEvent(eventName, params);
    }

    public void setUserProperties(Map<String, Object> props) {
        AnalyticsManager.getInstance().setUserProperties(props);
    }

    public void setUserId(String userId) {
        AnalyticsManager.getInstance().setUserId(userId);
    }

    public void startTimedEvent(String eventName) {
        AnalyticsManager.getInstance().startTimedEvent(eventName);
    }

    public void endTimedEvent(String eventName, Map<String, Object> params) {
        AnalyticsManager.getInstance().endTimedEvent(eventName, params);
    }

    public void onPageStart(String pageName) {
        AnalyticsManager.getInstance().onPageStart(pageName);
    }

    public void onPageEnd(String pageName) {
        AnalyticsManager.getInstance().onPageEnd(pageName);
    }

    public void trackError(Throwable error, Map<String, Object> extra) {
        AnalyticsManager.getInstance().trackError(error, extra);
    }

    public void flush() {
        AnalyticsManager.getInstance().flush();
    }

    // ─── Callback dispatch ──────────────────────────────────────────────

    public void onError(RBase result) {
        // Most results go straight to the dispatcher's listeners. Login, auth and pay results go
        // to their coordinators first.
        callbackDispatcher.dispatchError(result);
    }

    public void onInitResult(RInit result) {
        callbackDispatcher.dispatchInitResult(result);
    }

    public void onLoginResult(RAuth result) {
        // A channel login result goes to the auth coordinator, not straight to the listeners.
        authCoordinator.handleChannelLogin(result);
    }

    public void onAuthResult(RAuth result) {
        // Auth completion also goes through the coordinator, which owns the auth flow.
        authCoordinator.completeAuthResult(result);
    }

    public void onGetChannelUserInfoResult(RAuth result) {
        callbackDispatcher.dispatchChannelUserInfo(result);
    }

    public void onLogoutResult(RBase result) {
        callbackDispatcher.dispatchLogout(result);
    }

    public void onExitResult(RBase result) {
        callbackDispatcher.dispatchExit(result);
    }

    public void onTimeOutResult(RBase result) {
        callbackDispatcher.dispatchTimeOut(result);
    }

    public void onPayResult(RPay result) {
        // Pay results go through the pay coordinator, which may keep order state, such as the
        // verify queue checked periodically.
        payCoordinator.handlePayResult(result);
    }

    public void onCheckForUpdates(RBase result) {
        callbackDispatcher.dispatchCheckForUpdates(result);
    }

    public void onQueryAntiAddiction(RBase result) {
        callbackDispatcher.dispatchQueryAntiAddiction(result);
    }

    public void onGuestLoginEvent() {
        callbackDispatcher.dispatchGuestLoginEvent();
    }

    // ─── Lifecycle dispatch ──────────────────────────────────────────────

    public void onAppAttachBaseContext(Application app, Context base) {
        lifecycleHandler.onAppAttachBaseContext(app, base);
    }

    public void onAppCreate(Application app) {
        lifecycleHandler.onAppCreate(app);
    }

    public void onAppConfigurationChanged(Application app, Configuration config) {
        // The Application argument is not passed on; only the configuration reaches the handler.
        lifecycleHandler.onAppConfigurationChanged(config);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        lifecycleHandler.onCreate(activity, savedInstanceState);
    }

    public void onStart(Activity activity) {
        lifecycleHandler.onStart(activity);
    }

    public void onResume() {
        // Activity-free callbacks rely on the Activity the lifecycle handler already holds from
        // onCreate or onStart.
        lifecycleHandler.onResume();
    }

    public void onPause() {
        lifecycleHandler.onPause();
    }

    public void onStop() {
        lifecycleHandler.onStop();
    }

    public void onDestroy() {
        lifecycleHandler.onDestroy();
    }

    public void onRestart() {
        lifecycleHandler.onRestart();
    }

    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        lifecycleHandler.onSaveInstanceState(outState, outPersistentState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        lifecycleHandler.onRestoreInstanceState(savedInstanceState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        lifecycleHandler.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        lifecycleHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onNewIntent(Intent intent) {
        lifecycleHandler.onNewIntent(intent);
    }

    public boolean onSystemBack(Activity activity) {
        // A null Activity reports the back press as not handled and never reaches the handler.
        if (activity == null) return false;
        return lifecycleHandler.onSystemBack(activity);
    }

    public void installCoreSystemBack(Activity activity) {
        // A null Activity is ignored, so nothing is installed.
        if (activity == null) return;
        lifecycleHandler.installCoreSystemBack(activity);
    }

    // ─── Auth delegate ───────────────────────────────────────────────────

    public String getAuthUrl() {
        return authCoordinator.getAuthUrl();
    }

    public boolean isAuth() {
        // Reports whether auth is enabled, as the coordinator decides. It does not report whether
        // a user is currently authenticated.
        return authCoordinator.isAuthEnabled();
    }

    /**
     * Shared lookup for string params: it returns "" when sdkParams is null or lacks the key, so
     * callers never get null for a missing entry.
     */
    private String getParam(String key) {
        if (sdkParams != null && sdkParams.contains(key)) {
            return sdkParams.getString(key);
        }
        return "";
    }
}
