/*
 * Loads channel settings from a properties asset into a lazily created singleton that UserAdapter
 * reads when it initializes MirotroUser, reading the asset with the Activity that ProxyInstance
 * holds. Defaults are written first, and each non-empty string value in the file then replaces its
 * default, so a missing key, an empty value or a failure keeps the default. The x-c-tag key also
 * retags all later ChannelLog output.
 */
package com.zenvodor.sdk.channel.mirotro;

import com.zenvodor.sdk.params.SDKParams;
import com.zenvodor.sdk.utils.Tools;

import java.util.Map;

/**
 * 渠道配置管理类
 * <p>
 * 从 zenvodor_channel.properties 读取渠道配置。当文件缺失或解析失败时，
 * 使用默认值（name="template", code="template"），不抛异常。
 */
public class ChannelConfig {

    private static final String ASSETS_CHANNEL_PROPERTIES_FILE = "zenvodor_channel.properties";
    private static ChannelConfig instance;
    public static final String TAG = "[x-mirotro-sdk]";

    private String name;
    private String code;
    private String appId;
    private String appKey;
    private String appSecret;
    private String appExt;
    private int appEnv;
    private String mirotroBaseUrl;
    private boolean debug;
    private boolean isInit = false;

    private ChannelConfig() {}

    /**
     * Creates the instance on first call and loads it; setDefaultConfig marks it initialized at
     * the very start of initParam, so the load runs only once and the context ProxyInstance holds
     * at that first call is the only one the file is ever read with.
     */
    public static ChannelConfig getInstance() {
        if (instance == null) {
            instance = new ChannelConfig();
        }
        if (!instance.isInit) {
            instance.initParam();
        }
        return instance;
    }

    private void initParam() {
        try {
            // Defaults go in first so that the early return and any keys the file leaves out still
            // leave usable values, e.g. name and code stay "template".
            setDefaultConfig();

            Map<String, String> configMap = Tools.getAssetPropConfig(
                    ProxyInstance.getInstance().getContext(), ASSETS_CHANNEL_PROPERTIES_FILE);

            // The defaults written above remain the final configuration.
            if (configMap == null || configMap.isEmpty()) {
                ChannelLog.e("ChannelConfig.initParam: config file missing or empty, use default values.");
                return;
            }

            SDKParams params = new SDKParams(configMap);

            String nameVal = params.getString("name");
            if (nameVal != null && !nameVal.isEmpty()) {
                this.name = nameVal;
            }
            String codeVal = params.getString("code");
            if (codeVal != null && !codeVal.isEmpty()) {
                this.code = codeVal;
            }
            String appIdVal = params.getString("appId");
            if (appIdVal != null && !appIdVal.isEmpty()) {
                this.appId = appIdVal;
            }
            String appKeyVal = params.getString("appKey");
            if (appKeyVal != null && !appKeyVal.isEmpty()) {
                this.appKey = appKeyVal;
            }
            String appSecretVal = params.getString("appSecret");
            if (appSecretVal != null && !appSecretVal.isEmpty()) {
                this.appSecret = appSecretVal;
            }

            // Unlike the string fields, appEnv is always overwritten: 0 when getInt yields null or
            // throws, otherwise the parsed number, e.g. appEnv=2 gives 2.
            int envVal = 0;
            try {
                Integer envParsed = params.getInt("appEnv");
                if (envParsed != null) {
                    envVal = envParsed;
                }
            } catch (Exception e) {
                ChannelLog.e("ChannelConfig.initParam: parse appEnv error, use default 0. " + e.getMessage());
            }
            this.appEnv = envVal;

            String appExtVal = params.getString("appExt");
            if (appExtVal != null && !appExtVal.isEmpty()) {
                this.appExt = appExtVal;
            }

            String baseUrlVal = params.getString("mirotroBaseUrl");
            if (baseUrlVal != null && !baseUrlVal.isEmpty()) {
                this.mirotroBaseUrl = baseUrlVal;
            }

            // Only a Boolean TRUE enables debug, and a null or false result leaves it false;
            // UserAdapter passes this value to MirotroUserConfig.ShowLog.
            Boolean debugVal = params.getBoolean("x-c-debug");
            this.debug = (debugVal != null && debugVal);

            // Changes the static ChannelLog tag, so every later log line from the channel uses the
            // new tag.
            String tagVal = params.getString("x-c-tag");
            if (tagVal != null && !tagVal.isEmpty()) {
                ChannelLog.setTag(tagVal);
            }

            this.isInit = true;
        } catch (Exception e) {
            ChannelLog.e("ChannelConfig.initParam: exception, use default values. " + e.getMessage());
            // Resets every field, discarding values already copied from the file before the
            // exception, and still marks the config as initialized.
            setDefaultConfig();
        }
    }

    private void setDefaultConfig() {
        this.name = "template";
        this.code = "template";
        this.appId = "";
        this.appKey = "";
        this.appSecret = "";
        this.appExt = "";
        this.appEnv = 0;
        this.mirotroBaseUrl = "";
        this.debug = false;
        this.isInit = true;
    }

    public String getName() { return name; }
    public String getCode() { return code; }
    public String getAppId() { return appId; }
    public String getAppKey() { return appKey; }
    public String getAppSecret() { return appSecret; }
    public String getAppExt() { return appExt; }
    public int getAppEnv() { return appEnv; }
    public String getMirotroBaseUrl() { return mirotroBaseUrl; }
    public boolean isDebug() { return debug; }
    public boolean isInit() { return isInit; }
}
