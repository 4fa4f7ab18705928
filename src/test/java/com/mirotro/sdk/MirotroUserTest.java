/*
 * Drives Mirotro user init, login, logout, guest login, game timeout, statistics, data storage and
 * URL opening through ZenvodorSDK, with MirotroTestSupport playing the Dart side of the method
 * channel and recording what the game receives. Canned Dart replies are set with dartReturns
 * before startGame, or handled case by case with dart. Native notifications are sent with
 * callNative or callNativeAndWait. The game's callbacks land in events as "name:code" strings and
 * in results by name, while dartCalls and dartArgs record what native asked of the Dart side.
 */
package com.mirotro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserActivity;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserCallback;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;
import com.mirotro.sdk.android.MirotroUserV2.UserManager;
import com.zenvodor.sdk.TestSupport;
import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.RAuth;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Mirotro init, login and the Dart-to-native calls, through ZenvodorSDK as a game calls it. */
@RunWith(RobolectricTestRunner.class)
public class MirotroUserTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh helper with
     * empty events, results, dartCalls and dartArgs.
     */
    private final MirotroTestSupport m = new MirotroTestSupport();

    @After
    public void tearDown() {
        // Runs after each test, pass or fail, so the helper that test opened is always closed.
        m.close();
    }

    @Test
    public void initAnswersTheGameOnceTheDartSideGivesTheProfile() throws Exception {
        // No init reply is set here, so the helper's default one is used; the single "init:0"
        // below shows that it succeeds.
        m.startGame();

        assertEquals(Arrays.asList("init:0"), m.events);
        // dartArgs maps a Dart method name to the argument native sent with it; for init that
        // argument is a JSON string carrying appId and the helper server's baseUrl.
        JSONObject config = new JSONObject((String) m.dartArgs.get("user_nativeCallFlutterMethodInit"));
        assertEquals(MirotroTestSupport.APP_ID, config.getString("appId"));
        assertEquals(m.server.baseUrl(), config.getString("baseUrl"));
        // Mirotro pay init follows a successful user init; the profile enables no pay channel
        TestSupport.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("[支付]：code: -1")));
    }

    @Test
    public void aFailedInitReachesTheGameWithItsCode() {
        // The Dart side answers init with server code 4003; the game sees code 7 rather than 4003,
        // and the server's message is kept inside the result's message.
        m.dartReturns("user_nativeCallFlutterMethodInit", "{\"code\":4003,\"msg\":\"app disabled\"}");
        m.startGame();

        assertEquals(Arrays.asList("init:7"), m.events);
        assertTrue(m.results.get("init").getMessage().contains("app disabled"));
    }

    @Test
    public void loginGivesChannelLoginThenAuthAndLogoutNotifies() throws Exception {
        // Login opens its screen only after PrepareLoginView answers code 0, so that reply is set
        // before the game starts.
        m.dartReturns("user_nativeCallFlutterMethodPrepareLoginView", "{\"code\":0,\"message\":\"ready\"}");
        m.startGame();
        // No user exists before the first login.
        assertNull(UserManager.getInstance().getUserInfo());

        // a failed attempt first, then the player logs in again
        ZenvodorSDK.getInstance().login();
        // openStartedActivity builds the activity the SDK started, as Android would; this first
        // login screen is left open.
        m.openStartedActivity();
        // A login report with code 5 reaches the game as channelLogin:5 and then auth:5, as the
        // full event list below shows.
        m.callNativeAndWait("user_notificationNativeLoginSuccess", "{\"code\":5,\"message\":\"wrong password\"}");
        TestSupport.await(() -> m.events.contains("channelLogin:5"));
        ZenvodorSDK.getInstance().login();
        Activity ui = m.openStartedActivity().get();
        TestSupport.await(() -> m.dartCalls.contains("user_nativeCallFlutterMethodDoLoginView"));

        // The uid token is issued by the helper's server for u-1, so the login report carries a
        // token that server knows.
        String token = m.server.signIn("u-1");
        m.callNativeAndWait("user_notificationNativeLoginSuccess",
                "{\"code\":0,\"message\":\"success\",\"data\":{\"uid\":\"u-1\",\"token\":\"" + token + "\"}}");
        TestSupport.await(() -> m.events.contains("auth:0"));
        // Every login report gives the game two callbacks in order, a channel login and then an
        // auth, for the failed attempt as well as the successful one.
        assertEquals(Arrays.asList("init:0", "channelLogin:5", "auth:5", "channelLogin:0", "auth:0"), m.events);
        RAuth auth = (RAuth) m.results.get("auth");
        assertEquals("u-1", auth.getUid());
        assertEquals(token, auth.getUidToken());
        assertTrue(ui.isFinishing());
        // Once auth succeeds, exactly one presence report for u-1 reaches the server.
        TestSupport.await(() -> m.server.presenceCount("u-1") == 1);

        // a user info update reaches the user model
        m.callNativeAndWait("user_notificationNativeUpdateUserInfo", "{\"nickname\":\"Ann\"}");
        // The nickname from the update shows up in the user model's toInfo JSON.
        assertEquals("Ann", new JSONObject(UserManager.getInstance().getUserInfo().toInfo()).getString("nickname"));

        // logout: native asks the Dart side, which reports the logout back
        ZenvodorSDK.getInstance().logout();
        // logout() only asks the Dart side; the game's logout:0 and the cleared user come after
        // the Dart side's own Logout notification.
        TestSupport.await(() -> m.dartCalls.contains("user_nativeCallFlutterMethodLogout"));
        m.callNativeAndWait("user_notificationNativeLogout", "");
        TestSupport.await(() -> m.events.contains("logout:0"));
        assertNull(UserManager.getInstance().getUserInfo());
    }

    @Test
    public void guestLoginRoundTripAndGameTimeout() {
        m.startGame();

        // callNative does not wait: the guest reply stays open until the game answers through
        // responseGuestLogin.
        MirotroTestSupport.Reply guest = m.callNative("user_notificationNativeYoukeLogin", "");
        TestSupport.await(() -> m.events.contains("guest"));
        ZenvodorSDK.getInstance().responseGuestLogin("{\"account\":\"g-7\"}");
        TestSupport.await(() -> guest.done);
        // The game's JSON string goes back to the Dart side as the reply value, unchanged.
        assertEquals("{\"account\":\"g-7\"}", guest.value);

        // A timeout notification reaches the game as timeout:0.
        m.callNativeAndWait("user_notificationNativeGameTimeOut", "{\"minutes\":90}");
        TestSupport.await(() -> m.events.contains("timeout:0"));
    }

    @Test
    public void statisticsAndDataStorage() {
        m.startGame();
        List<String> stats = new ArrayList<>();
        // The callback gets the eventType, view and event fields of the statistics JSON, in that
        // order.
        UserManager.getInstance().setStatisticsCallback((type, view, event) -> stats.add(type + "/" + view + "/" + event));

        m.callNativeAndWait("user_notificationNativeStatistics", "{\"eventType\":\"click\",\"view\":\"login\",\"event\":\"google\"}");
        assertEquals(Arrays.asList("click/login/google"), stats);

        // DataStorage picks its action from "method": set replies "success", get replies the
        // stored value, and remove deletes the key.
        assertEquals("success", m.callNativeAndWait("user_notificationNativeDataStorage",
                "{\"method\":\"set\",\"key\":\"last\",\"value\":\"u-1\"}").value);
        assertEquals("u-1", m.callNativeAndWait("user_notificationNativeDataStorage", "{\"method\":\"get\",\"key\":\"last\"}").value);
        m.callNativeAndWait("user_notificationNativeDataStorage", "{\"method\":\"remove\",\"key\":\"last\"}");
        // Getting a key that is absent replies an empty string.
        assertEquals("", m.callNativeAndWait("user_notificationNativeDataStorage", "{\"method\":\"get\",\"key\":\"last\"}").value);
    }

    @Test
    public void openUrlOpensTheWebView() {
        m.startGame();

        m.callNativeAndWait("user_notificationNativeOpenUrl", "{\"url\":\"http://127.0.0.1/terms\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The WebView is the first child of the dialog's content view, and it loaded the URL from
        // the notification.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/terms", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void initFailuresReachTheInitCallback() {
        // Calls MirotroUser.Init directly rather than through ZenvodorSDK, so every InitCallback
        // call can be counted.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MirotroUserConfig config = new MirotroUserConfig();
        config.MirotroAppId = MirotroTestSupport.APP_ID;
        config.baseUrl = m.server.baseUrl();
        List<String> results = new ArrayList<>();
        MirotroUserCallback callback = new MirotroUserCallback() {
            @Override public void InitCallback(int code, String msg) { results.add(code + " " + msg); }
            @Override public void LoginCallback(int code, String msg) { }
            @Override public void LogoutCallback(int code, String msg) { }
            @Override public void GameTimeOut(int code, String msg) { }
            @Override public void GuestLogin() { }
        };
        MethodChannel.Result[] held = new MethodChannel.Result[1];
        // Keeping the Dart Result lets the test choose when, and with what, the first init is
        // answered.
        m.dart("user_nativeCallFlutterMethodInit", (call, result) -> held[0] = result);

        MirotroUser.Init(activity, config, callback);
        // A second Init while the first is still waiting for the Dart side answers at once with
        // code 1; the first has not called back yet.
        MirotroUser.Init(activity, config, callback);
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("1 "));

        TestSupport.await(() -> held[0] != null);
        // The held init now fails with server code 4003.
        held[0].success("{\"code\":4003,\"msg\":\"app disabled\"}");
        TestSupport.await(() -> results.size() == 2);
        // The failure arrives as code 7 with a JSON message holding serverCode and the server's
        // message.
        assertEquals("7 {\"serverCode\":4003,\"message\":\"app disabled\"}", results.get(1));

        // After a failed init a new Init is accepted again; a reply that is not JSON ends it with
        // code 6.
        m.dartReturns("user_nativeCallFlutterMethodInit", "not json");
        MirotroUser.Init(activity, config, callback);
        TestSupport.await(() -> results.size() == 3);
        assertTrue(results.get(2).startsWith("6 "));
    }
}
