/*
 * Keeps a single static OnBackInvokedCallback registered at overlay priority on at most one
 * activity, with that activity and the dispatch predicate held in static fields. install moves the
 * hook to a new activity and re-registers it, and clear unregisters it and drops all three fields.
 * When the predicate reports the back as not consumed, onInvoked unregisters its own callback,
 * calls onBackPressed so the default handling runs, and then registers again if the same activity
 * is still hooked.
 */
package com.zenvodor.sdk.internal;

import android.app.Activity;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.zenvodor.sdk.utils.Logger;

import java.util.function.Predicate;

final class CoreSystemBackGesture {
    private static OnBackInvokedCallback callback;
    private static Activity hookedActivity;
    private static Predicate<Activity> dispatch;

    private CoreSystemBackGesture() {
    }

    static void install(Activity activity, Predicate<Activity> callbackDispatch) {
        // The predicate is replaced on every install. The callback object is created once and
        // reused so that each unregister call names the exact registered instance.
        dispatch = callbackDispatch;
        if (callback == null) {
            Logger.d("install system back gesture");
            callback = CoreSystemBackGesture::onInvoked;
        }
        OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
        Activity oldActivity = hookedActivity;
        // Only a different activity is unhooked here. The same activity is handled by the
        // unregister-then-register step below.
        if (oldActivity != null && oldActivity != activity) {
            unregister(oldActivity);
        }
        try {
            // Unregistering first keeps a repeated install on the same activity from registering
            // the callback twice.
            dispatcher.unregisterOnBackInvokedCallback(callback);
        } catch (Throwable ignored) {
        }
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
        hookedActivity = activity;
    }

    static void clear() {
        Activity activity = hookedActivity;
        if (activity != null) {
            unregister(activity);
        }
        callback = null;
        hookedActivity = null;
        dispatch = null;
    }

    private static void onInvoked() {
        Activity activity = hookedActivity;
        Predicate<Activity> callbackDispatch = dispatch;
        // With no hooked activity or predicate, or when the predicate returns true for consumed,
        // the gesture ends here.
        if (activity == null || callbackDispatch == null || callbackDispatch.test(activity)) {
            return;
        }
        Logger.d("system back not consumed");
        OnBackInvokedCallback currentCallback = callback;
        OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
        if (currentCallback != null) {
            try {
                // The callback is unregistered around onBackPressed so that the default handling
                // runs without this overlay callback in place.
                dispatcher.unregisterOnBackInvokedCallback(currentCallback);
            } catch (Throwable ignored) {
            }
        }
        try {
            activity.onBackPressed();
        } catch (Throwable t) {
            Logger.e("default system back failed", t);
        }
        // If install or clear moved the hook while onBackPressed ran, registering again here would
        // leave a stale callback on the old activity.
        if (currentCallback != null && hookedActivity == activity) {
            try {
                dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, currentCallback);
            } catch (Throwable t) {
                Logger.e("restore system back failed", t);
            }
        }
    }

    private static void unregister(Activity activity) {
        if (callback == null) {
            return;
        }
        try {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
        } catch (Throwable t) {
            Logger.d("unregister core back: " + t.getMessage());
        }
    }
}
