package com.mirotro.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserActivity;
import com.zenvodor.sdk.TestSupport;
import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.IZenvodorSDKListener;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.callback.RBase;
import com.zenvodor.sdk.callback.RInit;
import com.zenvodor.sdk.callback.RPay;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.MirotroServer;

/**
 * Plays the game and the Dart module for Mirotro tests, with the demo configuration and a
 * {@link MirotroServer} on an ephemeral port. Use one per test and {@link #close()} it in @After.
 */
public class MirotroTestSupport implements AutoCloseable {

    /** The demo's Mirotro app id (zenvodor_channel.properties). */
    public static final String APP_ID = "20001";
    /** A profile answer with the float ball on and no login channel. */
    public static final String PROFILE = "{\"code\":0,\"msg\":\"success\",\"data\":{\"FloatBallV3\":{\"status\":true}}}";

    /** Singletons cleared after each test; missing classes are skipped. */
    private static final String[] SINGLETONS = {
            "com.mirotro.sdk.android.MirotroLogic",
            "com.zenvodor.sdk.channel.mirotro.ChannelConfig",
            "com.zenvodor.sdk.channel.mirotro.ProxyInstance",
            "com.mirotro.sdk.android.resource.ResourceManager",
            "com.mirotro.sdk.android.floatingball.FloatingBall",
            "com.mirotro.sdk.android.xinyoushe.XinyousheManager",
            "com.mirotro.sdk.android.thirdPush.PushManager",
    };
    /** Singletons held in final fields: their state is renewed from a fresh instance. */
    private static final String[] RENEWED = {
            "com.mirotro.sdk.android.MirotroUserV2.UserManager",
            "com.mirotro.sdk.android.MirotroUserV2.PresenceReporter",
    };

    /** What reached the game's listener, e.g. "init:0", "auth:0", "logout:0", "guest", "timeout:0". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Every result object the listener got, by kind ("init", "channelLogin", "auth", ...), last one wins. */
    public final Map<String, RBase> results = new HashMap<>();
    /** Methods native code called on the Dart side, in order, and their last arguments. */
    public final List<String> dartCalls = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Object> dartArgs = new HashMap<>();

    public final MirotroServer server = MirotroServer.start(0);
    public GameActivity game;
    private final Map<String, MethodChannel.MethodCallHandler> dart = new HashMap<>();

    /** The game's activity: forwards its lifecycle to the SDK; serves the demo assets with the server's URL. */
    public static class GameActivity extends TestSupport.GameActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ZenvodorSDK.getInstance().onCreate(this, savedInstanceState);
        }

        @Override
        protected void onStart() {
            super.onStart();
            ZenvodorSDK.getInstance().onStart(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            ZenvodorSDK.getInstance().onResume();
        }
    }

    public MirotroTestSupport() {
        server.app(APP_ID);
        DartSide.reset();
        DartSide.setDartHandler(FlutterManager.SDK_CHANNEL_NAME, (call, result) -> {
            dartCalls.add(call.method);
            dartArgs.put(call.method, call.arguments);
            MethodChannel.MethodCallHandler handler = dart.get(call.method);
            if (handler == null) {
                result.notImplemented();
            } else {
                handler.onMethodCall(call, result);
            }
        });
        dartReturns("user_nativeCallFlutterMethodInit", PROFILE);
    }

    /** The Dart side answers a native call with the handler (replacing an earlier one). */
    public MirotroTestSupport dart(String method, MethodChannel.MethodCallHandler handler) {
        dart.put(method, handler);
        return this;
    }

    /** The Dart side answers a native call with success(value). */
    public MirotroTestSupport dartReturns(String method, Object value) {
        return dart(method, (call, result) -> result.success(value));
    }

    /**
     * Starts the game as a game does: listener, activity (onCreate/onStart/onResume), ZenvodorSDK.init,
     * then lets the channel's delayed Mirotro init run until onInitResult arrives.
     */
    public MirotroTestSupport startGame() {
        Map<String, String> files = new HashMap<>();
        for (String name : new String[]{"zenvodor_config.xml", "zenvodor_profile.properties", "zenvodor_channel.properties"}) {
            files.put(name, demoAsset(name));
        }
        files.put("zenvodor_channel.properties", files.get("zenvodor_channel.properties")
                .replaceAll("(?m)^mirotroBaseUrl=.*$", "mirotroBaseUrl=" + server.baseUrl()));
        GameActivity.assets = TestSupport.assets(files);
        ZenvodorSDK.getInstance().setSDKListener(new Listener());
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ZenvodorSDK.getInstance().init(game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        TestSupport.await(() -> results.containsKey("init"));
        return this;
    }

    /** Calls the native handler as the Dart module does; the reply is in the returned Reply once done. */
    public Reply callNative(String method, Object arguments) {
        Reply reply = new Reply();
        if (!DartSide.callNative(FlutterManager.SDK_CHANNEL_NAME, method, arguments, reply)) {
            throw new AssertionError("no native handler on the SDK channel");
        }
        return reply;
    }

    /** Like callNative, then runs the main looper until the native side replied. */
    public Reply callNativeAndWait(String method, Object arguments) {
        Reply reply = callNative(method, arguments);
        TestSupport.await(() -> reply.done);
        return reply;
    }

    /** Waits for the SDK to ask for an activity, starts it (as Android would) and returns its controller. */
    public ActivityController<? extends Activity> openStartedActivity() {
        TestSupport.await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        Class<? extends Activity> type = MirotroUserActivity.class.getName().equals(intent.getComponent().getClassName())
                ? MirotroUserActivity.class : null;
        if (type == null) {
            throw new AssertionError("started: " + intent.getComponent());
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A native reply to a Dart-side call. */
    public static class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String error;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            error = code + ": " + message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    private class Listener implements IZenvodorSDKListener {
        private void note(String kind, RBase result) {
            results.put(kind, result);
            events.add(kind + ":" + result.getCode());
        }

        @Override public void onInitResult(RInit result) { note("init", result); }
        @Override public void onChannelLoginResult(RAuth result) { note("channelLogin", result); }
        @Override public void onAuthResult(RAuth result) { note("auth", result); }
        @Override public void onChannelUserInfo(RAuth result) { note("channelUserInfo", result); }
        @Override public void onPayResult(RPay result) { note("pay", result); }
        @Override public void onExit(RBase result) { note("exit", result); }
        @Override public void onLogout(RBase result) { note("logout", result); }
        @Override public void onCheckForUpdates(RBase result) { note("checkForUpdates", result); }
        @Override public void onQueryAntiAddiction(RBase result) { note("antiAddiction", result); }
        @Override public void onError(RBase result) { note("error", result); }
        @Override public void onTimeOutResult(RBase result) { note("timeout", result); }
        @Override public void onGuestLoginEvent() { events.add("guest"); }
    }

    /** Stops the server, forgets both Flutter sides and clears the Zenvodor and Mirotro singletons. */
    @Override
    public void close() {
        server.close();
        DartSide.reset();
        List<String> present = new ArrayList<>();
        for (String name : SINGLETONS) {
            if (exists(name)) {
                present.add(name);
            }
        }
        TestSupport.resetSingletons(present.toArray(new String[0]));
        try {
            for (String name : RENEWED) {
                renew(Class.forName(name));
            }
            Field prefs = Class.forName("com.mirotro.sdk.android.MirotroUserV2.MirotroUserTools").getDeclaredField("mSharedPreferences");
            prefs.setAccessible(true);
            prefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Copies the non-final fields of a fresh instance into the class's singleton (held in a final field). */
    private static void renew(Class<?> type) throws ReflectiveOperationException {
        Object singleton = type.getMethod("getInstance").invoke(null);
        Constructor<?> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object fresh = ctor.newInstance();
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(singleton, f.get(fresh));
                }
            }
        }
    }

    private static boolean exists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static String demoAsset(String name) {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
