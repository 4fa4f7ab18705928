package com.mirotro.sdk.android.xinyoushe;

import android.app.Activity;
import android.net.Uri;

import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroTools;
import com.mirotro.sdk.android.resource.ResourceManager;

import java.io.File;

/**
 * The user center (Xinyoushe): a web page shown in the SDK's web view, from the installed user
 * center package (see ResourceManager.updateXinyoushe) or, without one, from the account server.
 * The page gets the app, the user and the game's channel token in the URL fragment, which stays
 * on the device.
 */
public class XinyousheManager {
    private static XinyousheManager sInstance;

    private XinyousheConfig mConfig;
    private XinyousheLoginInfo mLoginInfo;
    private String mChannelToken = "";

    public static synchronized XinyousheManager getInstance() {
        if (sInstance == null) {
            sInstance = new XinyousheManager();
        }
        return sInstance;
    }

    public void init(XinyousheConfig config) {
        mConfig = config;
    }

    public void XinyousheLogin(XinyousheLoginInfo info) {
        mLoginInfo = info;
    }

    public void setChannelToken(String token) {
        mChannelToken = token == null ? "" : token;
    }

    /** Shows the user center over the current activity; needs init and a logged-in user. */
    public void XinyousheShow() {
        Activity activity = MirotroLogic.getInstance().getContext();
        if (mConfig == null || mLoginInfo == null || mLoginInfo.uid.isEmpty()) {
            MirotroLog.logE("XinyousheShow: not initialized or no user");
            return;
        }
        File dir = ResourceManager.getInstance().getXinyousheCurrentConfig().getResourceDir();
        File index = dir == null ? null : new File(dir, "index.html");
        String page = index != null && index.isFile() ? Uri.fromFile(index).toString()
                : MirotroLogic.getInstance().GetBaseUrl() + "/xinyoushe/index.html";
        String fragment = new Uri.Builder()
                .appendQueryParameter("appId", mConfig.appId)
                .appendQueryParameter("env", String.valueOf(mConfig.env))
                .appendQueryParameter("uid", mLoginInfo.uid)
                .appendQueryParameter("token", mLoginInfo.token)
                .appendQueryParameter("channelToken", mChannelToken)
                .build().getEncodedQuery();
        MirotroTools.openUrlWithWebView(activity, page + "#" + fragment);
    }
}
