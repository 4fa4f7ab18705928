/*
 * Tests the core SDK singleton without a real game. startWith rebuilds the SDK from in-memory
 * asset files and inits it from a game activity; the files include a properties profile, a channel
 * file, or a plugin XML built by plugins. The nested listener and plugin classes are named in that
 * config or in metadata, so the SDK creates them. They write to the shared calls list, which each
 * test compares with the exact calls and order it expects. tearDown clears that list, the device
 * ids and the singletons, so no test sees another's state.
 */
package com.zenvodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;

import com.zenvodor.sdk.callback.IActivityListener;
import com.zenvodor.sdk.callback.IApplicationListener;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.internal.DeviceIdStore;
import com.zenvodor.sdk.plugin.IPluginAnalytics;
import com.zenvodor.sdk.plugin.IPluginOaid;
import com.zenvodor.sdk.plugin.IPluginShare;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Zenvodor core as a game drives it: app start, plugins, back key, channel identity, results. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Static because the SDK creates the plugins and the app listener from their class names, and
     * only this list links them back to the test.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public static class AppListener implements IApplicationListener {
        @Override public void onAppCreate(Application app) { calls.add("appCreate"); }
        @Override public void onAppAttachBaseContext(Context context) { calls.add("appAttach"); }
        @Override public void onProxyConfigurationChanged(Configuration newConfig) { calls.add("appConfig"); }
    }

    public static class SharePlugin implements IPluginShare {
        @Override public void init() { calls.add("share.init"); }
        @Override public String getName() { return "wechat"; }
        @Override public void shareText(String content) { calls.add("text:" + content); }
        @Override public void shareImage(String imageUrl, String title) { calls.add("image:" + imageUrl + "," + title); }
        @Override public void shareLink(String linkUrl, String title, String content) { calls.add("link:" + linkUrl + "," + title + "," + content); }
        @Override public boolean isSupportMethod(String methodName) { return true; }
        @Override public String getVersion() { return "1"; }
        @Override public void release() { }
    }

    public static class AnalyticsPlugin implements IPluginAnalytics {
        @Override public void init() { calls.add("analytics.init"); }
        @Override public void trackEvent(String eventName, String value) { calls.add("event:" + eventName + "=" + value); }
        @Override public void trackEvent(String eventName, Map<String, Object> params) { calls.add("event:" + eventName + "=" + params); }
        @Override public void trackEvent(String eventName, JSONObject params) { calls.add("event:" + eventName + "=" + params); }
        @Override public boolean isSupportMethod(String methodName) { return true; }
        @Override public String getVersion() { return "1"; }
        @Override public void release() { }
    }

    public static class OaidPlugin implements IPluginOaid {
        /**
         * The OAID is given with surrounding spaces and the AAID as null; the test below expects
         * "oaid-1" trimmed and "" for the AAID.
         */
        @Override public void init() { DeviceIdStore.updateFromPlugin(" oaid-1 ", "vaid-1", null); }
        @Override public boolean isSupportMethod(String methodName) { return true; }
        @Override public String getVersion() { return "1"; }
        @Override public void release() { }
    }

    static class BackListener implements IActivityListener {
        @Override public void onCreate(Activity activity, Bundle savedInstanceState) { calls.add("onCreate"); }
        @Override public void onStart(Activity activity) { calls.add("onStart"); }
        @Override public void onResume() { calls.add("onResume"); }
        @Override public void onPause() { calls.add("onPause"); }
        @Override public void onStop() { calls.add("onStop"); }
        @Override public void onRestart() { }
        @Override public void onDestroy() { calls.add("onDestroy"); }
        @Override public void onNewIntent(Intent intent) { }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }
        @Override public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) { }
        @Override public void onRestoreInstanceState(Bundle savedInstanceState) { }
        /**
         * Returning true lets the SDK's own back handling run and call onSystemBack.
         */
        @Override public boolean useCoreSystemBack() { return true; }
        @Override public boolean onSystemBack(Activity activity) { calls.add("back"); return true; }
    }

    @After
    public void tearDown() {
        calls.clear();
        // DeviceIdStore is static, so the ids set by OaidPlugin would otherwise last into the next
        // test.
        DeviceIdStore.updateFromPlugin("", "", "");
        TestSupport.resetSingletons();
    }

    /**
     * Entries come in name, type pairs: plugins("A", "4") gives <config><plugin name="A"
     * type="4"/></config>, and an odd count throws on entries[i + 1].
     */
    private static String plugins(String... entries) {
        StringBuilder xml = new StringBuilder("<config>");
        for (int i = 0; i < entries.length; i += 2) {
            xml.append("<plugin name=\"").append(entries[i]).append("\" type=\"").append(entries[i + 1]).append("\"/>");
        }
        return xml.append("</config>").toString();
    }

    /** A fresh SDK started with the given assets, as the application does, then init from a game activity. */
    private static Activity startWith(Map<String, String> files) {
        // Resetting first makes the restart read only the given files, not what the previous start
        // loaded.
        TestSupport.resetSingletons();
        TestSupport.startApp(TestSupport.assets(files));
        Activity activity = Robolectric.buildActivity(TestSupport.GameActivity.class).setup().get();
        ZenvodorSDK.getInstance().init(activity);
        return activity;
    }

    @Test
    public void applicationStartLoadsConfigAndForwardsLifecycle() {
        // The demo app's own start: params from zenvodor_profile.properties.
        assertEquals("10001", ZenvodorSDK.getInstance().getAppId());
        assertEquals(1, ZenvodorSDK.getInstance().getEnv());

        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // metaData can be null in Robolectric's package info, so a bundle is created first. The
        // listener's class name is then put in it for the SDK to read at startup.
        info.metaData = info.metaData == null ? new Bundle() : info.metaData;
        info.metaData.putString("zenvodor_game_application", AppListener.class.getName());
        Map<String, String> files = new HashMap<>();
        files.put("zenvodor_profile.properties", "appId=42\nappKey=k\n");
        startWith(files);
        assertEquals("42", ZenvodorSDK.getInstance().getAppId());
        assertEquals(AppListener.class.getName(), ZenvodorSDK.getInstance().getMetaData().getString("zenvodor_game_application"));
        ZenvodorSDK.getInstance().onAppConfigurationChanged(app, new Configuration());
        // Attach comes before create during startup; the config change is forwarded only by the
        // explicit call above.
        assertEquals(List.of("appAttach", "appCreate", "appConfig"), calls);

        calls.clear();
        // The lifecycle calls are made directly on the SDK, and each must reach the listener once,
        // in call order.
        ZenvodorSDK.getInstance().setActivityListener(new BackListener());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZenvodorSDK.getInstance().onCreate(activity, null);
        ZenvodorSDK.getInstance().onStart(activity);
        ZenvodorSDK.getInstance().onResume();
        ZenvodorSDK.getInstance().onPause();
        ZenvodorSDK.getInstance().onStop();
        ZenvodorSDK.getInstance().onDestroy();
        assertEquals(List.of("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"), calls);
    }

    @Test
    public void shareAnalyticsAndOaidReachConfiguredPlugins() {
        startWith(Map.of("zenvodor_config.xml", plugins(
                SharePlugin.class.getName(), "4", AnalyticsPlugin.class.getName(), "5", OaidPlugin.class.getName(), "6")));
        ZenvodorSDK sdk = ZenvodorSDK.getInstance();
        // getSharePluginNames returns an array, wrapped here to compare with a list.
        assertEquals(List.of("wechat"), List.of(sdk.getSharePluginNames()));
        assertEquals("oaid-1", sdk.getOAID());
        assertEquals("vaid-1", sdk.getVAID());
        assertEquals("", sdk.getAAID());

        calls.clear();
        sdk.shareText("wechat", "hello");
        // The SDK takes title then path, while the plugin receives path then title, as the
        // expected "image:/sdcard/a.png,pic" shows.
        sdk.shareImage("wechat", "pic", "/sdcard/a.png");
        sdk.shareLink("wechat", "T", "C", "https://example.com/x");
        // With an empty fourth argument, shareMedia reaches the plugin as an image share of the
        // fifth argument, titled with the second.
        sdk.shareMedia("wechat", "T", "C", "", "/sdcard/t.png");
        // A string value reaches the plugin's String overload unchanged.
        sdk.trackEvent("level", "{\"n\":1}");
        // Refused: empty text, a URL that is not http(s), an unknown plugin.
        sdk.shareText("wechat", "  ");
        sdk.shareLink("wechat", "T", "C", "ftp://example.com");
        sdk.shareText("qq", "hello");
        // The three refused calls add nothing, so exactly five entries remain, in call order.
        assertEquals(List.of("text:hello", "image:/sdcard/a.png,pic", "link:https://example.com/x,T,C",
                "image:/sdcard/t.png,T", "event:level={\"n\":1}"), calls);
    }

    @Test
    public void backKeyReachesListenersOncePerPress() {
        // On the first press calls holds one entry after the add, so the method returns true and
        // consumes the press. On the second press it holds two, so it returns false.
        ZenvodorSDK.getInstance().setActivityListener(new BackListener() {
            // the second press is left to the activity
            @Override public boolean onSystemBack(Activity activity) { calls.add("back"); return calls.size() < 2; }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZenvodorSDK.getInstance().onCreate(activity, null);
        // Without this, the onCreate entry would count toward the size, and the first press would
        // already return false.
        calls.clear();
        for (int press = 0; press < 2; press++) {
            assertFalse(activity.isFinishing());
            // Presses 500 ms apart (Robolectric's clock starts at 100 ms, inside the duplicate window).
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Down and up together form one press; the expected list holds one back per press, not
            // one per key event.
            activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertEquals(List.of("back", "back"), calls);
        // The second press was not consumed, so the activity handled it and finished.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelMappingRules() {
        startWith(Map.of("zenvodor_channel.properties", "name=Store\ncode=vivo\n"));
        ZenvodorSDK sdk = ZenvodorSDK.getInstance();
        // With name and code given, the code value also becomes the distribution and login
        // channel, and amountOnly defaults to false.
        assertEquals("Store", sdk.getChannelName());
        assertEquals("vivo", sdk.getChannelCode());
        assertEquals("vivo", sdk.getDistChannel());
        assertEquals("vivo", sdk.getLoginChannel());
        assertTrue(!sdk.isAmountOnly());

        startWith(Map.of("zenvodor_channel.properties", "distChannel=mirotro\nloginChannel=google\namountOnly=YES\n"));
        // Without a code the channel code falls back to "zenvodor". loginChannel is taken as
        // given, amountOnly=YES reads as true, and distChannel is not checked.
        assertEquals("zenvodor", ZenvodorSDK.getInstance().getChannelCode());
        assertEquals("google", ZenvodorSDK.getInstance().getLoginChannel());
        assertTrue(ZenvodorSDK.getInstance().isAmountOnly());
    }

    @Test
    public void callbackJson() throws Exception {
        // The null fourth argument adds nothing to data, which holds exactly the three keys
        // asserted below.
        RAuth auth = RAuth.success("vivo", "42", "tok", null);
        JSONObject json = new JSONObject(auth.toJsonString());
        assertEquals(0, json.getInt("code"));
        assertEquals("success", json.getString("message"));
        assertEquals("{\"channelName\":\"vivo\",\"channelUid\":\"42\",\"channelToken\":\"tok\"}",
                json.getJSONObject("data").toString());
        JSONObject failure = new JSONObject(RAuth.failure(4, "cancel").toJsonString());
        assertEquals(4, failure.getInt("code"));
        // A failure keeps its code and message and carries an empty data object rather than none.
        assertEquals(0, failure.getJSONObject("data").length());
    }
}
