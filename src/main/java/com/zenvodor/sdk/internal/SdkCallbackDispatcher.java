/*
 * Sends SDK results to every registered IZenvodorSDKListener, with one dispatch method per kind of
 * callback. Each dispatch first passes the result to DevlogReporter under a short label, then
 * calls the listeners in the order they were registered. Exceptions from listeners are not caught
 * here, so one that throws stops the remaining listeners for that event.
 */
package com.zenvodor.sdk.internal;

import com.zenvodor.sdk.callback.IZenvodorSDKListener;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.callback.RBase;
import com.zenvodor.sdk.callback.RInit;
import com.zenvodor.sdk.callback.RPay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkCallbackDispatcher {
    /**
     * A copy-on-write list, so each dispatch loop works on a snapshot. A listener added during a
     * dispatch is not called by that loop, and iterating needs no lock.
     */
    private final List<IZenvodorSDKListener> listeners = new CopyOnWriteArrayList<>();

    public void addSdkListener(IZenvodorSDKListener listener) {
        // Null listeners and ones already present, compared by equals, are ignored, so a listener
        // is never called twice for one event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void dispatchError(RBase result) {
        // The trace runs before the listeners, so the result is logged even if a listener throws.
        trace("error", result);
        for (IZenvodorSDKListener listener : listeners) {
            listener.onError(result);
        }
    }

    public void dispatchInitResult(RInit result) {
        trace("init", result);
        for (IZenvodorSDKListener listener : listeners) {
            listener.onInitResult(result);
        }
    }

    public void dispatchChannelLoginResult(RAuth result) {
        trace("channelLogin", result);
        for (IZenvodorSDKListener listener : listeners) {
            listener.onChannelLoginResult(result);
        }
    }

    public void dispatchAuthResult(RAuth result) {
        trace("auth", result);
        for (IZenvodorSDKListener listener : listeners) {
            listener.onAuthResult(result);
        }
    }

    public void dispatchChannelUserInfo(RAuth result) {
        trace("channelUserInfo", result);
        for (IZenvodorSDKListener listener : listeners) {
            listener.onChannelUserInfo(result);
        }
    }

    public void dispatchLogout(RBase result) {
        trace("logout", result);
        for (IZenvodorSDKListener listener : listeners) {
            listener.onLogout(result);
        }
    }

    public void dispatchExit(RBase result) {
        trace("exit", result);
        for (IZenvodorSDKListener listener : listeners) {
            listener.onExit(result);
        }
    }

    public void dispatchTimeOut(RBase result) {
        trace("timeout", result);
        for (IZenvodorSDKListener listener : listeners) {
            listener.onTimeOutResult(result);
        }
    }

    public void dispatchPayResult(RPay result) {
        trace("pay", result);
        for (IZenvodorSDKListener listener : listeners) {
            listener.onPayResult(result);
        }
    }

    public void dispatchCheckForUpdates(RBase result) {
        trace("checkForUpdates", result);
        for (IZenvodorSDKListener listener : listeners) {
            listener.onCheckForUpdates(result);
        }
    }

    public void dispatchQueryAntiAddiction(RBase result) {
        trace("antiAddiction", result);
        for (IZenvodorSDKListener listener : listeners) {
            listener.onQueryAntiAddiction(result);
        }
    }

    public void dispatchGuestLoginEvent() {
        // A guest login has no result object, so it is logged through offer with fixed tags
        // instead of through trace.
        DevlogReporter.offer("i", "[xinyousdk]", "guestLogin");
        for (IZenvodorSDKListener listener : listeners) {
            listener.onGuestLoginEvent();
        }
    }

    private void trace(String method, RBase result) {
        // The label is the short name passed by each dispatcher, which differs from the listener
        // method in cases such as "antiAddiction" and "timeout".
        DevlogReporter.onCallback(method, result);
    }
}
