package com.mirotro.sdk.android;

import android.app.Activity;

import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;

/**
 * Process-wide Mirotro state: the current activity, the config given to init and the app id, and
 * the account server address.
 */
public class MirotroLogic {

    private static MirotroLogic sInstance;

    public MirotroUserConfig MirotroConfig;
    public String MirotroAppId = "";
    private Activity mContext;

    private MirotroLogic() {
    }

    public static synchronized MirotroLogic getInstance() {
        if (sInstance == null) {
            sInstance = new MirotroLogic();
        }
        return sInstance;
    }

    public Activity getContext() {
        return mContext;
    }

    public void setContext(Activity context) {
        mContext = context;
    }

    /**
     * The account server: the config's base URL when set, else the host of its env (4: overseas).
     */
    public String GetBaseUrl() {
        MirotroUserConfig config = MirotroConfig;
        if (config != null && config.baseUrl != null && !config.baseUrl.isEmpty()) {
            String url = config.baseUrl;
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }
        if (config != null && config.env == 4) {
            return "https://os.account.example";
        }
        return "https://account.example";
    }
}
