/*
 * Runs the whole demo flow as one Robolectric test and prints what happens instead of asserting.
 * Servers start in class setup. The test then clicks through the launcher, builds the game
 * activity from the intent the launcher started, and installs a Dart handler that answers the
 * SDK's channel calls. It then drives init, login, user center, pay and logout. Printer records
 * the kind of each SDK callback in seen, and await blocks on that list, so each step begins only
 * after the previous callback. The run ends once the devlog server holds at least one sealed
 * batch.
 */
package com.zenvodor.demo.mirotro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserActivity;
import com.unity3d.player.NoNativeActivity;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayerActivity;
import com.zenvodor.sdk.TestSupport;
import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.IZenvodorSDKListener;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.callback.RBase;
import com.zenvodor.sdk.callback.RInit;
import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.params.PayParams;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AggregationServer;
import stubs.server.DevlogServer;
import stubs.server.MirotroServer;

/**
 * The demo app run under Robolectric, with the stand-in servers up on the ports of the demo's
 * assets. It plays the host's part: the user at the launcher, the game calling ZenvodorSDK, and
 * the Dart module answering the Mirotro SDK. Run: see the README ("Demo run").
 */
@RunWith(RobolectricTestRunner.class)
public class DemoApp {

    private static DevlogServer devlog;
    private static MirotroServer mirotro;
    /**
     * Written by callbacks and polled by await, so it uses a list that allows concurrent reads and
     * writes.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        // Up before the application starts, which opens the devlog session at once.
        new AggregationServer(18080).start();
        devlog = new DevlogServer(18098).start();
        mirotro = MirotroServer.start(18090);
        // Registers app "20001" with the server before the test body runs.
        mirotro.app("20001");
    }

    @Test
    public void run() {
        // Robolectric has already created the application before the test body; this only prints
        // it.
        System.out.println("application started: " + ZenvodorSDK.getInstance().getApplication());

        // The user at the launcher: the privacy dialog, then agree.
        NoNativeActivity launcher = Robolectric.buildActivity(NoNativeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Casts without a null check, because a first launch is expected to show the privacy
        // dialog.
        System.out.println("privacy dialog: " + ((TextView) launcher.findViewById(R.id.tv_content)).getText());
        launcher.findViewById(R.id.btn_agree).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        System.out.println("agreed, game opened: " + started.getComponent().getClassName());
        // Built from the launcher's own intent, so the game activity receives whatever extras the
        // launcher put in it.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class, started).setup().get();

        // The Dart module: answers init with a profile (float ball, Google pay), logs the user in
        // when the login view opens, confirms logout.
        DartSide.setDartHandler(FlutterManager.SDK_CHANNEL_NAME, (call, result) -> {
            // Each reply is a JSON string. Login and logout reply first, then push the matching
            // notification back through dart(), and that notification carries the outcome to the
            // SDK.
            switch (call.method) {
                case "user_nativeCallFlutterMethodInit":
                    result.success("{\"code\":0,\"msg\":\"success\",\"data\":{\"FloatBallV3\":{\"status\":true},\"PayGoogle\":{\"status\":true}}}");
                    break;
                case "user_nativeCallFlutterMethodDoLoginView":
                    result.success("");
                    dart("user_notificationNativeLoginSuccess", "{\"code\":0,\"message\":\"success\",\"data\":"
                            + "{\"uid\":\"demo-user\",\"token\":\"" + mirotro.signIn("demo-user") + "\"}}");
                    break;
                case "user_nativeCallFlutterMethodLogout":
                    result.success("");
                    dart("user_notificationNativeLogout", "");
                    break;
                default:
                    // Any other method gets a generic code 0 reply, so unplanned channel calls do
                    // not stall the flow.
                    result.success("{\"code\":0,\"message\":\"ok\"}");
            }
        });

        // The game.
        ZenvodorSDK sdk = ZenvodorSDK.getInstance();
        sdk.setSDKListener(new Printer());
        sdk.onCreate(game, null);
        sdk.onStart(game);
        sdk.init(game);
        // Init's work is posted to the main looper; idling runs it so the init callback can
        // arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("init");
        sdk.login();
        // login asks Android to start a login activity. Robolectric only records the intent, so
        // the test waits for it here.
        TestSupport.await(() -> shadowOf(game).peekNextStartedActivity() != null);
        // Android opens the login UI the SDK asked for.
        Robolectric.buildActivity(MirotroUserActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // auth arrives after the handler answers the login view call and reports a login success
        // for "demo-user".
        await("auth");
        // No callback is awaited here, since Printer has none for the user center.
        sdk.showUserCenter();
        PayParams pay = new PayParams();
        pay.setGameOrderId("demo-order-1");
        pay.setProductId("gems_60");
        pay.setPrice(600);
        sdk.pay(pay);
        await("pay");
        sdk.logout();
        await("logout");
        // Both checks are needed before get(0) below, which would throw on an empty list.
        TestSupport.await(() -> !devlog.sessions().isEmpty() && !devlog.sessions().get(0).batches().isEmpty());
        System.out.println("devlog server: session of " + devlog.sessions().get(0).packageName + ", "
                + devlog.sessions().get(0).batches().size() + " sealed batches so far");
    }

    private static void dart(String method, String arguments) {
        // Replies to these notifications are ignored; the demo watches only the SDK callbacks.
        DartSide.callNative(FlutterManager.SDK_CHANNEL_NAME, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object o) { }
            @Override public void error(String code, String message, Object details) { }
            @Override public void notImplemented() { }
        });
    }

    private void await(String kind) {
        TestSupport.await(() -> seen.contains(kind));
    }

    /** Prints every callback the game receives. */
    private class Printer implements IZenvodorSDKListener {
        /**
         * Prints the result as JSON, then records the kind. onGuestLoginEvent prints without
         * recording, so "guestLogin" can never be awaited.
         */
        private void print(String kind, RBase result) {
            System.out.println("callback " + kind + ": " + result.toJsonString());
            seen.add(kind);
        }

        @Override public void onInitResult(RInit result) { print("init", result); }
        @Override public void onChannelLoginResult(RAuth result) { print("channelLogin", result); }
        @Override public void onAuthResult(RAuth result) { print("auth", result); }
        @Override public void onChannelUserInfo(RAuth result) { print("channelUserInfo", result); }
        @Override public void onPayResult(RPay result) { print("pay", result); }
        @Override public void onExit(RBase result) { print("exit", result); }
        @Override public void onLogout(RBase result) { print("logout", result); }
        @Override public void onCheckForUpdates(RBase result) { print("checkForUpdates", result); }
        @Override public void onQueryAntiAddiction(RBase result) { print("antiAddiction", result); }
        @Override public void onError(RBase result) { print("error", result); }
        @Override public void onTimeOutResult(RBase result) { print("timeout", result); }
        @Override public void onGuestLoginEvent() { System.out.println("callback guestLogin"); }
    }
}
