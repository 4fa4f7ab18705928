package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Asks whether to download a resource update (shown off Wi-Fi): title with the versions, the
 * update text, and update / cancel buttons that answer the listener.
 */
public class UpdateDialog extends AlertDialog {

    public interface OnUpdateListener {
        void onUpdate();

        void onCancel();
    }

    public UpdateDialog(Activity activity, String newVersion, String newResourceVersion, String updateLog,
                        OnUpdateListener listener) {
        super(activity);
        setTitle(ViewByNameHelper.getStringByName(activity, "mirotro_update_dialog_title", newVersion, newResourceVersion));
        setMessage(updateLog);
        // Only the buttons close it, so the listener always gets an answer.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setButton(BUTTON_POSITIVE, ViewByNameHelper.getStringByName(activity, "mirotro_update_confirm"), (dialog, which) -> {
            if (listener != null) {
                listener.onUpdate();
            }
        });
        setButton(BUTTON_NEGATIVE, ViewByNameHelper.getStringByName(activity, "mirotro_update_cancel"), (dialog, which) -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
    }
}
