/*
 * Relays application and activity lifecycle calls to listener lists. onAppAttachBaseContext has to
 * run first. It loads plugin info, stores the SDK params and metadata on the host, starts
 * DevlogReporter and builds the application listeners by reflection from class names in metadata,
 * and later app callbacks use that list. Activity callbacks reach activityListeners in order. The
 * handler tracks the current activity so it can install the core back hook in onCreate and again
 * on each onResume when any listener asks for it. onSystemBack asks every listener and reports
 * whether any consumed the back, and onDestroy clears the gesture hook and forgets the activity.
 */
package com.zenvodor.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.zenvodor.sdk.callback.IActivityListener;
import com.zenvodor.sdk.callback.IApplicationListener;
import com.zenvodor.sdk.manager.Factory;
import com.zenvodor.sdk.utils.Logger;
import com.zenvodor.sdk.utils.Tools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkLifecycleHandler {
    private static final String DEFAULT_PKG_NAME = "com.zenvodor.sdk";
    /**
     * Metadata key whose value is a comma-separated list of channel application listener class
     * names.
     */
    private static final String APP_PROXY_NAME = "zenvodor_application_proxy";
    /**
     * Metadata key holding a single application listener class name for the game.
     */
    private static final String APP_GAME_NAME = "zenvodor_game_application";

    private final SdkHost host;
    /**
     * Activity listeners are only added, through addActivityListener, and never removed.
     * Application listeners are rebuilt on each attach.
     */
    private final List<IActivityListener> activityListeners = new CopyOnWriteArrayList<>();
    private final List<IApplicationListener> applicationListeners = new CopyOnWriteArrayList<>();
    private final CoreSystemBack coreSystemBack = new CoreSystemBack();
    /**
     * Set by onCreate, onStart and installCoreSystemBack, cleared by onDestroy, and read by
     * onResume to reinstall the back hook.
     */
    private Activity hostActivity;

    public SdkLifecycleHandler(SdkHost host) {
        this.host = host;
    }

    public void addActivityListener(IActivityListener listener) {
        if (listener != null && !activityListeners.contains(listener)) {
            activityListeners.add(listener);
        }
    }

    public void onAppAttachBaseContext(Application app, Context base) {
        // Clearing first means a repeated attach replaces the list instead of adding the same
        // listeners again.
        applicationListeners.clear();
        Factory.getInstance().loadPluginInfo(base);
        host.setSdkParams(Factory.getInstance().getSDKParams(base));
        host.setMetaData(Factory.getInstance().getMetaData(base));
        Bundle metaData = host.getMetaData();
        if (metaData != null) {
            for (String key : metaData.keySet()) {
                Logger.d("metaData: key = " + key);
                Logger.d("metaData: value = " + metaData.get(key));
            }
        }

        // DevlogReporter starts only after the SDK params are stored, because it is given those
        // params.
        DevlogReporter.start(base, host.getSdkParams());

        if (metaData != null && metaData.containsKey(APP_PROXY_NAME)) {
            String proxyClassNames = metaData.getString(APP_PROXY_NAME);
            // For example, "a.B,,.C" yields "a.B" and ".C" (which resolves to
            // "com.zenvodor.sdk.C"), and the empty piece is skipped. Pieces are not trimmed, so a
            // space after a comma stays in the class name.
            String[] classNames = proxyClassNames != null ? proxyClassNames.split(",") : new String[0];
            for (String className : classNames) {
                if (!TextUtils.isEmpty(className)) {
                    Logger.d("添加渠道SDK的 Application listener :" + className);
                    IApplicationListener listener = createApplicationInstance(app, className);
                    if (listener != null) {
                        applicationListeners.add(listener);
                    }
                }
            }
        }
        // The game listener is added after the channel listeners, so it receives each application
        // callback after them.
        if (metaData != null && metaData.containsKey(APP_GAME_NAME)) {
            String className = metaData.getString(APP_GAME_NAME);
            IApplicationListener listener = createApplicationInstance(app, className);
            if (listener != null) {
                Logger.d("添加游戏的 Application listener :" + className);
                applicationListeners.add(listener);
            }
        }

        // Listeners receive attach only after the host already holds the SDK params and metadata.
        for (IApplicationListener listener : applicationListeners) {
            listener.onAppAttachBaseContext(app, base);
        }
    }

    public void onAppCreate(Application app) {
        // The application is stored on the host before any listener sees onAppCreate.
        host.setApplication(app);
        for (IApplicationListener listener : applicationListeners) {
            listener.onAppCreate(app);
        }
    }

    public void onAppConfigurationChanged(Configuration newConfig) {
        for (IApplicationListener listener : applicationListeners) {
            listener.onProxyConfigurationChanged(newConfig);
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        hostActivity = activity;
        Logger.d("onCreate: ??? & " + activityListeners.size());
        for (IActivityListener listener : activityListeners) {
            listener.onCreate(activity, savedInstanceState);
        }
        installCoreSystemBack(activity);
    }

    public void onStart(Activity activity) {
        hostActivity = activity;
        for (IActivityListener listener : activityListeners) {
            listener.onStart(activity);
        }
    }

    public void onResume() {
        for (IActivityListener listener : activityListeners) {
            listener.onResume();
        }
        Activity activity = hostActivity;
        if (activity != null) {
            // Reinstalling on every resume is harmless: the key wrapper check and the gesture
            // re-registration keep repeats from stacking.
            installCoreSystemBack(activity);
        }
    }

    public void onPause() {
        for (IActivityListener listener : activityListeners) {
            listener.onPause();
        }
    }

    public void onStop() {
        for (IActivityListener listener : activityListeners) {
            listener.onStop();
        }
    }

    public void onDestroy() {
        for (IActivityListener listener : activityListeners) {
            listener.onDestroy();
        }
        // clear removes only the gesture hook, and the key wrapper stays on the destroyed
        // activity's window.
        coreSystemBack.clear();
        hostActivity = null;
    }

    public void installCoreSystemBack(Activity activity) {
        hostActivity = activity;
        // The listeners are asked on each call, so the hook is installed once any listener starts
        // returning true from useCoreSystemBack.
        coreSystemBack.installIfNeeded(activity, wantsCoreSystemBack());
    }

    public void onRestart() {
        for (IActivityListener listener : activityListeners) {
            listener.onRestart();
        }
    }

    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        for (IActivityListener listener : activityListeners) {
            listener.onSaveInstanceState(outState, outPersistentState);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (IActivityListener listener : activityListeners) {
            listener.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IActivityListener listener : activityListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IActivityListener listener : activityListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onNewIntent(Intent intent) {
        for (IActivityListener listener : activityListeners) {
            listener.onNewIntent(intent);
        }
    }

    public boolean onSystemBack(Activity activity) {
        boolean handled = false;
        // Every listener is called even after one returns true. A listener that throws is logged
        // and counts as not handled, so answers of false, true and a throw give true.
        for (IActivityListener listener : activityListeners) {
            try {
                if (listener.onSystemBack(activity)) {
                    handled = true;
                }
            } catch (Throwable t) {
                Logger.e("onSystemBack failed", t);
            }
        }
        return handled;
    }

    private boolean wantsCoreSystemBack() {
        for (IActivityListener listener : activityListeners) {
            try {
                // The first true answer wins. A listener that throws is skipped, and if none
                // answers true the hook is not wanted.
                if (listener.useCoreSystemBack()) {
                    return true;
                }
            } catch (Throwable t) {
                Logger.e("useCoreSystemBack failed", t);
            }
        }
        return false;
    }

    private IApplicationListener createApplicationInstance(Application app, String className) {
        if (className == null || Tools.isNullOrEmpty(className)) {
            return null;
        }
        // A leading dot is resolved against DEFAULT_PKG_NAME, so ".Foo" becomes
        // "com.zenvodor.sdk.Foo".
        if (className.startsWith(".")) {
            className = DEFAULT_PKG_NAME + className;
        }
        try {
            // The class needs an accessible no-argument constructor. A class that does not
            // implement IApplicationListener throws ClassCastException, which none of the catches
            // below handles.
            return (IApplicationListener) Class.forName(className).newInstance();
        } catch (ClassNotFoundException error) {
            Logger.e("createApplicationInstance error, ClassNotFoundException :" + className + "\nerror =" + error);
            return null;
        } catch (InstantiationException error) {
            Logger.e("createApplicationInstance error, InstantiationException :" + className + "\nerror =" + error);
            return null;
        } catch (IllegalAccessException error) {
            Logger.e("createApplicationInstance error, IllegalAccessException :" + className + "\nerror =" + error);
            return null;
        }
    }

}
