/*
 * Progress dialog for a download, built from the layout named mirotro_dialog_download, with its
 * views and background drawable looked up by name through ViewByNameHelper and its theme and
 * background name taken from DownloadDialogFragment. The constructor fills size, speed, version
 * and progress; updateProgress refreshes them and passes progress on to the listener; setComplete
 * and setError tell the listener and then dismiss. Each view is optional and skipped when not
 * found.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

/**
 * Download progress dialog, the plain Dialog twin of {@link DownloadDialogFragment}: same layout,
 * background, texts and updates, found by name in the host's package or the SDK's.
 */
public class DownloadDialog extends Dialog {
    private static final String TAG = "MirotroDownloadDialog";

    public interface OnProgressListener {
        void onError(String error);

        void onProgress(int progress);

        void onComplete();
    }

    /**
     * May be null; each notification checks it.
     */
    private final OnProgressListener listener;
    private TextView sizeTextView;
    private TextView speedTextView;
    private ProgressBar progressBar;
    /**
     * The speed text last shown, so setText is skipped while the formatted speed stays the same.
     */
    private String lastSpeedText = null;

    public DownloadDialog(Activity activity, String statusText, String downloadSize, String speedText,
                          String version, String release, int progress, OnProgressListener listener) {
        super(activity, DownloadDialogFragment.resolveDialogTheme(activity));
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches can't close it; the download flow closes it through setComplete
        // or setError.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        int layoutId = ViewByNameHelper.getLayoutIdByName(activity, "mirotro_dialog_download");
        // Without the layout the dialog has no content and the view fields stay null, so later
        // updates only reach the listener.
        if (layoutId == 0) {
            Log.e(TAG, "Layout not found by name: mirotro_dialog_download");
            return;
        }
        View view = LayoutInflater.from(activity).inflate(layoutId, null);
        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            // Fixed width of 330dp in pixels, for example 990 px at density 3; the height follows
            // the content.
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 330,
                    activity.getResources().getDisplayMetrics());
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }

        ImageView bgView = (ImageView) ViewByNameHelper.findViewByName(view, "mirotro_bg");
        int bgResId = ViewByNameHelper.getIdByName(activity,
                DownloadDialogFragment.resolveDownloadBgName(activity), "drawable");
        if (bgView != null && bgResId != 0) {
            bgView.setImageResource(bgResId);
        }

        // 14dp is turned into pixels and set in px, so the text size follows screen density but
        // not the user's font scale.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                activity.getResources().getDisplayMetrics());
        sizeTextView = (TextView) ViewByNameHelper.findViewByName(view, "mirotro_download_size");
        speedTextView = (TextView) ViewByNameHelper.findViewByName(view, "mirotro_download_speed");
        TextView versionTextView = (TextView) ViewByNameHelper.findViewByName(view, "mirotro_download_version");
        progressBar = (ProgressBar) ViewByNameHelper.findViewByName(view, "mirotro_download_progress");
        for (TextView textView : new TextView[]{sizeTextView, speedTextView, versionTextView}) {
            if (textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        if (sizeTextView != null) {
            sizeTextView.setText(downloadSize);
        }
        if (speedTextView != null) {
            speedTextView.setText(speedText);
        }
        if (versionTextView != null) {
            // For example version "3.8.0" and release "12" show as "v3.8.0 | r12".
            versionTextView.setText("v" + version + " | r" + release);
        }
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * @param progress     0..100
     * @param speed        speed text; empty shows "--KB/s"
     * @param downloadSize the size line
     */
    public void updateProgress(int progress, String speed, String downloadSize) {
        // Speed is right-aligned to 8 characters, for example "1.2MB/s" becomes " 1.2MB/s",
        // keeping the line steady; null or blank shows "--KB/s".
        String display = (speed == null || speed.trim().isEmpty()) ? "--KB/s" : String.format("%8s", speed);
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        if (speedTextView != null && !display.equals(lastSpeedText)) {
            speedTextView.setText(display);
            lastSpeedText = display;
        }
        if (sizeTextView != null) {
            sizeTextView.setText(downloadSize);
        }
        if (listener != null) {
            // The listener hears progress even when the progress views were not found.
            listener.onProgress(progress);
        }
    }

    /** Download and extraction done: tells the listener and closes. */
    public void setComplete() {
        // The listener is told before the dialog closes.
        if (listener != null) {
            listener.onComplete();
        }
        dismiss();
    }

    /** Failed: tells the listener and closes. */
    public void setError(String message) {
        if (listener != null) {
            listener.onError(message);
        }
        dismiss();
    }
}
