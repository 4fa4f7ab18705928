package com.mirotro.sdk.android;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * UI helpers of the Mirotro SDK.
 */
public class MirotroTools {

    /** Opens the URL in a full-screen in-app web view over the activity. */
    public static void openUrlWithWebView(Activity activity, String url) {
        if (activity == null || activity.isFinishing() || url == null || url.isEmpty()) {
            MirotroLog.logE("openUrlWithWebView: no activity or url");
            return;
        }
        activity.runOnUiThread(() -> {
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            // Links open inside the web view rather than in a browser.
            webView.setWebViewClient(new WebViewClient());
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(webView);
            dialog.setOnDismissListener(d -> webView.destroy());
            webView.loadUrl(url);
            dialog.show();
        });
    }
}
