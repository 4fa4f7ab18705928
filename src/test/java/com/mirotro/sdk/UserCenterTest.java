/*
 * Checks the float ball, its bubble and red dot, the user center page, presence pings and push
 * through ZenvodorSDK as a game drives them. showBall starts the game, logs in via login and shows
 * the user center, then tick advances the paused main looper until the ball's window view is laid
 * out. windowView finds that view, or the bubble, among the views Robolectric's window manager
 * recorded for the game activity. Presence is counted at the helper's server, push uploads at the
 * Dart side, and FloatingBall keeps static state, which tearDown resets.
 */
package com.mirotro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirotro.sdk.android.MirotroPush.MirotroPush;
import com.mirotro.sdk.android.MirotroPush.MirotroPushConfig;
import com.mirotro.sdk.android.MirotroUserV2.PresenceReporter;
import com.mirotro.sdk.android.floatingball.FloatingBall;
import com.unity3d.player.R;
import com.zenvodor.sdk.TestSupport;
import com.zenvodor.sdk.ZenvodorSDK;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.server.MirotroResourceRoutes;

/** Float ball, user center, presence and push through ZenvodorSDK as a game calls it. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    /**
     * Init profile that turns on FloatBallV3 and Bubble; Bubble's ext is itself a JSON string
     * inside the JSON, hence the double escaping, and its mirotro entry gives the bubble content
     * "News" and a link.
     */
    private static final String BUBBLE_PROFILE = "{\"code\":0,\"msg\":\"success\",\"data\":{\"FloatBallV3\":{\"status\":true},"
            + "\"Bubble\":{\"status\":true,\"ext\":\"{\\\"mirotro\\\":{\\\"content\\\":\\\"News\\\",\\\"link\\\":\\\"http://127.0.0.1/news\\\"}}\"}}}";

    private final MirotroTestSupport m = new MirotroTestSupport();
    /**
     * Set by each login and checked later in the user center URL.
     */
    private String uidToken;

    @After
    public void tearDown() {
        // the ball's state is static: hide it for the next test
        FloatingBall.getInstance().close();
        FloatingBall.getInstance().floatBallOpen(false);
        m.close();
    }

    /** Runs the main looper with its clock moving until the condition holds. */
    private static void tick(BooleanSupplier condition) {
        // Each poll moves the main looper's clock forward 100 ms, so posts delayed by the ball
        // (layout, animation, timers) get to run; without it the condition could never become
        // true.
        TestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * The login screen opens, the Dart side reports a login with a uid token the server issued, and
     * the finished login screen stops and is destroyed, as Android does.
     */
    private void login(String uid) {
        // Login opens its screen only when PrepareLoginView answers code 0.
        m.dartReturns("user_nativeCallFlutterMethodPrepareLoginView", "{\"code\":0,\"message\":\"ready\"}");
        ZenvodorSDK.getInstance().login();
        ActivityController<? extends Activity> loginScreen = m.openStartedActivity();
        uidToken = m.server.signIn(uid);
        m.callNativeAndWait("user_notificationNativeLoginSuccess",
                "{\"code\":0,\"message\":\"success\",\"data\":{\"uid\":\"" + uid + "\",\"token\":\"" + uidToken + "\"}}");
        // Waits both for the game's auth:0 and for the login screen to finish.
        TestSupport.await(() -> m.events.contains("auth:0") && loginScreen.get().isFinishing());
        // Robolectric does not move a finished activity through its lifecycle on its own, so the
        // test does what Android would.
        loginScreen.pause().stop().destroy();
    }

    /** The attached window view holding the given id, or null. */
    private View windowView(int id) {
        // Robolectric's window manager keeps the views added to the game activity's windows.
        ShadowWindowManagerImpl wm = Shadow.extract(m.game.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        for (View view : views) {
            // Only a view attached to a window counts, so a view that was added but is not
            // attached, or has been detached, reads as absent.
            if (view.isAttachedToWindow() && view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    private View showBall() {
        m.startGame();
        login("u-1");
        ZenvodorSDK.getInstance().showUserCenter();
        // Waits for a nonzero width as well, since the drag test works from the ball's measured
        // size.
        tick(() -> windowView(R.id.amoeba_float_ball) != null && windowView(R.id.amoeba_float_ball).getWidth() > 0);
        return windowView(R.id.amoeba_float_ball);
    }

    private static void touch(View view, int action, float x, float y) {
        // Event and down time are the same moment; the metaState is 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void theBallShowsWithTheProfileFlagAndTheBubbleOncePerTitle() {
        m.dartReturns("user_nativeCallFlutterMethodInit", BUBBLE_PROFILE);
        showBall();
        View bubble = windowView(R.id.mirotro_bubble_text);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // The bubble text comes from the "content" field in the profile's Bubble ext.
        assertEquals("News", ((TextView) bubble.findViewById(R.id.mirotro_bubble_text)).getText().toString());

        // the player taps the bubble: it closes and its title is remembered
        touch(bubble, MotionEvent.ACTION_UP, 0, 0);
        assertNull(windowView(R.id.mirotro_bubble_text));
        // Showing the user center again, even a second of looper time later, brings no bubble back
        // because its title was remembered, while the ball stays.
        ZenvodorSDK.getInstance().showUserCenter();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(windowView(R.id.mirotro_bubble_text));
        assertTrue(windowView(R.id.amoeba_float_ball) != null);

        // a bubble shown again after it was closed
        FloatingBall.getInstance().BubbleShow("More news");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("More news", ((TextView) windowView(R.id.mirotro_bubble_text).findViewById(R.id.mirotro_bubble_text)).getText().toString());
    }

    @Test
    public void noBallWithoutTheProfileFlag() {
        // A profile with empty data lacks the FloatBallV3 flag, so no ball appears.
        m.dartReturns("user_nativeCallFlutterMethodInit", "{\"code\":0,\"msg\":\"success\",\"data\":{}}");
        m.startGame();
        login("u-1");
        ZenvodorSDK.getInstance().showUserCenter();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(windowView(R.id.amoeba_float_ball));
        assertFalse(FloatingBall.IS_SHOW_BALL);
        // a bubble without the ball waits for it
        FloatingBall.getInstance().BubbleShow("News");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(windowView(R.id.mirotro_bubble_text));
    }

    @Test
    public void aDragToTheSideSticksToThatEdge() throws Exception {
        View ball = showBall();
        // The drag goes from x=10 to 20 px short of the screen's width, staying at y=150.
        int width = ball.getResources().getDisplayMetrics().widthPixels;
        touch(ball, MotionEvent.ACTION_DOWN, 10, 150);
        touch(ball, MotionEvent.ACTION_MOVE, width - 20, 150);
        Thread.sleep(200); // a press, not a click
        touch(ball, MotionEvent.ACTION_UP, width - 20, 150);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        // On release the ball moves to the nearer edge: with a 1080 px screen and a 100 px ball,
        // params.x ends at 980 or more.
        tick(() -> params.x >= width - ball.getWidth());
        // y is the touch y less half the ball's width: a 100 px ball at y=150 gives 100.
        assertEquals(150 - ball.getWidth() / 2, params.y);
    }

    @Test
    public void theRedDotFollowsTheUnreadCount() {
        View dot = showBall().findViewById(R.id.barRed);
        // The red dot starts hidden.
        assertEquals(View.GONE, dot.getVisibility());
        // The unread count may arrive as a JSON string or a bare number; 3 shows the dot and 0
        // hides it.
        m.callNativeAndWait("user_notificationNativeMailNotify", "\"3\"");
        assertEquals(View.VISIBLE, dot.getVisibility());
        m.callNativeAndWait("user_notificationNativeMailNotify", "0");
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void aClickUpdatesAndOpensTheUserCenterWithLoginInfoAndToken() {
        // The app's active network is reported as Wi-Fi through Robolectric's shadows before the
        // game starts.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // The server serves package "xinyoushe" version 1 as a zip holding index.html; the page
        // the click opens is loaded from mirotro_res/xinyoushe/1/ on local storage.
        m.server.putPackage("xinyoushe", 1, MirotroResourceRoutes.zip(Map.of("index.html", "<html>center</html>")));
        View ball = showBall();
        // The channel token is set after login and still ends up in the opened URL.
        ZenvodorSDK.getInstance().setChannelToken("game-token");

        // DOWN and UP at the same point with no pause in between make a click, unlike the drag
        // test.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 150);
        touch(ball, MotionEvent.ACTION_UP, 10, 150);
        String[] url = new String[1];
        // Ticks until the latest dialog's WebView has loaded a URL, keeping the URL for the
        // assertion.
        tick(() -> {
            View content = ShadowDialog.getLatestDialog() == null ? null
                    : ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            View web = content == null ? null : ((ViewGroup) content).getChildAt(0);
            url[0] = web instanceof WebView ? shadowOf((WebView) web).getLastLoadedUrl() : null;
            return url[0] != null;
        });
        // The fragment carries appId, env, uid, the server-issued uid token and the channel token,
        // in that order.
        assertTrue(url[0], url[0].startsWith("file:") && url[0].endsWith("/mirotro_res/xinyoushe/1/index.html"
                + "#appId=20001&env=1&uid=u-1&token=" + uidToken + "&channelToken=game-token"));
    }

    @Test
    public void presencePingsWhileLoggedInAndStopsAfterLogout() throws Exception {
        m.startGame();
        login("u-1");
        // Login sends one presence report at once; 60 seconds of looper time bring a second.
        TestSupport.await(() -> m.server.presenceCount("u-1") == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TestSupport.await(() -> m.server.presenceCount("u-1") == 2);

        m.callNativeAndWait("user_notificationNativeLogout", "");
        TestSupport.await(() -> m.events.contains("logout:0"));
        // After logout, another 180 seconds of looper time send nothing more; the real sleep gives
        // a request made on another thread time to reach the server, so a stray ping would still
        // be counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        Thread.sleep(300);
        assertEquals(2, m.server.presenceCount("u-1"));
    }

    @Test
    public void presenceStartedWhileAnActivityIsCreatedStopsInTheBackground() throws Exception {
        m.startGame();
        String token = m.server.signIn("u-1");
        // The screen is only created, not started, when presence begins.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        PresenceReporter.getInstance().start(screen.get(), MirotroTestSupport.APP_ID, token);
        // Starting and resuming this screen puts the app in the foreground, and the one ping
        // follows.
        screen.start().resume();
        TestSupport.await(() -> m.server.presenceCount("u-1") == 1);

        // the game's activity started before presence began and is not counted
        screen.pause().stop();
        // With its one counted screen stopped, 180 seconds of looper time bring no further ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        Thread.sleep(300);
        assertEquals(1, m.server.presenceCount("u-1"));
    }

    @Test
    public void thePushTokenIsUploadedAfterLogin() throws Exception {
        m.startGame();
        // No push token is uploaded before login.
        assertFalse(m.dartCalls.contains("push_nativeCallFlutterMethodUpdatePushToken"));
        login("u-1");
        TestSupport.await(() -> m.dartCalls.contains("push_nativeCallFlutterMethodUpdatePushToken"));

        JSONObject upload = new JSONObject((String) m.dartArgs.get("push_nativeCallFlutterMethodUpdatePushToken"));
        // The uploaded token is the one kept in the "push_provider" preferences, sent with channel
        // 1.
        SharedPreferences provider = m.game.getSharedPreferences("push_provider", Context.MODE_PRIVATE);
        assertEquals(1, upload.getInt("channel"));
        assertEquals(provider.getString("token", "none"), upload.getString("token"));
    }

    @Test
    public void onlyTypeTwoPushedMessagesReachTheListener() {
        List<String> payloads = new ArrayList<>();
        // Push is set up before the game starts, with a listener that collects each delivered
        // payload.
        MirotroPush.Init(payloads::add, new MirotroPushConfig());
        m.startGame();

        m.callNativeAndWait("push_notificationNativeMessagePushed", "{\"type\":2,\"payload\":\"gift\"}");
        m.callNativeAndWait("push_notificationNativeMessagePushed", "{\"type\":1,\"payload\":\"system\"}");
        m.callNativeAndWait("push_notificationNativeMessagePushed", "not json");
        // Of the three messages only the type 2 one is delivered; type 1 and text that is not JSON
        // are dropped.
        assertEquals(Arrays.asList("gift"), payloads);
    }
}
