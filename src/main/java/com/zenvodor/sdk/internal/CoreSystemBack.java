/*
 * Hooks the system back key by wrapping the activity window's callback, and on API 33+ also hooks
 * the back gesture through CoreSystemBackGesture. Both routes meet in dispatch. dispatch drops
 * repeats that arrive within 400 ms, then asks ZenvodorSDK.onSystemBack whether a listener
 * consumed the back. A false answer makes the key path call activity.onBackPressed, and the
 * gesture class does the same. Nothing is installed unless the caller passes wantsCoreBack true,
 * and clear removes only the gesture hook, so the window wrapper stays in place.
 */
package com.zenvodor.sdk.internal;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.utils.Logger;

/**
 * Routes the system back key, and the back gesture on API 33+, into ZenvodorSDK.onSystemBack.
 */
final class CoreSystemBack {
    /**
     * Back signals closer together than this count as one press. For example, a key up at 1000 ms
     * followed by a gesture at 1300 ms dispatches only once.
     */
    private static final long DUPLICATE_WINDOW_MS = 400L;

    /**
     * Starts at 0, so the first dispatch passes once device uptime exceeds 400 ms. It is shared by
     * the key and gesture paths, which is what lets them de-duplicate each other.
     */
    private long lastDispatchUptime;

    CoreSystemBack() {
    }

    void installIfNeeded(Activity activity, boolean wantsCoreBack) {
        if (!wantsCoreBack) {
            return;
        }
        installKey(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            installGesture(activity);
        }
    }

    void clear() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clearGesture();
        }
    }

    private void installKey(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        Window.Callback callback = window.getCallback();
        // The instanceof check stops repeated installs, from onCreate and every onResume, from
        // stacking one wrapper on another.
        if (callback == null || callback instanceof BackKeyCallback) {
            return;
        }
        Logger.d("install system back key");
        window.setCallback(new BackKeyCallback(callback, activity));
    }

    private void installGesture(Activity activity) {
        CoreSystemBackGesture.install(activity, this::dispatch);
    }

    private void clearGesture() {
        CoreSystemBackGesture.clear();
    }

    boolean dispatch(Activity activity) {
        long now = SystemClock.uptimeMillis();
        if (now - lastDispatchUptime < DUPLICATE_WINDOW_MS) {
            Logger.d("system back duplicated");
            // A duplicate reports consumed, so the caller does not also run the default back
            // handling.
            return true;
        }
        lastDispatchUptime = now;
        Logger.d("system back");
        try {
            return ZenvodorSDK.getInstance().onSystemBack(activity);
        } catch (Throwable t) {
            Logger.e("core system back failed", t);
            // A failing SDK call also counts as consumed, so a crash inside a listener never falls
            // through to onBackPressed.
            return true;
        }
    }

    private final class BackKeyCallback extends WindowCallbackWrapper {
        private final Activity activity;

        BackKeyCallback(Window.Callback wrapped, Activity activity) {
            super(wrapped);
            this.activity = activity;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                return super.dispatchKeyEvent(event);
            }
            // Every back key event is consumed, including DOWN and canceled UP. Only a
            // non-canceled UP dispatches, so one press dispatches once. A back that no listener
            // consumed gets the activity's default handling, as the gesture does.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && !dispatch(activity)) {
                activity.onBackPressed();
            }
            return true;
        }
    }
}
