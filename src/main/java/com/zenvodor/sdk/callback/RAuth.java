/*
 * Carries a login or user-info outcome on top of the code and message inherited from RBase:
 * channel account fields plus aggregated uid/uuid values and their signatures. Instances come from
 * success or failure, or are filled through setters. toJsonString serialises them as code and
 * message beside a nested data object, and only non-null fields appear in data.
 */
package com.zenvodor.sdk.callback;

import com.zenvodor.sdk.ZenvodorCode;
import com.zenvodor.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户数据
 */
public class RAuth extends RBase {
    /**
     * 渠道名称
     */
    private String channelName;
    /**
     * 渠道UID
     */
    private String channelUid;
    /**
     * 渠道TOKEN
     */
    private String channelToken;
    /**
     * 渠道昵称
     */
    private String channelNickname;
    /**
     * 渠道年龄
     */
    private String channelAge;
    /**
     * 渠道邮箱
     */
    private String channelEmail;
    /**
     * 扩展字段
     */
    private String channelExt;
    /**
     * 聚合用户UID
     */
    private String uid;
    /**
     * 聚合用户UID签名
     */
    private String uidToken;
    /**
     * 聚合用户UUID
     */
    private String uuid;
    /**
     * 聚合用户UUID签名
     */
    private String uuidToken;
    /**
     * 媒体侧的payload数据
     */
    private String payload;

    public String getChannelName() {
        // Only this getter substitutes a value for null, so an unset channel name reads as
        // "error". toJsonString and toString still see the raw null field and leave it out or
        // print null.
        return channelName != null ? channelName : "error";
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelUid() {
        return channelUid;
    }

    public void setChannelUid(String channelUid) {
        this.channelUid = channelUid;
    }

    public String getChannelToken() {
        return channelToken;
    }

    public void setChannelToken(String channelToken) {
        this.channelToken = channelToken;
    }

    public String getChannelNickname() {
        return channelNickname;
    }


    public void setChannelNickname(String channelNickname) {
        this.channelNickname = channelNickname;
    }


    public String getChannelExt() {
        return channelExt;
    }

    public void setChannelExt(String channelExt) {
        this.channelExt = channelExt;
    }

    public String getChannelAge() {
        return channelAge;
    }

    public void setChannelAge(String channelAge) {
        this.channelAge = channelAge;
    }

    public String getChannelEmail() {
        return channelEmail;
    }

    public void setChannelEmail(String channelEmail) {
        this.channelEmail = channelEmail;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUidToken() {
        return uidToken;
    }

    public void setUidToken(String uidToken) {
        this.uidToken = uidToken;
    }

    public String getUuidToken() {
        return uuidToken;
    }

    public void setUuidToken(String uuidToken) {
        this.uuidToken = uuidToken;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * 创建成功的登录结果
     */
    public static RAuth success(String channelName, String channelUid, String channelToken, String payload) {
        // Sets only name, uid, token and payload along with a success code and the message
        // "success". Nickname, age, email, ext and the aggregated uid/uuid fields stay null until
        // their setters run, so they are missing from the JSON.
        RAuth result = new RAuth();
        result.setCode(ZenvodorCode.ZENVODOR_STATUS_SUCCESS);
        result.setMessage("success");
        result.setChannelName(channelName);
        result.setChannelUid(channelUid);
        result.setChannelToken(channelToken);
        result.setPayload(payload);
        return result;
    }

    /**
     * 创建失败的登录结果
     */
    public static RAuth failure(int code, String message) {
        // A failure result carries only a code and a message, so toJsonString produces an empty
        // data object for it.
        RAuth result = new RAuth();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    /**
     * 转换为 JSON 字符串
     */
    @Override
    public String toJsonString() {
        // A key missing from data means the field was null, not empty, because empty strings pass
        // the null checks and are still written.
        JSONObject json = new JSONObject();
        try {
            json.put("code", getCode());
            json.put("message", getMessage());

            JSONObject data = new JSONObject();
            if (channelName != null) {
                data.put("channelName", channelName);
            }
            if (channelUid != null) {
                data.put("channelUid", channelUid);
            }
            if (channelToken != null) {
                data.put("channelToken", channelToken);
            }
            if (channelNickname != null) {
                data.put("channelNickname", channelNickname);
            }
            if (channelAge != null) {
                data.put("channelAge", channelAge);
            }
            if (channelEmail != null) {
                data.put("channelEmail", channelEmail);
            }
            if (channelExt != null) {
                data.put("channelExt", channelExt);
            }
            if (uid != null) {
                data.put("uid", uid);
            }
            if (uidToken != null) {
                data.put("uidToken", uidToken);
            }
            if (uuid != null) {
                data.put("uuid", uuid);
            }
            if (uuidToken != null) {
                data.put("uuidToken", uuidToken);
            }
            if (payload != null) {
                data.put("payload", payload);
            }

            // data is attached even when every field is null, so the output always contains a data
            // object unless an exception occurred earlier.
            json.put("data", data);
        } catch (JSONException e) {
            // A JSONException is only logged. The method still returns whatever was put before the
            // failure, so the result may lack data.
            Logger.e("Failed to convert RAuth to JSON", e);
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Appends the superclass toString after the closing brace, so the inherited state follows
        // the RAuth fields.
        return "RAuth{" +
                "channelName='" + channelName + '\'' +
                ", channelUid='" + channelUid + '\'' +
                ", channelToken='" + channelToken + '\'' +
                ", channelNickname='" + channelNickname + '\'' +
                ", channelAge='" + channelAge + '\'' +
                ", channelEmail='" + channelEmail + '\'' +
                ", channelExt='" + channelExt + '\'' +
                ", uid='" + uid + '\'' +
                ", uidToken='" + uidToken + '\'' +
                ", uuid='" + uuid + '\'' +
                ", uuidToken='" + uuidToken + '\'' +
                ", payload='" + payload + '\'' +
                "} " + super.toString();
    }
}
