/*
 * Asks the server whether the SDK's resources need a hot update and hands the answer to a callback
 * as a status and an ext string. check sends the app id, local resource version, device id,
 * platform and the MD5 of the app's first signing certificate in a POST, then reads code,
 * data.status and data.ext from the JSON reply. Every failure path reports STATUS_NONE with an
 * empty ext: a blank app id, a non-zero or missing code, missing data, unparsable JSON or a
 * transport error.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.mirotro.sdk.android.HttpUtils;
import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 热更判定器
 *
 * 调用 POST /service_user/api/v3/client/sdk/hotUpdate/check
 * 解析 data.status：0=无热更，1=热更，2=强更
 * data.ext：原始字符串
 *
 * 出错一律按 status=0（不热更）处理。
 */
public final class SdkHotUpdateChecker {

    private static final String TAG = "[SdkHotUpdateChecker]";

    /** 不需要热更 */
    public static final int STATUS_NONE   = 0;
    /** 需要热更 */
    public static final int STATUS_UPDATE = 1;
    /** 强制热更（强更） */
    public static final int STATUS_FORCE  = 2;

    private SdkHotUpdateChecker() {}

    /**
     * status arrives as the server sent it and is not limited to the three constants; ext is never
     * null.
     */
    public interface Callback {
        /**
         * @param status 0=无热更 1=热更 2=强更
         * @param ext    data.ext 原始内容（可能为空字符串）
         */
        void onResult(int status, String ext);
    }

    /**
     * 热更判定请求
     *
     * @param context    用于获取签名
     * @param appId      appId
     * @param deviceId   设备ID
     * @param resVersion 本地 res 版本号（int）
     * @param callback   结果回调
     */
    public static void check(Context context,
                             String appId,
                             String deviceId,
                             int resVersion,
                             Callback callback) {
        String trimmedAppId = appId == null ? "" : appId.trim();
        // A blank app id answers at once on the calling thread, before any network work.
        if (trimmedAppId.isEmpty()) {
            MirotroLog.logD(TAG + " appId 为空，不热更");
            callback.onResult(STATUS_NONE, "");
            return;
        }

        String baseUrl = MirotroLogic.getInstance().GetBaseUrl();
        // The path is appended to the base URL as it stands.
        String url = baseUrl + "/service_user/api/v3/client/sdk/hotUpdate/check";

        Map<String, Object> body = new HashMap<>();
        body.put("appId", trimmedAppId);
        body.put("resVersion", resVersion);
        body.put("deviceId", deviceId == null ? "" : deviceId.trim());
        body.put("platform", "android");
        // An empty string when the signature cannot be read; the request is still sent.
        body.put("appSign", getAppSignMd5(context));

        MirotroLog.logD(TAG + " 请求热更判定 url=" + url + ", params=" + body);

        HttpUtils.post(url, body, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    MirotroLog.logD(TAG + " 响应: " + response);
                    JSONObject root = new JSONObject(response);
                    // A missing or non-numeric code reads as -1 and is handled like any other
                    // non-zero code.
                    int code = root.optInt("code", -1);
                    if (code != 0) {
                        MirotroLog.logD(TAG + " 业务失败 code=" + code + "，不热更");
                        callback.onResult(STATUS_NONE, "");
                        return;
                    }
                    JSONObject data = root.optJSONObject("data");
                    if (data == null) {
                        MirotroLog.logD(TAG + " data 为空，不热更");
                        callback.onResult(STATUS_NONE, "");
                        return;
                    }
                    // A missing status falls back to STATUS_NONE; any other number, e.g. 5, is
                    // passed on unchanged.
                    int status = data.optInt("status", STATUS_NONE);
                    String ext = data.optString("ext", "");
                    callback.onResult(status, ext == null ? "" : ext);
                } catch (JSONException e) {
                    MirotroLog.logD(TAG + " 解析失败: " + e.getMessage() + "，不热更");
                    callback.onResult(STATUS_NONE, "");
                }
            }

            @Override
            public void onError(String error) {
                MirotroLog.logD(TAG + " 请求失败: " + error + "，不热更");
                callback.onResult(STATUS_NONE, "");
            }
        });
    }

    /**
     * 获取应用签名 MD5
     */
    private static String getAppSignMd5(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String pkg = context.getPackageName();
            Signature[] signatures;

            // From Android P on, the signing-certificate API is used and a null signingInfo gives
            // ""; earlier versions read the older signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) return "";
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }

            if (signatures == null || signatures.length == 0) return "";

            MessageDigest md = MessageDigest.getInstance("MD5");
            // Only the first signer is hashed; each of the 16 digest bytes becomes two lowercase
            // hex digits, e.g. byte -1 gives "ff", so the result has 32 characters.
            byte[] digest = md.digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            MirotroLog.logD(TAG + " 获取应用签名失败: " + e.getMessage());
            return "";
        }
    }
}
