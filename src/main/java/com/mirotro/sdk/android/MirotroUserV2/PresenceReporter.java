/*
 * Sends a presence ping to the server right after login and then every 60 seconds, as long as a
 * user is logged in and the app counts as in the foreground. start stores the app id and token,
 * registers activity lifecycle callbacks once, and posts an immediate tick on a main-thread
 * Handler. Each tick reports once and then reposts itself with a delay. The lifecycle callbacks
 * count started activities and flip the foreground flag when that count changes between empty and
 * non-empty, which either cancels the queued tick or fires a fresh one. stop clears the
 * credentials and cancels ticks but leaves the callbacks registered, and each public step catches
 * Throwable and only logs it.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mirotro.sdk.android.HttpUtils;
import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class PresenceReporter {
    private static final String TAG = "[PresenceReporter]";
    /**
     * Delay between pings after the first one.
     */
    private static final long INTERVAL_MS = 60_000L;

    /**
     * Single shared instance; its Handler and lifecycle registration are reused by every start and
     * stop.
     */
    private static final PresenceReporter INSTANCE = new PresenceReporter();

    /**
     * Bound to the main looper, so ticks and reports run on the main thread whichever thread
     * called start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can cancel whatever copy is queued before a new
     * one is posted.
     */
    private final Runnable tickRunnable = this::onTick;

    /**
     * Volatile because ticks read these on the main thread while the synchronized public methods
     * write them; a tick reports only when both flags are true.
     */
    private volatile boolean loggedIn = false;
    private volatile boolean foreground = true;
    private volatile String appId = "";
    private volatile String uidToken = "";

    /**
     * Written under start's lock; callbacks are never unregistered, so once true it stays true.
     */
    private boolean lifecycleRegistered = false;
    /**
     * Weak keys let activities that are no longer referenced drop out without a remove; the size
     * going from 0 to 1 and back to 0 marks foreground and background.
     */
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<>());

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Android delivers lifecycle callbacks on the main thread, the same thread the Handler
            // runs ticks on.
            try {
                startedActivities.add(activity);
                // Only the 0 to 1 transition changes state. Further activities just join the set.
                if (startedActivities.size() == 1) {
                    setForeground(true);
                }
            } catch (Throwable t) {
                logQuiet("onActivityStarted", t);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            try {
                // Stops of activities that started before registration and were not counted (such
                // as the login screen, finished once the login is reported) leave the set as it is.
                startedActivities.remove(activity);
                // An empty set means no counted activity is visible, so the queued tick is
                // cancelled until some activity starts again.
                if (startedActivities.isEmpty()) {
                    setForeground(false);
                }
            } catch (Throwable t) {
                logQuiet("onActivityStopped", t);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    private PresenceReporter() {
    }

    public static PresenceReporter getInstance() {
        return INSTANCE;
    }

    /**
     * A blank app id or token makes start return without changing anything, so an earlier session
     * keeps running with its old values; stored values are trimmed.
     */
    public synchronized void start(Context context, String appId, String uidToken) {
        try {
            String safeAppId = appId == null ? "" : appId.trim();
            String safeUidToken = uidToken == null ? "" : uidToken.trim();
            if (safeAppId.isEmpty() || safeUidToken.isEmpty()) {
                MirotroLog.logD(TAG + " start 跳过：appId/token 为空");
                return;
            }

            this.appId = safeAppId;
            this.uidToken = safeUidToken;
            // Calling start again replaces the values and restarts the schedule, because
            // ensureLifecycle registers only once.
            this.loggedIn = true;
            // The app is assumed to be in the foreground at login, so the first ping goes out
            // without waiting for an activity to start.
            this.foreground = true;

            ensureLifecycle(context);
            MirotroLog.logD(TAG + " start appId=" + safeAppId);
            // 启动立刻触发一次
            reschedule(true);
        } catch (Throwable t) {
            logQuiet("start", t);
        }
    }

    public synchronized void stop() {
        try {
            // The callbacks and activity set stay in place for a later start; a tick already
            // running sees loggedIn false and does not post a successor.
            this.loggedIn = false;
            this.appId = "";
            this.uidToken = "";
            handler.removeCallbacks(tickRunnable);
            MirotroLog.logD(TAG + " stop");
        } catch (Throwable t) {
            logQuiet("stop", t);
        }
    }

    public synchronized void updateToken(String uidToken) {
        try {
            String safeUidToken = uidToken == null ? "" : uidToken.trim();
            // A blank token is ignored, so a bad refresh cannot wipe a working one; the new token
            // is used from the next tick, the schedule is not touched, and this does not set
            // loggedIn.
            if (safeUidToken.isEmpty()) {
                return;
            }
            this.uidToken = safeUidToken;
        } catch (Throwable t) {
            logQuiet("updateToken", t);
        }
    }

    private void setForeground(boolean fg) {
        try {
            // Only real changes act: going to the foreground pings at once and restarts the
            // 60-second cycle, while going to the background cancels the queued tick.
            if (foreground != fg) {
                foreground = fg;
                MirotroLog.logD(TAG + " foreground=" + fg);
                if (fg) {
                    reschedule(true);
                } else {
                    handler.removeCallbacks(tickRunnable);
                }
            }
        } catch (Throwable t) {
            logQuiet("setForeground", t);
        }
    }

    private void ensureLifecycle(Context context) {
        try {
            // Later calls return here, so registration happens at most once.
            if (lifecycleRegistered) {
                return;
            }
            Application app = resolveApplication(context);
            if (app == null) {
                MirotroLog.logD(TAG + " 无法注册前后台监听：Application 为空");
                return;
            }
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            // Set only after registration succeeds, so when no Application was found a later start
            // tries again.
            lifecycleRegistered = true;
            // 注册时默认认为已处于前台: the given activity counts as started
            startedActivities.clear();
            // Only an Activity context is seeded; any other context leaves the set empty, so the
            // first activity that starts later counts as the 0 to 1 step.
            if (context instanceof Activity) {
                startedActivities.add((Activity) context);
            }
        } catch (Throwable t) {
            logQuiet("ensureLifecycle", t);
        }
    }

    private static Application resolveApplication(Context context) {
        try {
            // Tries the context itself, then its application context, then the activity held by
            // MirotroLogic; null only when all three fail or throw.
            if (context instanceof Application) {
                return (Application) context;
            }
            if (context != null && context.getApplicationContext() instanceof Application) {
                return (Application) context.getApplicationContext();
            }

            Activity activity = MirotroLogic.getInstance().getContext();
            if (activity != null && activity.getApplication() != null) {
                return activity.getApplication();
            }
        } catch (Throwable t) {
            logQuiet("resolveApplication", t);
        }
        return null;
    }

    private synchronized void reschedule(boolean immediate) {
        try {
            // Cancelling first keeps at most one tick queued; with either flag false nothing new
            // is posted.
            handler.removeCallbacks(tickRunnable);
            if (!loggedIn || !foreground) {
                return;
            }
            if (immediate) {
                // post runs the tick on a later turn of the main loop, not inside this call.
                handler.post(tickRunnable);
            } else {
                handler.postDelayed(tickRunnable, INTERVAL_MS);
            }
        } catch (Throwable t) {
            logQuiet("reschedule", t);
        }
    }

    private void onTick() {
        try {
            // Drops a tick that was queued before a stop or a switch to the background.
            if (!loggedIn || !foreground) {
                return;
            }
            reportOnce();
            // 下一次
            handler.removeCallbacks(tickRunnable);
            // The flags are read again after the report, and any queued copy was just removed, so
            // each tick leaves at most one successor 60 seconds later.
            if (loggedIn && foreground) {
                handler.postDelayed(tickRunnable, INTERVAL_MS);
            }
        } catch (Throwable t) {
            logQuiet("onTick", t);
        }
    }

    private void reportOnce() {
        try {
            // Each volatile field is read once, so one request uses a single token and app id even
            // if updateToken runs meanwhile.
            String token = uidToken;
            String appIdValue = appId;
            if (token == null || token.isEmpty() || appIdValue == null || appIdValue.isEmpty()) {
                return;
            }

            // 拼接 presence 接口地址：base + /service_user/api/v3/appUser/presence
            String baseUrl;
            try {
                baseUrl = MirotroLogic.getInstance().GetBaseUrl();
            } catch (Throwable t) {
                logQuiet("GetBaseUrl", t);
                baseUrl = "";
            }
            // A failing or null base URL becomes empty, which leaves only the path as the URL; the
            // request is still attempted.
            if (baseUrl == null) {
                baseUrl = "";
            }
            String url = baseUrl;
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            url = url + "/service_user/api/v3/appUser/presence";

            Map<String, Object> body = new HashMap<>();
            body.put("appId", appIdValue);
            body.put("platform", "android");

            Map<String, String> headers = new HashMap<>();
            // The token travels as a Bearer credential; the body carries only the app id and
            // platform.
            headers.put("Authorization", "Bearer " + token);

            MirotroLog.logD(TAG + " ping url=" + url);
            // The outcome is only logged: a failed ping is not retried, and the next try is the
            // next scheduled tick.
            HttpUtils.post(url, body, headers, new HttpUtils.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        MirotroLog.logD(TAG + " ping ok: " + response);
                    } catch (Throwable t) {
                        logQuiet("onSuccess", t);
                    }
                }

                @Override
                public void onError(String error) {
                    try {
                        MirotroLog.logD(TAG + " ping fail: " + error);
                    } catch (Throwable t) {
                        logQuiet("onError", t);
                    }
                }
            });
        } catch (Throwable t) {
            logQuiet("reportOnce", t);
        }
    }

    /**
     * Logs a swallowed error; if logging itself fails, that failure is dropped too, so this never
     * throws.
     */
    private static void logQuiet(String where, Throwable t) {
        try {
            MirotroLog.logD(TAG + " " + where + " ignored: " + (t == null ? "null" : t.getMessage()));
        } catch (Throwable ignored) {
        }
    }
}
