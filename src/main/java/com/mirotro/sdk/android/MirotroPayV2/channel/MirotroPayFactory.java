/*
 * Adapts one payment channel to the MirotroPayProxy interface by loading the channel's class by
 * name through reflection. Init creates the channel instance and calls its Init with the config's
 * string form and a shared callback. That callback sets status and forwards each result to the
 * listener, tagged with this channel's name. GetProductList, Buy and Consume look the class up
 * again and invoke the matching method on the stored instance, but only once status is 0. Init
 * must run first, because every later call uses the listener and instance it stores.
 */
package com.mirotro.sdk.android.MirotroPayV2.channel;

import android.app.Activity;
import android.util.Log;

import com.mirotro.sdk.pay.base.MirotroPayChannelCallback;
import com.mirotro.sdk.pay.base.MirotroPayChannelProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MirotroPayFactory implements MirotroPayProxy {

    private static final String TAG = "[MirotroPay]";

    private final String mChannelName;
    /**
     * Simple class name, appended after the package and the channel's SDK segment to form the full
     * class name.
     */
    private final String mClassname;
    /**
     * Used only inside the error messages sent to the listener.
     */
    private final String mLogName;

    private Activity mContext;
    private MirotroPayConfig mConfig;
    /**
     * Created once in Init and reused by every later reflective call, so the channel keeps its own
     * state between calls.
     */
    private Object mChannelInstance;
    private MirotroPayListener mListener;

    public MirotroPayFactory(String classname, String name, String logName) {
        mClassname = classname;
        mChannelName = name;
        mLogName = logName;
    }

    @Override
    public void Init(Activity context, MirotroPayConfig config, MirotroPayListener listener) {
        internalInit(context, config, listener);
    }

    @Override
    public void GetProductList(final String productIds) {
        internalGetProductList(productIds);
    }

    @Override
    public void Buy(Activity context, String productId){
        internalBuy(context, productId);
    }

    @Override
    public void Consume(String token) {
        internalConsume(token);
    }

    @Override
    public String getName() {
        return mChannelName;
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * -1 until the channel answers Init, 0 after a successful init, 2 after any init failure;
     * every operation other than Init requires 0.
     */
    private int status = -1;
    /**
     * Channel results arrive here and are passed to the listener with this channel's name; the
     * message argument is dropped and only code and data are forwarded.
     */
    private MirotroPayChannelCallback mChannelCallback = new MirotroPayChannelCallback() {
        @Override
        public void InitCallback(int code, String message, String data) {
            // Only code 0 unlocks the other operations; any other code, negative ones included,
            // blocks them.
            if (code == 0) status = 0;
            else status = 2; // 充值出现错误
            mListener.initCallback(getName(), code, data);
        }

        @Override
        public void GetProductListCallback(int code, String message, String data) {
            mListener.getProductListCallback(getName(), code, data);
        }

        @Override
        public void BuyCallback(int code, String message, String data) {
            mListener.buyCallback(getName(), code, data);
        }

        @Override
        public void ConsumeCallback(int code, String message, String data) {
            mListener.consumeCallback(getName(), code, data);
        }
    };

    private void internalInit(Activity context, MirotroPayConfig config, MirotroPayListener listener) {
        Log.d(TAG, getName() + " - Init:");
        mContext = context;
        mConfig = config;
        mListener = listener;
        try {
            // Throws ClassNotFoundException when the channel's library is not on the classpath,
            // which the first catch reports.
            Class<?> cls = Class.forName(getChannelClassName());
            // getDeclaredMethod sees only methods declared on that class itself, with exactly
            // these parameter types, not inherited ones.
            Method initMethod = cls.getDeclaredMethod("Init", Activity.class, String.class, MirotroPayChannelCallback.class);
            // Requires an accessible no-argument constructor; otherwise InstantiationException or
            // IllegalAccessException is reported below.
            mChannelInstance = cls.newInstance();
            // Status is not set here: it stays -1 until the channel calls InitCallback, so
            // operations called before that are refused as uninitialised.
            initMethod.invoke(mChannelInstance, context, config.toString(), mChannelCallback);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "internalInit: ClassNotFoundException");
            status = 2; // 充值出现错误
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e){
            Log.e(TAG, "internalInit: NoSuchMethodException");
            status = 2; // 充值出现错误
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 初始化方法发生错误！");
        } catch (IllegalAccessException e){
            Log.e(TAG, "internalInit: IllegalAccessException");
            status = 2; // 充值出现错误
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 未知错误！");
        } catch (InvocationTargetException e){
            Log.e(TAG, "internalInit: InvocationTargetException");
            Log.e(TAG, "internalInit: message = " + e.getMessage());
            Log.e(TAG, "internalInit: target = " + e.getTargetException());
            // getTargetException is the exception the channel's Init threw, which is the real
            // cause of the failure.
            Log.e(TAG, "internalInit: target message = " + e.getTargetException().getMessage());
            status = 2; // 充值出现错误
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 未知错误！");
        } catch (InstantiationException e) {
            Log.e(TAG, "internalInit: InstantiationException");
            status = 2; // 充值出现错误
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 构建实例错误！");
        }
    }

    private void internalGetProductList(final String productIds) {
        Log.d(TAG, getName() + " - GetProductList:");
        // A status of -1 (still waiting) is refused the same way as 2 (failed).
        if (status != 0) {
            mListener.getProductListCallback(getName(), -1,
                    MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + "渠道尚未初始化","")
            );
            return;
        }
        try {
            // Looks the class and method up by name on each call instead of caching them; a
            // failure here is sent to the listener as JSON built by messageToJson.
            Class<?> cls = Class.forName(getChannelClassName());
            Method getProductListMethod = cls.getDeclaredMethod("GetProductList", String.class);
            getProductListMethod.invoke(mChannelInstance, productIds);
        } catch (ClassNotFoundException e) {
            mListener.getProductListCallback(getName(), -1,
                    MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 未添加！","")
            );
        } catch (NoSuchMethodException e){
            mListener.getProductListCallback(getName(), -1,
                    MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 获取商品列表方法发生错误！","")
            );
        } catch (IllegalAccessException | InvocationTargetException e){
            mListener.getProductListCallback(getName(), -1,
                    MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 未知错误！","")
            );
        }
    }

    private void internalBuy(Activity context, String productId) {
        Log.d(TAG, getName() + " - Buy:");
        if (status != 0) {
            mListener.buyCallback(getName(), -1,
                    MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + "渠道尚未初始化","")
            );
            return;
        }
        // A null Activity falls back to the one stored by Init.
        if (context == null){
            context = mContext;
        }

        // If both Activities are null, the call returns without invoking the channel and without
        // notifying the listener.
        if (context != null) {
            try {
                Class<?> cls = Class.forName(getChannelClassName());
                Method buyMethod = cls.getDeclaredMethod("Buy", Activity.class, String.class);
                Log.d(TAG, "internalBuy: = " + buyMethod.toString());
                buyMethod.invoke(mChannelInstance, context, productId);
            } catch (ClassNotFoundException e) {
                mListener.buyCallback(getName(), -1,
                        MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 未添加！","")
                );
            } catch (NoSuchMethodException e){
                mListener.buyCallback(getName(), -1,
                        MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 够买方法错误！","")
                );
            } catch (IllegalAccessException | InvocationTargetException e){
                // Unlike the other operations, this message appends the exception's localized
                // message, which for InvocationTargetException is usually null.
                mListener.buyCallback(getName(), -1,
                        MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 购买未知错误！" + e.getLocalizedMessage(),"")
                );
            }
        }
    }

    private void internalConsume(String token) {
        Log.d(TAG, getName() + " - Consume:");
        if (status != 0) {
            mListener.consumeCallback(getName(), -1,
                    MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + "渠道尚未初始化","")
            );
            return;
        }
        try {
            Class<?> cls = Class.forName(getChannelClassName());
            // Reflective failures here are reported through consumeCallback, with the same error
            // texts as the product-list path.
            Method consumeMethod = cls.getDeclaredMethod("Consume", String.class);
            consumeMethod.invoke(mChannelInstance, token);
        } catch (ClassNotFoundException e) {
            mListener.consumeCallback(getName(), -1,
                    MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 未添加！","")
            );
        } catch (NoSuchMethodException e){
            mListener.consumeCallback(getName(), -1,
                    MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 获取商品列表方法发生错误！","")
            );
        } catch (IllegalAccessException | InvocationTargetException e){
            mListener.consumeCallback(getName(), -1,
                    MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 未知错误！","")
            );
        }
    }

    private String getSDKName() {
        // A channel name that matches none of these cases falls through to the empty segment
        // below.
        switch (mChannelName) {
            case "CHANNEL_GOOGLE":
                return "google.";
            case "CHANNEL_MIROTRO":
                return "mirotro.";
            case "CHANNEL_HUAWEI":
                return "huawei.";
        }
        // Any other channel name adds no segment, so the class is looked up directly under
        // com.mirotro.sdk.pay.
        return "";
    }

    private String getChannelClassName() {
        // E.g. CHANNEL_GOOGLE with classname Pay gives com.mirotro.sdk.pay.google.Pay.
        return "com.mirotro.sdk.pay." + getSDKName() + mClassname;
    }
}
