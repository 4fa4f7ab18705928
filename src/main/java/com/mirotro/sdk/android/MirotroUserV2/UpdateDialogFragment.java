package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * The fragment form of {@link UpdateDialog}, for hosts that show dialogs through a
 * FragmentManager.
 */
public class UpdateDialogFragment extends DialogFragment {
    private UpdateDialog.OnUpdateListener listener;

    public static UpdateDialogFragment newInstance(String newVersion, String newResourceVersion, String updateLog,
                                                   UpdateDialog.OnUpdateListener listener) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString("newVersion", newVersion);
        args.putString("newResourceVersion", newResourceVersion);
        args.putString("updateLog", updateLog);
        fragment.setArguments(args);
        // Only plain values go into the Bundle; the listener stays a field of this instance.
        fragment.listener = listener;
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new UpdateDialog(requireActivity(), args.getString("newVersion"), args.getString("newResourceVersion"),
                args.getString("updateLog"), listener);
    }
}
