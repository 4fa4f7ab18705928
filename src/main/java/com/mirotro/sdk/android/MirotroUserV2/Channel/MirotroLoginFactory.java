/*
 * Wraps one login channel whose implementation class is found by reflection, built from a package
 * segment chosen by the channel name plus a fixed class name. Init must run first: it stores the
 * listener, activity and config, builds the callback object the channel reports through, creates
 * the channel instance and calls its Init. Results arrive asynchronously through that callback,
 * which updates status and relays each result to the listener tagged with the channel name. Login,
 * RefreshToken and Logout run only once status has reached 0, while lifecycle and intent events
 * are forwarded whenever an instance exists. Reflection failures become listener calls with code 1
 * instead of thrown exceptions.
 */
package com.mirotro.sdk.android.MirotroUserV2.Channel;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserTools;
import com.mirotro.sdk.login.base.MirotroLoginChannelCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Drives one login channel through reflection. The channel class is resolved from mChannelName and
 * mClassname (see getChannelClassName) and created once in Init. Every later call is forwarded to
 * that instance by method name and exact parameter types. Channel results come back
 * asynchronously through mChannelCallback.
 */
public class MirotroLoginFactory implements MirotroLoginProxy {
    /**
     * Log tag shared by the callback logging and the class-name logging below.
     */
    private final static String TAG = "[mirotroLogin]";

    /**
     * Set by Init and used in every error path, so any listener call before Init would fail; the
     * lifecycle forwards avoid this because mChannelInstance is only non-null after Init has
     * stored the listener.
     */
    private MirotroLoginListener mListener;
    /**
     * Null until Init's newInstance succeeds; a non-null value alone lets lifecycle events
     * through, while login, refresh and logout also require status 0.
     */
    private Object mChannelInstance;
    /**
     * Serialized with toJsonString and handed to the channel's Init as its third argument.
     */
    private MirotroLoginConfig mConfig;
    /**
     * Activity from Init, used by Login when the caller passes a null activity.
     */
    private Activity mContext;
    /**
     * Created fresh on each Init and passed to the channel, which calls it back with init, login,
     * logout and user-info results.
     */
    private MirotroLoginChannelCallback mChannelCallback;

    /**
     * mLogName only labels error messages; mChannelName is both the name reported to the listener
     * and the key that picks the package segment; mClassname is the last segment of the loaded
     * class name.
     */
    private final String mLogName;
    private final String mClassname;
    private final String mChannelName;

    /**
     * -1 before Init, 1 while Init is in progress, 0 after the channel reports a successful init,
     * 2 after any init failure.
     */
    private int status = -1;

    /**
     * Only stores the names; no class lookup or loading happens until Init.
     */
    public MirotroLoginFactory(String classname, String channel, String logname) {
        mClassname = classname;
        mChannelName = channel;
        mLogName = logname;
    }

    @Override
    public void Init(Activity context, MirotroLoginConfig config, MirotroLoginListener listener) {
        // Must be called before any other operation, since the listener and channel instance it
        // sets up are used by every other method.
        internalInit(context, config, listener);
    }

    @Override
    public void Login(Activity context) {
        // A null activity is accepted here and replaced with the Init activity further down.
        internalLogin(context);
    }

    @Override
    public void GetUserInfo() {
    }

    @Override
    public void RefreshToken(String accessToken) {
        internalRefreshToken(accessToken);
    }

    @Override
    public void Logout() {
        internalLogout();
    }

    @Override
    public String getName() {
        // This name is the first argument of every listener call, letting one listener tell
        // several channels apart.
        return mChannelName;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void onCreate(Activity activity) {
        // Forwards to the channel's own onCreate(Activity), and the lifecycle forwards below
        // follow the same pattern. getDeclaredMethod finds only methods declared on the channel
        // class itself, not inherited ones. Nothing is forwarded before Init has created the
        // channel instance, and a channel need not declare these methods.
        if (mChannelInstance == null) return;
        try {
            Class clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onCreate", Activity.class);
            method.invoke(mChannelInstance, activity);
        } catch (ClassNotFoundException e) {
            // Lifecycle failures other than a missing method are reported through
            // refreshTokenCallback with code 1 and a plain message string rather than JSON.
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onStart(Activity activity) {
        if (mChannelInstance == null) return;
        try {
            Class clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onStart", Activity.class);
            method.invoke(mChannelInstance, activity);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onRestart(Activity activity) {
        if (mChannelInstance == null) return;
        try {
            Class clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onRestart", Activity.class);
            method.invoke(mChannelInstance, activity);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onPause(Activity activity) {
        if (mChannelInstance == null) return;
        try {
            Class clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onPause", Activity.class);
            method.invoke(mChannelInstance, activity);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onResume(Activity activity) {
        if (mChannelInstance == null) return;
        try {
            Class clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onResume", Activity.class);
            method.invoke(mChannelInstance, activity);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (mChannelInstance == null) return;
        try {
            Class clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onStop", Activity.class);
            method.invoke(mChannelInstance, activity);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        if (mChannelInstance == null) return;
        try {
            Class clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onDestroy", Activity.class);
            method.invoke(mChannelInstance, activity);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (mChannelInstance == null) return;
        try {
            Class clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("onNewIntent", Intent.class);
            method.invoke(mChannelInstance, intent);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mChannelInstance == null) return;
        try {
            Class clz = Class.forName(getChannelClassName());
            // Parameter types must match the declared signature exactly, so the channel must
            // declare primitive int parameters; invoke unboxes the two int arguments.
            Method method = clz.getDeclaredMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
            method.invoke(mChannelInstance, activity, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public String getResultString() {
        return null;
    }

    private void internalInit(Activity context, MirotroLoginConfig config, MirotroLoginListener listener) {
        mListener = listener;
        mConfig = config;
        mContext = context;
        // Every callback method logs its three values; the code-bearing ones forward code and
        // resultJson, but not message, to the listener.
        mChannelCallback = new MirotroLoginChannelCallback() {
            @Override
            public void InitCallback(int code, String message, String resultJson) {
                Log.d(TAG, "InitCallback: code = " + code);
                Log.d(TAG, "InitCallback: message = " + message);
                Log.d(TAG, "InitCallback: json = " + resultJson);
                // Only code 0 marks the channel ready; for example code 0 sets status 0 while code
                // 3 sets status 2 and later Login calls are refused.
                if (code == 0) {
                    status = 0;
                } else {
                    status = 2;
                }
                // The listener gets this after status is updated, so a Login issued from inside
                // the listener already sees the new status.
                mListener.initCallback(getName(), code, resultJson);
            }

            @Override
            public void LoginCallback(int code, String message, String resultJson) {
                Log.d(TAG, "LoginCallback: code = " + code);
                Log.d(TAG, "LoginCallback: message = " + message);
                Log.d(TAG, "LoginCallback: json = " + resultJson);
                mListener.loginCallback(getName(), code, resultJson);
            }

            @Override
            public void LogoutCallback(int code, String message, String resultJson) {
                Log.d(TAG, "LogoutCallback: code = " + code);
                Log.d(TAG, "LogoutCallback: message = " + message);
                Log.d(TAG, "LogoutCallback: json = " + resultJson);
                mListener.logoutCallback(getName(), code, resultJson);
            }

            @Override
            public void GetUserInfoCallback(int code, String message, String resultJson) {
                Log.d(TAG, "GetUserInfoCallback: code = " + code);
                Log.d(TAG, "GetUserInfoCallback: message = " + message);
                Log.d(TAG, "GetUserInfoCallback: json = " + resultJson);
                mListener.getUserInfoCallback(getName(), code, resultJson);
            }

            // Logs only: no status change and no listener call.
            @Override
            public void UnknownError(int code, String message, String resultJson) {
                Log.d(TAG, "UnknownError: code = " + code);
                Log.d(TAG, "UnknownError: message = " + message);
                Log.d(TAG, "UnknownError: json = " + resultJson);
            }
        };
        // Set before the channel's Init is invoked, so a channel that calls InitCallback
        // synchronously inside Init leaves status at 0 or 2 instead of having it reset to 1
        // afterwards.
        status = 1;
        try {
            Class<?> clz = Class.forName(getChannelClassName());
            // The method is looked up before the instance is created, so a channel without a
            // matching Init leaves mChannelInstance null and nothing is forwarded later.
            Method method = clz.getDeclaredMethod("Init", Activity.class, MirotroLoginChannelCallback.class, String.class);
            // newInstance needs an accessible no-argument constructor; failing that,
            // InstantiationException or IllegalAccessException lands in the catches below with
            // status 2.
            mChannelInstance = clz.newInstance();
            method.invoke(mChannelInstance, context, mChannelCallback, mConfig.toJsonString());

        } catch (ClassNotFoundException e) {
            status = 2;
            mListener.initCallback(getName(), 1, "心悦 login init " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            status = 2;
            mListener.initCallback(getName(), 1, "心悦 login init " + mLogName + " 登录方法发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            // If the channel's Init throws, mChannelInstance is already set, so lifecycle events
            // still reach it even though status 2 blocks Login, RefreshToken and Logout.
            status = 2;
            mListener.initCallback(getName(), 1, "心悦 login init " + mLogName + " 未知错误！" + e.toString());
        } catch (InstantiationException e) {
            status = 2;
            mListener.initCallback(getName(), 1, "心悦 login init " + mLogName + " 构建实例错误！");
        }
    }

    private void internalLogin(Activity activity) {
        // Refused before Init succeeds with code -1 and a JSON payload from messageToJson, whereas
        // the reflection failures below send code 1 with a plain message string.
        if (status != 0 || mChannelInstance == null) {
            mListener.loginCallback(getName(), -1, MirotroUserTools.messageToJson(-1, "心悦 login " + mLogName + " 尚未初始化！", ""));
            return;
        }
        try {
            Class clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("Login", Activity.class);
            // Falls back to the activity given to Init; both may be null if Init received none.
            if (activity == null) {
                activity = mContext;
            }
            method.invoke(mChannelInstance, activity);
            // The login result itself arrives later through mChannelCallback.LoginCallback, not
            // from this call.
            return;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            mListener.loginCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.loginCallback(getName(), 1, "心悦 login " + mLogName + " 登录方法发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.loginCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    private void internalRefreshToken(String accessToken) {
        // Same readiness gate as Login, answering through refreshTokenCallback.
        if (status != 0 || mChannelInstance == null) {
            mListener.refreshTokenCallback(getName(), -1, MirotroUserTools.messageToJson(-1, "心悦 login " + mLogName + " 尚未初始化！", ""));
            return;
        }
        try {
            Class clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("RefreshToken", String.class);
            // The token is passed through unchanged; the new token comes back only through
            // whatever the channel does with it, since the callback object has no refresh method.
            method.invoke(mChannelInstance, accessToken);
        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 刷新 Token 发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    private void internalLogout() {
        // Same readiness gate, answering through logoutCallback.
        if (status != 0 || mChannelInstance == null) {
            mListener.logoutCallback(getName(), -1, MirotroUserTools.messageToJson(-1, "心悦 login " + mLogName + " 尚未初始化！", ""));
            return;
        }
        try {
            Class clz = Class.forName(getChannelClassName());
            // Looked up with no parameter types, so the channel's Logout must take no arguments.
            Method method = clz.getDeclaredMethod("Logout");
            method.invoke(mChannelInstance);
        } catch (ClassNotFoundException e) {
            mListener.logoutCallback(getName(), 1, "心悦 logout " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.logoutCallback(getName(), 1, "心悦 logout " + mLogName + " 退出登录发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.logoutCallback(getName(), 1, "心悦 logout " + mLogName + " 未知错误！");
        }
    }

    private void internalGetUserInfo() {
        if (status != 0 || mChannelInstance == null) {
            mListener.getUserInfoCallback(getName(), -1, MirotroUserTools.messageToJson(-1, "心悦 login " + mLogName + " 尚未初始化！", ""));
            return;
        }
        try {
            Class clz = Class.forName(getChannelClassName());
            Method method = clz.getDeclaredMethod("GetUserInfo");
            method.invoke(mChannelInstance);
        } catch (ClassNotFoundException e) {
            mListener.getUserInfoCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            mListener.getUserInfoCallback(getName(), 1, "心悦 login " + mLogName + " 获取用户信息生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.getUserInfoCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    private String getSDKName() {
        // Each known channel name maps to a package segment ending in a dot, so it can be joined
        // directly before mClassname.
        switch(mChannelName) {
            case "LOGIN_GOOGLE":
                // Reads the global channel setting on every call, so the same LOGIN_GOOGLE channel
                // resolves to one of two packages depending on that configuration.
                if (MirotroLogic.getInstance().MirotroConfig.channel.equals("huawei") ) {
                    return "authapp.";
                }
                return "google.";
            case "LOGIN_HUAWEI_GAME":
                return "huawei.";
            case "LOGIN_FACEBOOK":
                return "facebook.";
            case "LOGIN_APPLE":
                return "apple.";
            case "LOGIN_ALI_PHONE":
                return "aliphone.";
            default:
                break;
        }
        // Unknown names give an empty segment; for example channel LOGIN_OTHER with class name Foo
        // resolves to com.mirotro.sdk.login.Foo.
        return "";
    }

    // Channel implementations are loaded by reflection from com.mirotro.sdk.login.<sdk>.<classname>
    private String getChannelClassName() {
        // Runs on every forwarded call, since each one resolves the class again with
        // Class.forName, so this line is logged once per call.
        Log.d(TAG, "getPackageName: " + ("com.mirotro.sdk.login." + getSDKName() + mClassname));
        return "com.mirotro.sdk.login." + getSDKName() + mClassname;
    }
}
