package com.mirotro.sdk.android.MirotroUserV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the host gives MirotroUser.Init. ToJsonString is what the Dart module and the user center
 * receive.
 */
public class MirotroUserConfig {

    public String MirotroAppId = "";
    public boolean ShowLog = false;
    /** Server environment; 4 is the overseas one. */
    public int env = 0;
    /** Distribution channel, for example "huawei"; "" for none. */
    public String channel = "";
    /** The host's device id; empty to use distinctId. */
    public String deviceId = "";
    /** An id of this install, set by init. */
    public String distinctId = "";
    /** The account server; empty for the host of env (see MirotroLogic.GetBaseUrl). */
    public String baseUrl = "";

    private boolean autoShowFloatBall = true;
    private boolean checkHotUpdate = true;
    private boolean useFragmentForUpdateDialog = false;
    private String sdkDefaultVersion = "3.8.0";
    private int sdkDefaultResourceVersion = 0;

    public boolean getAutoShowFloatBall() {
        return autoShowFloatBall;
    }

    public void setAutoShowFloatBall(boolean autoShowFloatBall) {
        this.autoShowFloatBall = autoShowFloatBall;
    }

    public boolean isCheckHotUpdate() {
        return checkHotUpdate;
    }

    public boolean isUseFragmentForUpdateDialog() {
        return useFragmentForUpdateDialog;
    }

    /** The SDK version the app ships with. */
    public String getSdkDefaultVersion() {
        return sdkDefaultVersion;
    }

    /** The resource version the app ships with. */
    public int getSdkDefaultResourceVersion() {
        return sdkDefaultResourceVersion;
    }

    public String ToJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", MirotroAppId);
            json.put("env", env);
            json.put("channel", channel);
            json.put("deviceId", deviceId);
            json.put("distinctId", distinctId);
            json.put("baseUrl", baseUrl);
            json.put("showLog", ShowLog);
            json.put("version", UserManager.getInstance().GetVersion());
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
