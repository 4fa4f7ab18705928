/*
 * Parses a payment profile JSON string into a map from channel key to MirotroPayConfig, each
 * holding that channel's boolean status. The constructor reads only the "PayGoogle" section and
 * stores it under "CHANNEL_GOOGLE". getPayConfigMap hands that map to callers.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroPayProfile {
    protected static final String TAG = "[MirotroUserProfile]";
    private final String originString;
    /**
     * Keyed by channel constants such as "CHANNEL_GOOGLE".
     */
    private Map<String, MirotroPayConfig> mChannelConfigMap;
    public String appId;

    public MirotroPayProfile(String profileString) {
        MirotroLog.logD("支付 初始化 - 读取配置 : " + profileString);
        originString = profileString;
        if (mChannelConfigMap == null){
            mChannelConfigMap = new HashMap<>();
        }
        doPayGoogle(profileString);
    }

    //region 初始化配置相关
    private void doPayGoogle(String profileString){
        MirotroLog.logD("处理 Google 支付渠道配置");
        try{
            // Expects {"data":{"PayGoogle":{"status":true}}}. A missing section, a non-object
            // value or a missing or unreadable status throws JSONException, and the channel is
            // then simply absent from the map.
            JSONObject channelJsonObj = new JSONObject(profileString).getJSONObject("data").getJSONObject("PayGoogle");
            if(channelJsonObj != null){
                MirotroPayConfig googleConfig = new MirotroPayConfig();
                googleConfig.status = channelJsonObj.getBoolean("status");
                mChannelConfigMap.put("CHANNEL_GOOGLE", googleConfig);
            }
        }catch (JSONException e){
            MirotroLog.logD("Google 支付渠道未配置或错误。");
        }
    }

    private void doPayHuawei(String profileString){
        MirotroLog.logD("处理 Huawei 支付渠道配置");
        try{
            JSONObject channelJsonObj = new JSONObject(profileString).getJSONObject("data").getJSONObject("PayHuawei");
            if(channelJsonObj != null){
                MirotroPayConfig huaweiConfig = new MirotroPayConfig();
                huaweiConfig.status = channelJsonObj.getBoolean("status");
                mChannelConfigMap.put("CHANNEL_HUAWEI", huaweiConfig);
            }
        }catch (JSONException e){
            MirotroLog.logD("Huawei 支付渠道未配置或错误。");
        }
    }
    //endregion

    //region get和set
    /** 支付渠道配置 */
    public Map<String, MirotroPayConfig> getPayConfigMap() {
        if (mChannelConfigMap == null) {
            mChannelConfigMap = new HashMap<>();
        }
        // Returns the live map rather than a copy, so changes made by the caller affect this
        // profile.
        return mChannelConfigMap;
    }
    //endregion
}
