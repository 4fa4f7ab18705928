/*
 * Exchanges a channel login payload for the aggregation platform's uuid, token, uid and uidToken,
 * and wraps the raw uuid/uid HTTP calls built on ApiEnvironment paths and headers. Each public
 * method runs the injected initializedCheck first, then posts through HttpUtils. The auth callback
 * validates the response, writes the credentials onto the RAuth, stores it in UserManager and
 * reports through ZenvodorSDK.onAuthResult. A private uid flow chains getUidList, uidCreate and
 * uidLogin; each step re-reads the current user from UserManager, so it depends on the previous
 * step having called setAuth. Failure paths report through notifyAuthError, which also ends in
 * onAuthResult.
 */
package com.zenvodor.sdk.service;

import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.manager.UserManager;
import com.zenvodor.sdk.network.HttpListener;
import com.zenvodor.sdk.network.HttpUtils;
import com.zenvodor.sdk.utils.DeviceInfo;
import com.zenvodor.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** 认证服务 (auth / uuid-uid flow). */
public class AuthService {

    /**
     * Supplied by the owner and run at the start of every public call; what it checks is decided
     * by that owner.
     */
    private final Runnable initializedCheck;

    public AuthService(Runnable initializedCheck) {
        this.initializedCheck = initializedCheck;
    }

    /**
     * 渠道授权：用渠道登录 token 换取聚合平台 uuid/uid/token 三件套。
     */
    public void auth(RAuth auth, HttpListener listener) {
        // Runs before any SDK channel settings are read.
        initializedCheck.run();
        ZenvodorSDK sdk = ZenvodorSDK.getInstance();
        String distChannel = sdk.getDistChannel();
        String loginChannel = sdk.getLoginChannel();
        String channelCode = sdk.getChannelCode();

        // Configured channels win. When they are unset, the RAuth's channel name fills both, but
        // only the login channel maps "huawei" to "huaweiGame": a channel name of "huawei" sends
        // channel=huaweiGame and distChannel=huawei.
        if (loginChannel == null || loginChannel.isEmpty()) {
            loginChannel = auth.getChannelName();
            if ("huawei".equals(loginChannel)) {
                loginChannel = "huaweiGame";
            }
        }
        if (distChannel == null || distChannel.isEmpty()) {
            distChannel = auth.getChannelName();
        }

        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("distChannel", distChannel);
        paramsMap.put("channel", loginChannel);
        paramsMap.put("payload", auth.getPayload());
        paramsMap.put("device_id", DeviceInfo.getDeviceId());
        // channelCode is left out rather than sent empty.
        if (channelCode != null && !channelCode.isEmpty()) {
            paramsMap.put("channelCode", channelCode);
        }

        String url = ApiEnvironment.getPath("service_user", "/uuid/login/juhe", "v3");
        // No header is sent here, because this call is the one that obtains the tokens that later
        // headers carry.
        HttpUtils.post(url, null, paramsMap, response -> {
            int code = response.getCode();
            String message = response.getMessage();
            Logger.d("juhe auth result : code=" + code);
            if (code != 0) {
                notifyAuthError(auth, code, message);
                return;
            }
            // The uuid may arrive as any Number type; longValue normalizes it, and a missing value
            // becomes 0, which the check below rejects.
            Number uuidNumber = response.getValue("uuid", 0);
            long uuid = (uuidNumber != null) ? uuidNumber.longValue() : 0;
            String token = response.getValue("token", "");
            String uid = response.getValue("uid", "");
            String uidToken = response.getValue("uidToken", "");
            String channelUid = response.getValue("channelUid", "");

            // All four credentials must be present. Code 6 is the same code the uid flow uses when
            // the uuid is missing.
            if (uuid == 0 || Objects.requireNonNull(token).isEmpty()
                    || uid == null || uid.isEmpty()
                    || uidToken == null || uidToken.isEmpty()) {
                notifyAuthError(auth, 6,
                        "juhe login response missing uuid/token/uid/uidToken");
                return;
            }

            // The credentials are stored in UserManager before the listener and onAuthResult run,
            // so any request they make gets the new tokens from getUuidHeader and getUidHeader.
            auth.setUuidToken(token);
            auth.setUuid(String.valueOf(uuid));
            auth.setUid(uid);
            auth.setUidToken(uidToken);
            if (channelUid != null && !channelUid.isEmpty()) {
                auth.setChannelUid(channelUid);
            }
            UserManager.getInstance().setAuth(auth);

            // The listener is called only on success; failures reach the caller only through
            // onAuthResult.
            listener.OnResponse(response);
            ZenvodorSDK.getInstance().onAuthResult(auth);
        });
    }

    // ---------- Raw uuid/uid HTTP calls ----------

    public void phonePasswordLogin(String phone, String pwd, HttpListener listener) {
        initializedCheck.run();
        Map<String, Object> params = new HashMap<>();
        // The area code is fixed, so only +86 numbers can be used.
        params.put("areaCode", "+86");
        params.put("phone", phone);
        params.put("pwd", pwd);
        String url = ApiEnvironment.getPath("service_user", "/uuid/login/phonePwd", "v3");
        // No Authorization header is sent, since this is a login by phone and password.
        HttpUtils.post(url, null, params, listener);
    }

    public void getUidList(long uuid, HttpListener listener) {
        initializedCheck.run();
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        String url = ApiEnvironment.getPath("service_user", "/uuid/uid/list", "v3");
        // The uuid token header is read from UserManager, so a uuid login must have stored the
        // token first; otherwise the header carries an empty bearer token.
        HttpUtils.post(url, ApiEnvironment.getUuidHeader(), params, listener);
    }

    public void createUid(long uuid, HttpListener listener) {
        initializedCheck.run();
        Map<String, Object> params = new HashMap<>();
        params.put("device_id", DeviceInfo.getDeviceId());
        params.put("uuid", uuid);
        String url = ApiEnvironment.getPath("service_user", "/uuid/uid/create", "v3");
        HttpUtils.post(url, ApiEnvironment.getUuidHeader(), params, listener);
    }

    public void uidLogin(String uid, HttpListener listener) {
        initializedCheck.run();
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        String url = ApiEnvironment.getPath("service_user", "/uuid/uid/login", "v3");
        // Posted with the uuid token; the response's "token" field is the uid token that
        // uidLogin() stores.
        HttpUtils.post(url, ApiEnvironment.getUuidHeader(), params, listener);
    }

    // ---------- Uid flow ----------

    /** Uid flow: list uids, create one if empty, log it in. */
    private void getUidList() {
        // A malformed uuid string is logged and left as 0, which then fails the same way as a
        // missing uuid.
        RAuth auth = UserManager.getInstance().getCurrentUser();
        long uuid = 0;
        if (auth != null && auth.getUuid() != null) {
            try {
                uuid = Long.parseLong(auth.getUuid());
            } catch (NumberFormatException e) {
                Logger.w("Invalid uuid format: " + auth.getUuid() + e);
            }
        }
        if (uuid == 0) {
            Logger.e("get uid list uuid error!");
            notifyAuthError(auth, 6, "uuid error!");
            return;
        }

        getUidList(uuid, response -> {
            Logger.d("uid list = " + response.getJsonString());
            int code = response.getCode();
            String message = response.getMessage();
            if (code != 0) {
                notifyAuthError(auth, code, message);
                return;
            }
            // A missing list is treated as empty, which leads to creating a uid; when several uids
            // exist, the first one is used.
            List<String> uidList = response.getValue("list", new ArrayList<>());
            if (uidList == null) {
                uidList = new ArrayList<>();
            }
            if (uidList.isEmpty()) {
                uidCreate();
                return;
            }
            // The uid is stored before uidLogin() because that method reads it back from
            // UserManager rather than taking a parameter.
            auth.setUid(uidList.get(0));
            UserManager.getInstance().setAuth(auth);
            uidLogin();
        });
    }

    private void uidCreate() {
        RAuth auth = UserManager.getInstance().getCurrentUser();
        long uuid = 0;
        if (auth != null && auth.getUuid() != null) {
            try {
                uuid = Long.parseLong(auth.getUuid());
            } catch (NumberFormatException e) {
                Logger.w("Invalid uuid format: " + auth.getUuid() + e);
            }
        }
        if (uuid == 0) {
            Logger.e("get uid list uuid error!");
            notifyAuthError(auth, 6, "uuid error!");
            return;
        }
        createUid(uuid, response -> {
            Logger.d("uid create = " + response.getJsonString());
            int code = response.getCode();
            String message = response.getMessage();
            if (code != 0) {
                notifyAuthError(auth, code, message);
                return;
            }
            // The new uid replaces any uid on the auth, and the login then continues with it.
            String uid = response.getValue("uid", "");
            if (uid == null || uid.isEmpty()) {
                notifyAuthError(auth, -1, "uid error!");
                return;
            }
            auth.setUid(uid);
            UserManager.getInstance().setAuth(auth);
            uidLogin();
        });
    }

    private void uidLogin() {
        // The uid comes from the current user as stored by the list or create step.
        RAuth auth = UserManager.getInstance().getCurrentUser();
        String uid = "";
        if (auth.getUid() != null) {
            uid = auth.getUid();
        }
        if (uid.isEmpty()) {
            notifyAuthError(auth, -1, "uid error!");
            return;
        }
        uidLogin(uid, response -> {
            int code = response.getCode();
            Logger.d("uid login = code=" + code);
            String message = response.getMessage();
            if (code != 0) {
                notifyAuthError(auth, code, message);
                return;
            }
            // The response field "token" becomes the uid token that getUidHeader sends on shop
            // requests.
            String uidToken = response.getValue("token", "");
            if (uidToken == null || uidToken.isEmpty()) {
                notifyAuthError(auth, -1, "uid token error!");
                return;
            }
            auth.setUidToken(uidToken);
            UserManager.getInstance().setAuth(auth);
            // The uid flow ends successfully here; unlike auth, it has no listener to call.
            ZenvodorSDK.getInstance().onAuthResult(auth);
        });
    }

    /**
     * 通知认证错误。auth 为空时只记日志，避免 NPE。
     */
    private void notifyAuthError(RAuth auth, int code, String message) {
        // A null auth happens when UserManager has no current user. It is only logged, so
        // onAuthResult is not called and the caller gets no result.
        if (auth == null) {
            Logger.e("notifyAuthError called with null auth, code=" + code + ", message=" + message);
            return;
        }
        auth.setCode(code);
        auth.setMessage(message);
        ZenvodorSDK.getInstance().onAuthResult(auth);
    }
}
