/*
 * Shows a titled message dialog whose single OK button just closes it; a missing or finishing
 * activity shows nothing. Static only, never instantiated.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A plain message box with an OK button.
 */
public final class AlertHelper {
    private AlertHelper() {
    }

    public static void showAlert(Activity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
