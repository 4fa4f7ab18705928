/*
 * Carries the SDK initialisation outcome on top of the code and message kept by RBase: SDK
 * version, channel, app and project identifiers and a config string. It is filled through setters.
 * toJsonString nests the non-null fields under data beside code and message.
 */
package com.zenvodor.sdk.callback;

import com.zenvodor.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK初始化结果
 */
public class RInit extends RBase {
    /**
     * SDK版本
     */
    private String sdkVersion;
    /**
     * 渠道ID
     */
    private String channelId;
    /**
     * 媒体ID
     */
    private String appId;
    /**
     * 项目ID
     */
    private String projectId;
    /**
     * 配置信息
     */
    private String config;

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * 转换为 JSON 字符串
     */
    @Override
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", getCode());
            json.put("message", getMessage());

            // Fields left null are left out of data rather than written as JSON null. A result
            // carrying only a code and a message therefore yields an empty data object.
            JSONObject data = new JSONObject();
            if (sdkVersion != null) {
                data.put("sdkVersion", sdkVersion);
            }
            if (channelId != null) {
                data.put("channelId", channelId);
            }
            if (appId != null) {
                data.put("appId", appId);
            }
            if (projectId != null) {
                data.put("projectId", projectId);
            }
            if (config != null) {
                data.put("config", config);
            }

            json.put("data", data);
        } catch (JSONException e) {
            // On a JSONException the error is logged and the partly built object is still
            // returned.
            Logger.e("Failed to convert RInit to JSON", e);
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Ends with the superclass toString, so the base fields follow the RInit fields.
        return "RInit{" +
                "sdkVersion='" + sdkVersion + '\'' +
                ", channelId='" + channelId + '\'' +
                ", appId='" + appId + '\'' +
                ", projectId='" + projectId + '\'' +
                ", config='" + config + '\'' +
                "} " + super.toString();
    }
}
