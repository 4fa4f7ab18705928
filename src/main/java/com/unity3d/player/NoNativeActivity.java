/*
 * Launch screen that plays a short series of fading full-screen images. When the images run out it
 * either opens UnityPlayerActivity or first shows a privacy consent page. onCreate fills the image
 * list in startSplash and builds the view tree in play. showSplash then calls itself from each
 * animation's end callback until the list runs out, and at that point onSplashStop calls
 * initDialog. initDialog skips consent when UnityPlayerActivity reports a cloud game token or
 * SPUtil holds the stored agreement; otherwise initprivacyview swaps in a layout with five
 * clickable links and two buttons.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NoNativeActivity extends Activity {

    private ImageView splashView;
    private RelativeLayout rootLayout;
    private boolean splashVisible = false;
    /**
     * Drawable ids that showSplash shows in order. startSplash fills this list before play starts
     * the first image, and the list always ends with R.drawable.notice.
     */
    private List<Integer> splashResIds = new ArrayList<>();

    private static final String TAG = "PrivacyPolicy";

    //----隐私弹窗台
    private TextView tvContent;
    private Button btnAgree;
    private Button btnCancel;

    /**
     * SPUtil key under which onAgreeClicked stores true. initDialog reads it with a default of
     * false.
     */
    private static String _agreedSymbol = "AGREE_HQ_SERVICE";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content view is set, so it comes ahead of play,
        // which calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // startSplash must fill splashResIds before play, because play immediately calls
        // showSplash(0), which reads the list.
        startSplash();
        play();
    }

    public void startSplash() {
        // getIdentifier returns 0 when the app has no drawable named splash. The list is then just
        // [notice]; otherwise it is [splash, notice].
        int splashId = getResources().getIdentifier("splash", "drawable", getPackageName());
        if (splashId != 0) {
            splashResIds.add(splashId);
        }
        splashResIds.add(R.drawable.notice);
    }

    /**
     * Builds the same fade-in and fade-out set that showSplash uses for non-notice images: fade in
     * from 0 to 500 ms, fade out from 1500 to 2000 ms.
     */
    private static Animation createSplashAnimation() {

        AlphaAnimation begin = new AlphaAnimation(0, 1);
        begin.setInterpolator(new DecelerateInterpolator());
        begin.setDuration(500);

        AlphaAnimation stop = new AlphaAnimation(1, 0);
        stop.setInterpolator(new AccelerateInterpolator());
        stop.setStartOffset(1500);
        stop.setDuration(500);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(begin);
        animationSet.addAnimation(stop);

        return animationSet;
    }

    /**
     * Shows image number index; when its animation ends, it hides the layout and calls itself with
     * index + 1. Once index reaches the list size, it makes the layout visible and hands off to
     * onSplashStop. For a two-image list the calls run showSplash(0), showSplash(1),
     * showSplash(2), and only the last one ends the sequence.
     */
    private void showSplash(final int index) {
        if (splashResIds.size() <= index) {
            rootLayout.setVisibility(View.VISIBLE);
            onSplashStop();

        } else {

            splashVisible = true;

            int splashRes = splashResIds.get(index);
            // The notice image is recognised by its resource id. It gets a black background,
            // FIT_CENTER scaling and a longer hold; other images sit unscaled in the centre on
            // white.
            boolean promptSplash = splashRes == R.drawable.notice;

            rootLayout.setBackgroundColor(promptSplash ? Color.BLACK : Color.WHITE);

            splashView.setScaleType(promptSplash ?
                    ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER);
            splashView.setImageResource(splashRes);

            AlphaAnimation begin = new AlphaAnimation(0, 1);
            begin.setInterpolator(new DecelerateInterpolator());
            begin.setDuration(500);

            AlphaAnimation stop = new AlphaAnimation(1, 0);
            stop.setInterpolator(new AccelerateInterpolator());
            // With the 500 ms fade-in, the notice image stays fully shown until 3000 ms and has
            // faded out by 3500 ms.
            stop.setStartOffset(promptSplash ? 3000 : 1500);
            stop.setDuration(500);

            // false lets each child keep its own interpolator, so the fade-in decelerates and the
            // fade-out accelerates.
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(begin);
            // Every image fades out: other images from 1500 ms to 2000 ms.
            animationSet.addAnimation(stop);

            animationSet.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // The set has no fillAfter, so the view returns to full opacity when
                            // it ends. Hiding it here keeps the finished image from reappearing
                            // before the next one starts.
                            rootLayout.setVisibility(View.INVISIBLE);

                            createSplashAnimation();
                            showSplash(index + 1);
                        }
                    });

            rootLayout.startAnimation(animationSet);
            // The layout starts INVISIBLE, so it is made visible here. The animation's alpha at
            // time 0 is 0, so the image still fades in rather than appearing at once.
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onSplashStop() {
        Log.d("GameApplication", "onSplashStop");
        initDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the splash view tree in code: a full-screen RelativeLayout holding one ImageView. It
     * sets this as the content, then starts the sequence at index 0.
     */
    private void play() {
        rootLayout = new RelativeLayout(this);
        rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.invalidate();
        // Stays hidden until showSplash starts the first animation.
        rootLayout.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        splashView = new ImageView(this);
        splashView.setScaleType(ImageView.ScaleType.CENTER);
        RelativeLayout.LayoutParams splashLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.addView(splashView, splashLp);

        setContentView(rootLayout, lp);

        showSplash(0);
    }

    /**
     * Replaces the splash view tree with the consent layout. The view lookups, text and listeners
     * must come after setContentView, since findViewById searches the current content.
     */
    private void initprivacyview() {
        // 设置全屏显示
        setFullScreen();
        setContentView(R.layout.dialog_privacy_policy);

        // 初始化组件
        initViews();
        setupContent();
        setupListeners();
    }

    /**
     * 设置全屏显示
     */
    private void setFullScreen() {
        // Any exception is logged here and not rethrown, so the consent page still opens even
        // without full-screen mode.
        try {
            // 确保窗口是全屏的
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // 设置系统UI可见性
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

            Log.e(TAG, "setFullScreen: Full screen mode set successfully");

        } catch (Exception e) {
            Log.e(TAG, "setFullScreen: Error setting full screen", e);
        }
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        try {
            // These fields are looked up by id in the consent layout. setupContent and
            // setupListeners use them, so this must run first.
            tvContent = findViewById(R.id.tv_content);
            btnAgree = findViewById(R.id.btn_agree);
            btnCancel = findViewById(R.id.btn_cancel);
            Log.e(TAG, "initViews: Views initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "initViews: Error initializing views", e);
        }
    }

    /**
     * 设置内容文本和点击事件
     */
    private void setupContent() {
        try {
            // The shown text is eight string resources joined in a fixed order. The span offsets
            // below are computed from the lengths of the same strings, so reordering or adding a
            // piece here also means changing the offset arithmetic.
            String fullText = getString(R.string.privacy_view_text1) +
                    getString(R.string.privacy_view_privacy1) +
                    getString(R.string.privacy_view_and) +
                    getString(R.string.privacy_view_privacy2) +
                    getString(R.string.privacy_view_text2) +
                    getString(R.string.privacy_view_privacy3) +
                    getString(R.string.privacy_view_privacy4) +
                    getString(R.string.privacy_view_privacy5);

            // 末尾追加空格
            fullText += "    ";

            SpannableString spannableText = new SpannableString(fullText);
            int startIndx = 0;
            int endIndx = 0;

            // 用户协议点击事件
            startIndx = getString(R.string.privacy_view_text1).length();
            // The first link covers privacy1, which comes right after text1. If text1 has 10
            // characters and privacy1 has 6, the span is [10, 16).
            endIndx = startIndx + getString(R.string.privacy_view_privacy1).length();
            spannableText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Log.e(TAG, "onClick: User agreement clicked");
                    onUserAgreementClicked();
                }
            }, startIndx, endIndx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Each link pairs a ClickableSpan with a colour span over the same range.
            // EXCLUSIVE_EXCLUSIVE keeps both from spreading to text inserted at either edge.
            spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#0ED3D3")), startIndx, endIndx,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 隐私政策点击事件
            startIndx += getString(R.string.privacy_view_privacy1).length() +
                    getString(R.string.privacy_view_and).length();
            // Continuing the example with a 3-character privacy_view_and, the start moves to 10 +
            // 6 + 3 = 19. A 6-character privacy2 then gives [19, 25).
            endIndx = startIndx + getString(R.string.privacy_view_privacy2).length();
            spannableText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Log.e(TAG, "onClick: Privacy policy clicked");
                    onPrivacyPolicyClicked();
                }
            }, startIndx, endIndx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#0ED3D3")), startIndx, endIndx,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 第三方共享清单点击事件
            startIndx += getString(R.string.privacy_view_privacy2).length() +
                    getString(R.string.privacy_view_text2).length();
            // The third link starts after privacy2 and the plain text2. From here on, privacy3,
            // privacy4 and privacy5 sit back to back, so later steps add only the previous link's
            // length.
            endIndx = startIndx + getString(R.string.privacy_view_privacy3).length();
            spannableText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Log.e(TAG, "onClick: Privacy policy clicked");
                    onThirdShareList();
                }
            }, startIndx, endIndx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#0ED3D3")), startIndx, endIndx,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 个人信息点击事件
            startIndx += getString(R.string.privacy_view_privacy3).length();
            endIndx = startIndx + getString(R.string.privacy_view_privacy4).length();
            spannableText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Log.e(TAG, "onClick: Privacy policy clicked");
                    onPersonalInfoList();
                }
            }, startIndx, endIndx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#0ED3D3")), startIndx, endIndx,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 儿童隐私点击事件
            startIndx += getString(R.string.privacy_view_privacy4).length();
            endIndx = startIndx + getString(R.string.privacy_view_privacy5).length();
            spannableText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Log.e(TAG, "onClick: Privacy policy clicked");
                    onChildPrivateCheck();
                }
            }, startIndx, endIndx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#0ED3D3")), startIndx, endIndx,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Clickable spans receive taps only when the TextView uses LinkMovementMethod.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(spannableText);

            Log.e(TAG, "setupContent: Content setup completed");

        } catch (Exception e) {
            Log.e(TAG, "setupContent: Error setting up content", e);
        }
    }

    /**
     * 设置按钮点击监听器
     */
    private void setupListeners() {
        try {
            btnAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "onClick: Agree button clicked");
                    onAgreeClicked();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "onClick: Cancel button clicked");
                    onCancelClicked();
                }
            });

            Log.e(TAG, "setupListeners: Listeners setup completed");

        } catch (Exception e) {
            Log.e(TAG, "setupListeners: Error setting up listeners", e);
        }
    }

    /**
     * Decides where the user goes after the splash. A non-empty cloud platform token or a stored
     * agreement goes straight to the game; only otherwise is the consent page built.
     */
    private void initDialog() {
        String cloudPlatformToken = UnityPlayerActivity.getCloudPlatformGameToken();
        if (cloudPlatformToken != null && !cloudPlatformToken.isEmpty()) {//已有云平台游戏令牌时直接跳过
            jumpGameActivity();
            return;
        }

        // With the default of false, a first launch that has no stored value shows the consent
        // page.
        boolean isPrivateAgreed = (boolean) SPUtil.get(getApplication(), _agreedSymbol, false);
        if (isPrivateAgreed == false) {
            initprivacyview();
        } else {
            //如果用户已勾选同意使用协议和隐私政策
            jumpGameActivity();
        }
    }

    private void loadUrl(String url) {
        Log.d("NoNativeActivity", "loadUrl = " + url);
        // Opens the address in whatever app handles ACTION_VIEW for it. This activity is not
        // finished, so the consent page is still there when the user comes back.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

    }

    public void onUserAgreementClicked() {
        loadUrl(getResources().getString(R.string.url_service));
    }

    public void onPrivacyPolicyClicked() {
        loadUrl(getResources().getString(R.string.url_private));
    }

    public void onChildPrivateCheck() {
        loadUrl("https://privacy.example/ertong.html");
    }

    public void onPersonalInfoList() {
        loadUrl("https://privacy.example/personInfo.html");
    }

    public void onThirdShareList() {
        loadUrl("https://privacy.example/listofthirdparty.html");
    }

    /**
     * 用户点击同意按钮
     */
    public void onAgreeClicked() {
        // 记录用户同意
        SPUtil.put(getApplication(), _agreedSymbol, true);

        // The flag is saved before leaving, so on the next launch initDialog goes straight to the
        // game.
        jumpGameActivity();
    }

    /**
     * 用户点击取消按钮（退出应用）
     */
    public void onCancelClicked() {
        // Ends the whole process with status 0 instead of only finishing this activity.
        System.exit(0);
    }

    public void jumpGameActivity() {
        Log.d("NoNativeActivity", "jumpGameActivity");

        // finish removes this launch screen from the back stack, so pressing Back in the game does
        // not return to the splash or consent page.
        Intent jumpIntent = new Intent(NoNativeActivity.this, UnityPlayerActivity.class);
        startActivity(jumpIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
