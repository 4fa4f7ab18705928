/*
 * Shows the Apple authorize page in a full-screen WebView with a cancel button laid over it. The
 * URL is built from the static client id, redirect URI, state and nonce that
 * MirotroLoginApple.Login set just before starting this activity. The page reports back through a
 * JavaScript object named "mirotro". loginSuccess forwards the query to
 * MirotroLoginApple.DoLoginSuccess only while the loaded page is on the redirect URI's origin, and
 * close reports a cancel. The cancel button, the back key and close each report a cancel, and all
 * three end the activity.
 */
package com.mirotro.sdk.login.apple;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.UUID;

/**
 * Full-screen WebView that shows the Apple authorize page with a cancel button. The page reports
 * back through the JavaScript object "mirotro".
 */
public class MirotroLoginAppleActivity extends Activity {

    private static final String TAG = "[LoginAppleActivity]";

    WebView mWebView;
    Button mBackButton;
    /**
     * This is written on the UI thread by onPageStarted and read by the JavaScript bridge, which
     * runs on a separate WebView thread, hence volatile.
     */
    private volatile String mCurrentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // 设置布局
        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);

        // WebView
        mWebView = new WebView(this);
        FrameLayout.LayoutParams webLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameLayout.addView(mWebView, webLayoutParams);

        // 返回按钮
        mBackButton = new Button(this);
        mBackButton.setText(android.R.string.cancel);  // 使用系统资源
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel is reported before finish so the caller hears the outcome even though
                // the activity closes.
                MirotroLoginApple.DoLoginCancel();
                MirotroLoginAppleActivity.this.finish();
            }
        });

        // 8dp 边距
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START
        );
        // margin is 8dp converted to pixels, e.g. 24 px on a screen with density 3.0. The bottom
        // margin is zero because the button is pinned to the top-start corner.
        buttonLayoutParams.setMargins(margin, margin, margin, 0);
        frameLayout.addView(mBackButton, buttonLayoutParams);

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on, because the page reports its result by calling the "mirotro"
        // object.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NORMAL);

        // Returning false lets the WebView load every navigation itself, including the one to the
        // redirect URI, so onPageStarted sees each URL.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page overwrites the URL, so the origin check always tests the latest
                // page.
                mCurrentUrl = url;
                super.onPageStarted(view, url, favicon);
            }
        });

        Activity activity = this;

        // Values are joined without encoding here. state, nonce and frame_id are UUIDs, which need
        // none, and frame_id is new for each activity. With response_mode=form_post, the result
        // goes to the redirect page, and it reaches this activity only through the bridge below.
        String url = "https://appleid.apple.com/auth/authorize" +
                    "?client_id="   + MirotroLoginApple.clientId +
                    "&redirect_uri="+ MirotroLoginApple.redirectUri +
                    "&response_type=code%20id_token" +
                    "&state="       + MirotroLoginApple.state +
                    "&nonce="       + MirotroLoginApple.nonce +
                    "&response_mode=form_post" +
                    "&frame_id="    + UUID.randomUUID().toString() +
                    "&m=11&v=1.5.5";

        // The object is exposed under "mirotro" to any page loaded in this WebView. Only its
        // @JavascriptInterface methods can be called from JavaScript.
        mWebView.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void loginSuccess(String query)
            {
                // A call from a page whose scheme, host or port differs from the redirect URI is
                // ignored, and the activity stays open.
                if (!isRedirectOrigin(mCurrentUrl)) {
                    return;
                }
                MirotroLoginApple.DoLoginSuccess(query);
                activity.finish();
            }

            @JavascriptInterface
            public void close()
            {
                // close has no origin check, so any loaded page can cancel the login.
                MirotroLoginApple.DoLoginCancel();
                activity.finish();
            }
        }, "mirotro");

        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // The back key cancels like the cancel button.
        MirotroLoginApple.DoLoginCancel();
        // super.onBackPressed finishes the activity after the cancel has been reported.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed here to release it along with the activity.
        mWebView.destroy();
        super.onDestroy();
    }

    private static boolean isRedirectOrigin(String pageUrl) {
        if (pageUrl == null || MirotroLoginApple.redirectUri == null || MirotroLoginApple.redirectUri.isEmpty()) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        // redirectUri is kept URL-encoded for the authorize query, so it is decoded to compare.
        Uri redirect = Uri.parse(Uri.decode(MirotroLoginApple.redirectUri));
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(redirect.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(redirect.getHost())
                && page.getPort() == redirect.getPort();
    }
}
