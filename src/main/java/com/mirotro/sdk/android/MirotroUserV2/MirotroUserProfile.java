/*
 * Turns a server configuration JSON into display switches, agreement links and a map of login
 * channel settings, all filled once by the constructor. Each parsing step re-reads the whole
 * string, descends into its "data" object and catches its own JSONException, so a missing or
 * malformed section only leaves that part at its default while the other sections still load. The
 * custom agreement URLs must be parsed before the Ali channel, because that step copies them into
 * its config. The bubble check and cacheBubble share one stored title through MirotroUserTools,
 * whose preferences must be initialised before either is called.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.util.Log;

import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroUserProfile {
    protected static final String TAG = "[MirotroUserProfile]";
    private boolean isShowFloatBall = false;
    private boolean isShowBubble = false;

    private String bubbleTitle = "";
    private String bubbleLink = "";
    /**
     * Preferences key holding the last bubble title passed to cacheBubble; isShowBubble hides any
     * bubble whose title equals the stored one.
     */
    static final String bubbleKey = "MIROTRO_BUBBLE_KEY";
    private boolean useCustomProtocol = false;
    private String customProtocolUrl = "";
    private String customPrivacyUrl = "";
    public String appId;
    /**
     * Keyed by the same string that is put into each config's ChannelName; stays null after the
     * no-argument constructor until getLoginConfigMap creates it.
     */
    private Map<String, MirotroLoginConfig> mLoginConfigMap;

    private final String originString;

    /**
     * Leaves both switches false, every URL and bubble field empty and the map null.
     */
    public MirotroUserProfile() {
        this.originString = "";
    }
    /**
     * The parsers run in a fixed order: doCustomProtocol comes first because doLoginAli copies
     * customProtocolUrl and customPrivacyUrl into its config, and moving it later would leave
     * those copies empty.
     */
    public MirotroUserProfile(final String json) {
        originString = json;
        if (mLoginConfigMap == null) {
            mLoginConfigMap = new HashMap<>();
        }

        Log.d(TAG, "MirotroUserProfile: json = " + json);

        // 解析出自定义，隐私协议的url
        doCustomProtocol(json);

        // 处理浮动球开关
        doFloatBall(json);

        // 解析阿里登陆的配置
        doLoginAli(json);

        // 解析谷歌登陆的配置
        doLoginGoogle(json);

        // 处理华为登陆
        doLoginHuawei(json);

        // 处理Facebook登陆
        doLoginFacebook(json);

        // 处理Apple登陆
        doLoginApple(json);

        // 处理公告
        doBubble(json);
    }

    private void doFloatBall(final String json) {
        MirotroLog.logD("处理悬浮球配置");
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject section = data.getJSONObject("FloatBallV3");
            if(section != null) {
                isShowFloatBall = section.getBoolean("status");
            }
        } catch (JSONException jsonException) {
            // A missing "FloatBallV3" section or "status" field lands here, so the ball stays
            // hidden unless the server explicitly enables it.
            isShowFloatBall = false;
            MirotroLog.logD("悬浮球为配置或错误");
        }
    }

    private void doCustomProtocol(final String json) {
        MirotroLog.logD("处理自定义隐私协议配置");
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject section = data.getJSONObject("CustomProtocol");
            // The status is stored before the URLs are read, so a section with "status" true but
            // no "privacy" leaves useCustomProtocol true with both URLs empty; getProtocolUrl and
            // getPrivacyUrl then still return their defaults because they also require a non-empty
            // URL.
            useCustomProtocol = section.getBoolean("status");
            customPrivacyUrl = section.getString("privacy");
            customProtocolUrl = section.getString("agreementUrl");


        } catch (JSONException jsonException) {
            MirotroLog.logD("自定义隐私协议未配置或错误。");
        }

    }

    private void doLoginAli(final String json) {
        MirotroLog.logD("处理 阿里 登录渠道配置");
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject section = data.getJSONObject("LoginAli");

            MirotroLog.logD("LoginAli : " + section);

            if(section != null) {
                MirotroLoginConfig config = new MirotroLoginConfig();
                config.ChannelName = "LOGIN_ALI_PHONE";
                config.AppKey = section.getString("clientId");
                config.status = section.getBoolean("status");
                // These are the raw custom values, copied whether or not useCustomProtocol is
                // true, and not the results of getProtocolUrl or getPrivacyUrl; with no custom
                // section both are empty strings.
                config.ProtocolUrl = customProtocolUrl;
                config.PrivacyUrl = customPrivacyUrl;
                config.className = "MirotroLoginAliPhone";

                // The put runs only after "clientId" and "status" both parse, so a section missing
                // either one adds no Ali entry at all.
                mLoginConfigMap.put("LOGIN_ALI_PHONE" , config);
            }

        } catch (JSONException jsonException) {
            MirotroLog.logD("阿里 登录渠道未配置或错误。");
        }
    }

    private void doLoginGoogle(final String json) {
        MirotroLog.logD("处理 Google 登录渠道配置");

        // On the "huawei" build channel the "LoginAuthApp" section is read instead of
        // "LoginGoogle", but the result is stored under the same LOGIN_GOOGLE key with a different
        // className, so callers look up one key either way.
        if(MirotroLogic.getInstance().MirotroConfig.channel.equals("huawei"))
        {
            try {
                JSONObject data = new JSONObject(json).getJSONObject("data");
                JSONObject section = data.getJSONObject("LoginAuthApp");

                MirotroLog.logD("LoginAuthApp : " + section);

                if(section != null) {
                    MirotroLoginConfig config = new MirotroLoginConfig();
                    config.ChannelName = "LOGIN_GOOGLE";
                    config.AppKey = section.getString("clientId");
                    config.status = section.getBoolean("status");
                    config.className = "MirotroLoginAuthApp";

                    mLoginConfigMap.put("LOGIN_GOOGLE" , config);
                }

            } catch (JSONException jsonException) {
                MirotroLog.logD("Google 登录渠道未配置或错误。");
            }

        } else {

            try {
                JSONObject data = new JSONObject(json).getJSONObject("data");
                JSONObject section = data.getJSONObject("LoginGoogle");

                MirotroLog.logD("LoginGoogle : " + section);

                if(section != null) {
                    MirotroLoginConfig config = new MirotroLoginConfig();
                    config.ChannelName = "LOGIN_GOOGLE";
                    config.AppKey = section.getString("clientId");
                    config.status = section.getBoolean("status");
                    config.className = "MirotroLoginGoogle";

                    mLoginConfigMap.put("LOGIN_GOOGLE" , config);
                }

            } catch (JSONException jsonException) {
                MirotroLog.logD("Google 登录渠道未配置或错误。");
            }

        }
    }

    private void doLoginHuawei(final String json) {
        MirotroLog.logD("处理 Huawei 登录渠道配置");
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject section = data.getJSONObject("LoginHuawei");

            MirotroLog.logD("LoginHuawei : " + section);

            if(section != null) {
                MirotroLoginConfig config = new MirotroLoginConfig();
                config.ChannelName = "LOGIN_HUAWEI_GAME";
                config.AppKey = section.getString("clientId");
                config.status = section.getBoolean("status");
                config.className = "MirotroLoginHuawei";

                mLoginConfigMap.put("LOGIN_HUAWEI_GAME" , config);
            }

        } catch (JSONException jsonException) {
            MirotroLog.logD("Huawei 登录渠道未配置或错误。");
        }
    }

    private void doLoginFacebook(final String json) {
        MirotroLog.logD("处理 Facebook 登录渠道配置");
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject section = data.getJSONObject("LoginFacebook");

            MirotroLog.logD("LoginFacebook : " + section);

            if(section != null) {
                // No "clientId" is read for Facebook, so AppKey keeps whatever MirotroLoginConfig
                // sets by default.
                MirotroLoginConfig config = new MirotroLoginConfig();
                config.ChannelName = "LOGIN_FACEBOOK";
                config.status = section.getBoolean("status");
                config.className = "MirotroLoginFacebook";

                mLoginConfigMap.put("LOGIN_FACEBOOK" , config);
            }

        } catch (JSONException jsonException) {
            MirotroLog.logD("Facebook 登录渠道未配置或错误。");
        }
    }

    private void doLoginApple(final String json) {
        MirotroLog.logD("处理 Apple 登录渠道配置");
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject section = data.getJSONObject("LoginApple");

            MirotroLog.logD("LoginApple : " + section);

            if(section != null) {
                MirotroLoginConfig config = new MirotroLoginConfig();
                config.ChannelName = "LOGIN_APPLE";
                // Here "status" is read before "clientId", but the put still comes last, so a
                // missing clientId drops the whole Apple entry.
                config.status = section.getBoolean("status");
                config.AppKey = section.getString("clientId");
                config.className = "MirotroLoginApple";

                mLoginConfigMap.put("LOGIN_APPLE" , config);
            }

        } catch (JSONException jsonException) {
            MirotroLog.logD("Apple 登录渠道未配置或错误。");
        }
    }

    private void doBubble(final String json) {

        MirotroLog.logD("处理气泡数据");

        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject section = data.getJSONObject("Bubble");

            MirotroLog.logD("Bubble : " + section);

            if(section != null) {
                isShowBubble = section.getBoolean("status");

                // "ext" holds JSON encoded as a string, so it needs a second parse before "mirotro"
                // can be read.
                String ext = section.getString("ext");
                JSONObject extJson = new JSONObject(ext).getJSONObject("mirotro");
                this.bubbleTitle = extJson.getString("content");
                this.bubbleLink = extJson.getString("link");
            }

        } catch (JSONException jsonException) {
            MirotroLog.logD("气泡 未配置或错误。");
            // The bubble is switched off even when "status" parsed as true but "ext" failed later;
            // bubbleTitle may already hold the content if only "link" was missing.
            isShowBubble = false;
        }
    }

    public String getOriginString() {
        return originString;
    }

    /**
     * Returns the internal map itself, so entries a caller adds or removes change this profile's
     * channel list.
     */
    public Map<String, MirotroLoginConfig> getLoginConfigMap() {
        if (mLoginConfigMap == null) {
            mLoginConfigMap = new HashMap<>();
        }
        return mLoginConfigMap;
    }

    public String getProtocolUrl() {
        // Both conditions are needed: with useCustomProtocol true and customProtocolUrl "" the
        // fixed default is still returned.
        if(useCustomProtocol && !customProtocolUrl.isEmpty()) {
            return customProtocolUrl;
        }
        return  "https://portal.example/web/Protocols.html";
    }

    public String getPrivacyUrl() {
        if(useCustomProtocol && !customPrivacyUrl.isEmpty()) {
            return customPrivacyUrl;
        }
        return "https://portal.example/web/Privacy.html";
    }

    public boolean isShowFloatBall() {
        return isShowFloatBall;
    }

    /**
     * Shows only when enabled, with a non-empty title and link, and when the title differs from
     * the cached one; for example, after cacheBubble stored "Sale", a profile whose title is
     * "Sale" returns false, while a new title "Event" returns true again.
     */
    public boolean isShowBubble() {
        if(!isShowBubble) {
            return false;
        }

        if (bubbleLink.isEmpty()) {
            return false;
        }

        if (bubbleTitle.isEmpty()) {
            return false;
        }

        if(MirotroUserTools.SPGetString(bubbleKey).equals(bubbleTitle)) {
            return false;
        }

        return true;
    }

    public String getBubbleTitle() {
        return bubbleTitle;
    }

    public String getBubbleLink() {
        return bubbleLink;
    }

    /**
     * Stores the current title under bubbleKey, which makes isShowBubble return false for that
     * same title from then on.
     */
    public void cacheBubble() {
        MirotroUserTools.SPSetString(bubbleKey,getBubbleTitle());
    }
}
