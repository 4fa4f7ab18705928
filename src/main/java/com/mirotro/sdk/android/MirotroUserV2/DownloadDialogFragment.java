/*
 * Shows a download progress dialog that the user cannot cancel and whose width is fixed. The
 * dialog theme and background image are resolved by resource name, first in the host app's package
 * and then in the SDK's own package, while the layout and child views are found by name through
 * ViewByNameHelper. newInstance packs the initial texts and progress into the fragment arguments.
 * onCreateDialog builds the dialog, copies those arguments into fields, finds the views and pushes
 * the fields into them. The update methods write the same fields and, once the views exist, the
 * views themselves. setComplete and setError tell the listener and then dismiss.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

/**
 * 下载进度弹窗 Fragment
 * 管理下载的 UI 和逻辑，支持进度、速度、当前下载信息的动态更新
 */
public class DownloadDialogFragment extends DialogFragment {
    private static final String TAG = "MirotroDownloadDialogFragment";

    /**
     * Package searched second by getIdentifierCompat when a name is not found in the host app's
     * own package.
     */
    private static final String SDK_RES_PACKAGE = "com.mirotro.sdk.android";

    /**
     * Display state that applyCurrentStateToUi and the update methods push into the views; filled
     * from the arguments Bundle in onCreateDialog.
     */
    private String statusText;
    private String downloadSize;
    private String speedText;
    private String version;
    private String release;
    private int progress;

    /**
     * Null until onCreateDialog finds them, and still null if the layout has no view of that name;
     * every write below checks for null first.
     */
    private TextView sizeTextView;
    private TextView speedTextView;
    private TextView versionTextView;
    private ProgressBar progressBar;

    /**
     * Kept only in this field, not in the arguments, so only an instance given one through
     * newInstance or setListener has it.
     */
    private DownloadDialog.OnProgressListener listener;
    // 上次显示的速度文本，相同时不重复 setText
    private String lastSpeedText = null;

    /**
     * 创建 DownloadDialogFragment 实例
     * @param statusText 状态文本
     * @param downloadSize 当前已下载大小
     * @param speedText 下载速度文本
     * @param version 版本号
     * @param release 发布号
     * @param progress 初始进度
     * @param listener 进度监听器
     */
    public static DownloadDialogFragment newInstance(String statusText, String downloadSize,
                                                      String speedText, String version, String release,
                                                      int progress,
                                                      DownloadDialog.OnProgressListener listener) {
        // The values go into the arguments Bundle and are read back in onCreateDialog; the
        // listener is not placed in the Bundle and is set directly.
        DownloadDialogFragment fragment = new DownloadDialogFragment();
        Bundle args = new Bundle();
        args.putString("statusText", statusText);
        args.putString("downloadSize", downloadSize);
        args.putString("speedText", speedText);
        args.putString("version", version);
        args.putString("release", release);
        args.putInt("progress", progress);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(DownloadDialog.OnProgressListener listener) {
        this.listener = listener;
    }

        // =============================
        // 内部：资源解析（接入方包内优先 → 回退到 SDK 自身包）
        // =============================
        private static int getIdentifierCompat(Context context, String name, String defType) {
                // On any null or empty input returns 0, the same value getIdentifier gives for not
                // found, so callers need only one check.
                if (context == null || name == null || name.isEmpty() || defType == null || defType.isEmpty()) {
                        return 0;
                }
                Resources res = context.getResources();
                // The host package is tried first, so an integrating app can replace a resource by
                // shipping one of the same name and type; the SDK package is tried only when this
                // returns 0, and 0 from both means not found.
                int id = res.getIdentifier(name, defType, context.getPackageName());
                if (id != 0) {
                        return id;
                }
                return res.getIdentifier(name, defType, SDK_RES_PACKAGE);
        }

        /**
         * Looks up the named dialog style through the host-then-SDK search and falls back to the
         * platform DeviceDefault dialog theme, so the result is never 0.
         */
        static int resolveDialogTheme(Context context) {
                int themeId = getIdentifierCompat(context, "Mirotro_Theme_DownloadDialog", "style");
                if (themeId == 0) {
                        Log.w(TAG, "Style not found by name: Mirotro_Theme_DownloadDialog, fallback to system dialog theme");
                        themeId = android.R.style.Theme_DeviceDefault_Dialog;
                }
                return themeId;
        }

        /**
         * True only for Simplified Chinese: takes the first configured locale (the JVM default
         * when the list is empty), requires language zh, then decides by script if one is set and
         * by country otherwise.
         */
        private static boolean isSimplifiedChinese(Context context) {
                if (context == null) {
                        return false;
                }
                LocaleList locales = context.getResources().getConfiguration().getLocales();
                Locale locale = (locales != null && !locales.isEmpty()) ? locales.get(0) : Locale.getDefault();
                if (locale == null || !"zh".equalsIgnoreCase(locale.getLanguage())) {
                        return false;
                }

                // An explicit script wins over the country: zh-Hans-HK counts, zh-Hant-CN does
                // not.
                String script = locale.getScript();
                if (script != null && !script.isEmpty()) {
                        return "Hans".equalsIgnoreCase(script);
                }

                // With no script only CN and SG count, so zh-CN is true while zh-TW and plain zh
                // are false.
                String country = locale.getCountry();
                return "CN".equalsIgnoreCase(country) || "SG".equalsIgnoreCase(country);
        }

        /**
         * Every locale other than Simplified Chinese gets the _os drawable name.
         */
        static String resolveDownloadBgName(Context context) {
                return isSimplifiedChinese(context) ? "download_progress_bg" : "download_progress_bg_os";
        }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();

                int themeId = resolveDialogTheme(context);

            Dialog dialog = new Dialog(context, themeId);
            // Must come before setContentView, since Android rejects window feature requests once
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                int layoutId = ViewByNameHelper.getLayoutIdByName(context, "mirotro_dialog_download");
        // Without the layout the dialog comes back empty: arguments are not read, no views are
        // found, and later updates only change fields.
        if (layoutId == 0) {
            Log.e(TAG, "Layout not found by name: mirotro_dialog_download");
            return dialog;
        }
                View view = LayoutInflater.from(context).inflate(layoutId, null);
        dialog.setContentView(view);
        // The back key and outside touches do not close the dialog, so it stays until something
        // dismisses it, as setComplete and setError do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // 获取参数
        if (getArguments() != null) {
            // Overwrites the fields with the values passed to newInstance; progress is 0 when the
            // key is missing.
            statusText = getArguments().getString("statusText");
            downloadSize = getArguments().getString("downloadSize");
            speedText = getArguments().getString("speedText");
            version = getArguments().getString("version");
            release = getArguments().getString("release");
            progress = getArguments().getInt("progress", 0);
        }

        // 设置弹窗大小和位置
        Window window = dialog.getWindow();
        if (window != null) {
            // Transparent, so the layout's own background image is what shows instead of the
            // theme's window background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            // 计算尺寸（密度无效时回退到系统 DisplayMetrics，再回退到固定密度）
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (dm == null || dm.density <= 0f) {
                dm = Resources.getSystem().getDisplayMetrics();
            }
            // The fixed 3.0 is used only if even the system metrics report no usable density.
            float density = (dm.density > 0f) ? dm.density : 3.0f;
            // 330 dp rounded to the nearest pixel: at density 3.0, 330 * 3.0 + 0.5 = 990.5, cast
            // to 990 px; at 2.625, 866.25 + 0.5 truncates to 866.
            int dialogWidth = (int) (330 * density + 0.5f);
            params.width = dialogWidth;
            // Only the width is fixed; the height follows the content.
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }

        // 背景图（接入方包内优先 → 回退 SDK 包；两套命名按系统语言选择）
        int bgId = getIdentifierCompat(context, "mirotro_bg", "id");
                // The view id is resolved by name through the same host-then-SDK search; an id
                // found in neither package leaves bgView null.
                ImageView bgView = bgId != 0 ? view.findViewById(bgId) : null;
        String bgName = resolveDownloadBgName(context);
        int bgResId = getIdentifierCompat(context, bgName, "drawable");
        // A found view and drawable set the image; a missing view is reported even when the
        // drawable is also missing; the last branch means only the drawable name was not found.
        if (bgView != null && bgResId != 0) {
            bgView.setImageResource(bgResId);
            Log.d(TAG, "set bg: bgName=" + bgName + ", bgId=" + bgResId + ", hostPkg=" + context.getPackageName());
        } else if (bgView == null) {
            Log.e(TAG, "View not found: mirotro_bg");
        } else {
            Log.e(TAG, "Drawable not found by name: " + bgName);
        }

        // 设置标准的dp单位
        float sizeInDp = 14;
        // 14 dp in pixels for this screen, e.g. 42 px at density 3.0; because it is then applied
        // in PX units, the user's font scale setting does not change these labels.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp,
                context.getResources().getDisplayMetrics());

        // 初始化视图（按名字查找，接入方可仅提供同名视图以选择样式）
        sizeTextView = (TextView) ViewByNameHelper.findViewByName(view, "mirotro_download_size");
        // These casts expect the named views to be TextViews and a ProgressBar; a view of another
        // type under one of these names would throw here.
        speedTextView = (TextView) ViewByNameHelper.findViewByName(view, "mirotro_download_speed");
        versionTextView = (TextView) ViewByNameHelper.findViewByName(view, "mirotro_download_version");
        progressBar = (ProgressBar) ViewByNameHelper.findViewByName(view, "mirotro_download_progress");

        // 设置文字尺寸（视图为 null 时忽略）
        if (sizeTextView != null) sizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        if (speedTextView != null) speedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        if (versionTextView != null) versionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        // Shows the argument values in whichever views were found.
        applyCurrentStateToUi();

        return dialog;
    }

    /**
     * 将当前已记录的进度状态应用到 UI（避免创建时丢失前几次更新）
     */
    private void applyCurrentStateToUi() {
        // Each view is written only if it was found; the version label joins both values, so
        // version 1.2 and release 5 give "v1.2 | r5".
        if (sizeTextView != null) {
            sizeTextView.setText(downloadSize);
        }
        if (speedTextView != null) {
            speedTextView.setText(speedText);
        }
        if (versionTextView != null) {
            versionTextView.setText("v" + version + " | r" + release);
        }
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * 更新下载已用大小，不影响进度条
     */
    public void updateDownloadSize(String size) {
        // Keeps the size in the field as well as the view; progress and speed stay as they are.
        this.downloadSize = size;
        if (sizeTextView != null) {
            sizeTextView.setText(size);
        }
    }

    /**
     * 更新下载进度
     * @param progress 进度（0-100）
     * @param speed 下载速度
     * @param downloadSize 当前已下载大小
     */
    public void updateProgress(int progress, String speed, String downloadSize) {
        // Views may only be touched on the main thread, so this and the other update methods are
        // meant to be called there.
        this.progress = progress;
        // 速度格式化：若传入为空显示 --KB/s，否则保留固定宽度
        String display = (speed == null || speed.trim().isEmpty())
                ? "--KB/s"
                : String.format("%8s", speed);
        // A non-blank speed is right-aligned in 8 characters: "1.2MB/s" (7 characters) becomes "
        // 1.2MB/s", and longer strings pass through unchanged.
        this.speedText = display;
        this.downloadSize = downloadSize;

        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        if (speedTextView != null) {
            // lastSpeedText starts null, so the first call always writes; after that setText is
            // skipped when the formatted text matches what this method last wrote.
            if (lastSpeedText == null || !lastSpeedText.equals(display)) {
                speedTextView.setText(display);
                lastSpeedText = display;
            }
        }
        if (sizeTextView != null) {
            sizeTextView.setText(downloadSize);
        }
    }

    /**
     * 完成下载，关闭弹窗
     */
    public void setComplete() {
        // With no listener the call only dismisses.
        if (listener != null) {
            listener.onComplete();
        }
        // dismissAllowingStateLoss does not throw when the host's state has already been saved, so
        // this works even if the download ends while the app is in the background.
        dismissAllowingStateLoss();
    }

    /**
     * 下载失败，关闭弹窗
     */
    public void setError(String message) {
        // The message goes to the listener unchanged, then the dialog closes the same way as in
        // setComplete.
        if (listener != null) {
            listener.onError(message);
        }
        dismissAllowingStateLoss();
    }
}
