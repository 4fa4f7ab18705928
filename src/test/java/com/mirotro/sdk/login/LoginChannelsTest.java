/*
 * Exercises the Google, Facebook and Apple login channels the way the Dart side drives them. setUp
 * starts a game whose init profile enables all three. Each test asks for a channel login or bind
 * through startLogin, which returns the channel activity the game started; the test then acts as
 * the sign-in service by answering that activity's request for a result, or as Apple's page by
 * calling the WebView's JavaScript bridge. The outcome comes back as a Dart call whose argument is
 * JSON with channel and content, and awaitResult checks it. tearDown clears the channel statics by
 * reflection so the next test starts fresh.
 */
package com.mirotro.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.mirotro.sdk.MirotroTestSupport;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginConfig;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginFactory;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginListener;
import com.mirotro.sdk.login.apple.MirotroLoginApple;
import com.mirotro.sdk.login.apple.MirotroLoginAppleActivity;
import com.mirotro.sdk.login.facebook.MirotroLoginFacebook;
import com.mirotro.sdk.login.facebook.MirotroLoginFacebookActivity;
import com.mirotro.sdk.login.google.MirotroLoginGoogle;
import com.mirotro.sdk.login.google.MirotroLoginGoogleActivity;
import com.zenvodor.sdk.TestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Login channels (Google, Facebook, Apple) as the Dart side drives them on UserManager's channel;
 * the test plays the sign-in services and Apple's page.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginChannelsTest {

    /**
     * Init profile enabling all three channels, with the client ids the Google and Apple channels
     * must pass on.
     */
    private static final String PROFILE = "{\"code\":0,\"msg\":\"success\",\"data\":{"
            + "\"LoginGoogle\":{\"status\":true,\"clientId\":\"google-client\"},"
            + "\"LoginFacebook\":{\"status\":true},"
            + "\"LoginApple\":{\"status\":true,\"clientId\":\"apple-client\"}}}";
    /**
     * The Apple page's address: the redirect_uri the authorize URL must carry, and the only origin
     * whose bridge call is accepted.
     */
    private static final String APPLE_PAGE = "https://account.example/service_user/api/v3/appleWebCallback";
    /**
     * Dart method through which every channel login reports back.
     */
    private static final String LOGIN_RESULT = "user_nativeCallFlutterMethodChannelLoginResult";

    private MirotroTestSupport t;

    @Before
    public void setUp() {
        t = new MirotroTestSupport();
        // Every test starts from a game whose init reply is PROFILE.
        t.dartReturns("user_nativeCallFlutterMethodInit", PROFILE).startGame();
    }

    @After
    public void tearDown() throws Exception {
        t.close();
        // The channels keep their state in statics, which outlive a test.
        setStatic(MirotroLoginGoogle.class, "mInitStatus", -1);
        setStatic(MirotroLoginGoogle.class, "mCurrentAccount", null);
        setStatic(MirotroLoginFacebook.class, "mFacebookCallbackManager", null);
        setStatic(MirotroLoginFacebook.class, "mCurrentToken", null);
        // Facebook's LoginManager singleton is cleared as well, so no callback registered in this
        // test reaches the next one.
        setStatic(LoginManager.class, "instance", null);
    }

    @Test
    public void channelsInitAndReportTheirStatus() throws Exception {
        // The init result's message is JSON whose data maps each channel name to an object with
        // its status; 0 for all three here.
        JSONObject channels = new JSONObject(t.results.get("init").getMessage()).getJSONObject("data");
        for (String channel : new String[]{"LOGIN_GOOGLE", "LOGIN_FACEBOOK", "LOGIN_APPLE"}) {
            assertEquals(channel, 0, channels.getJSONObject(channel).getInt("status"));
        }
        // The Dart side was told of each channel's init once, three calls in all.
        assertEquals(3, t.dartCalls.stream().filter("user_nativeCallFlutterMethodChannelInit"::equals).count());
    }

    @Test
    public void googleSignInReachesFlutter() throws Exception {
        Activity activity = startLogin("user_notificationNativeChannelLogin", "LOGIN_GOOGLE", MirotroLoginGoogleActivity.class);
        // The Google activity starts sign-in for a result, passing the profile's clientId as the
        // server client id.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("google-client", request.intent.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));
        // The test answers as Google sign-in would, with id, id token and email.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-1").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-token")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "g@mail.example"));

        // A code 0 result whose data is a JSON string with userId, idToken and email.
        JSONObject content = awaitResult(LOGIN_RESULT, "LOGIN_GOOGLE", 0);
        JSONObject user = new JSONObject(content.getString("data"));
        assertEquals("g-1", user.getString("userId"));
        assertEquals("g-token", user.getString("idToken"));
        assertEquals("g@mail.example", user.getString("email"));
        // The channel activity finishes once it has reported.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookLoginReachesFlutter() throws Exception {
        Activity activity = startLogin("user_notificationNativeChannelLogin", "LOGIN_FACEBOOK", MirotroLoginFacebookActivity.class);
        answerFacebook(activity, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token").putExtra(LoginManager.EXTRA_USER_ID, "fb-1"));

        JSONObject user = new JSONObject(awaitResult(LOGIN_RESULT, "LOGIN_FACEBOOK", 0).getString("data"));
        assertEquals("fb-1", user.getString("userId"));
        assertEquals("fb-token", user.getString("token"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledOrFailedSignInReportsItsCode() throws Exception {
        Activity google = startLogin("user_notificationNativeChannelLogin", "LOGIN_GOOGLE", MirotroLoginGoogleActivity.class);
        ShadowActivity.IntentForResult request = shadowOf(google).getNextStartedActivityForResult();
        // A cancelled Google sign-in reports the channel's failure code, not a cancel code.
        shadowOf(google).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        awaitResult(LOGIN_RESULT, "LOGIN_GOOGLE", MirotroLoginGoogle.MirotroLoginGoogleStatusFailure);

        Activity facebook = startLogin("user_notificationNativeChannelLogin", "LOGIN_FACEBOOK", MirotroLoginFacebookActivity.class);
        // Facebook, by contrast, tells cancel and failure apart: RESULT_CANCELED gives the cancel
        // code.
        answerFacebook(facebook, Activity.RESULT_CANCELED, null);
        awaitResult(LOGIN_RESULT, "LOGIN_FACEBOOK", MirotroLoginFacebook.MirotroLoginFacebookStatusCancel);

        facebook = startLogin("user_notificationNativeChannelLogin", "LOGIN_FACEBOOK", MirotroLoginFacebookActivity.class);
        // An OK result carrying an error extra gives the failure code, with the error text inside
        // the message.
        answerFacebook(facebook, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"));
        assertTrue(awaitResult(LOGIN_RESULT, "LOGIN_FACEBOOK", MirotroLoginFacebook.MirotroLoginFacebookStatusFailure)
                .getString("message").contains("denied"));

        Activity apple = startLogin("user_notificationNativeChannelLogin", "LOGIN_APPLE", MirotroLoginAppleActivity.class);
        // Backing out of the Apple page reports a cancel and finishes the activity.
        apple.onBackPressed();
        awaitResult(LOGIN_RESULT, "LOGIN_APPLE", MirotroLoginApple.MirotroLoginAppleStatusCancel);
        assertTrue(apple.isFinishing());
    }

    /** A channel class without Init. */
    public static class NoInitChannel {
        public void onStart(Activity activity) { }
    }

    @Test
    public void lifecycleForwardsSkipUndeclaredMethodsAndUncreatedChannels() {
        List<String> reports = new ArrayList<>();
        // Records each listener call as its method name and second argument.
        MirotroLoginListener listener = (MirotroLoginListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MirotroLoginListener.class}, (proxy, method, args) -> reports.add(method.getName() + " " + args[1]));
        // the Google channel declares no lifecycle method (already initialised, it answers no second Init)
        MirotroLoginFactory google = new MirotroLoginFactory("MirotroLoginGoogle", "LOGIN_GOOGLE", "LOGIN_GOOGLE");
        // Google was already initialised in setUp, so this Init produces no report.
        google.Init(t.game, new MirotroLoginConfig(), listener);
        MirotroLoginFactory noInit = new MirotroLoginFactory("LoginChannelsTest$NoInitChannel", "LOGIN_TEST", "LOGIN_TEST");
        noInit.Init(t.game, new MirotroLoginConfig(), listener);
        // onStart and onPause go only to methods a channel declares and only to channels that were
        // created: none of the four calls reports or throws.
        for (MirotroLoginFactory channel : List.of(google, noInit)) {
            channel.onStart(t.game);
            channel.onPause(t.game);
        }
        // The only report is NoInitChannel's initCallback with 1, since it has no Init.
        assertEquals(List.of("initCallback 1"), reports);
    }

    @Test
    public void appleLogsInThroughItsPage() throws Exception {
        Activity activity = startLogin("user_notificationNativeChannelLogin", "LOGIN_APPLE", MirotroLoginAppleActivity.class);
        WebView page = webView(activity);
        // The WebView loaded Apple's authorize URL with the profile's client id, the page as
        // redirect_uri, and a state the callback must echo.
        Uri authorize = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("apple-client", authorize.getQueryParameter("client_id"));
        assertEquals(APPLE_PAGE, authorize.getQueryParameter("redirect_uri"));

        // Echoing the issued state from the right page completes the login with the id token.
        callPage(page, APPLE_PAGE, "state=" + authorize.getQueryParameter("state") + "&id_token=apple-token");
        JSONObject user = new JSONObject(awaitResult(LOGIN_RESULT, "LOGIN_APPLE", 0).getString("data"));
        assertEquals("apple-token", user.getString("idToken"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appleRejectsOtherOriginAndWrongState() throws Exception {
        Activity activity = startLogin("user_notificationNativeChannelLogin", "LOGIN_APPLE", MirotroLoginAppleActivity.class);
        WebView page = webView(activity);
        String state = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("state");

        // The same call from another page is ignored: no result reaches the Dart side and the
        // activity stays open.
        callPage(page, "https://elsewhere.example/page", "state=" + state + "&id_token=stolen");
        TestSupport.await(() -> true);
        assertFalse(t.dartArgs.containsKey(LOGIN_RESULT));
        assertFalse(activity.isFinishing());

        // From the right page but with a state that does not match, the channel reports code -1
        // with its error message.
        callPage(page, APPLE_PAGE, "state=not-" + state + "&id_token=apple-token");
        assertEquals("登录异常！", awaitResult(LOGIN_RESULT, "LOGIN_APPLE", -1).getString("message"));
    }

    @Test
    public void bindReportsResultAndLogsChannelsOut() throws Exception {
        Activity google = startLogin("user_notificationNativeChannelLogin", "LOGIN_GOOGLE", MirotroLoginGoogleActivity.class);
        ShadowActivity.IntentForResult request = shadowOf(google).getNextStartedActivityForResult();
        shadowOf(google).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-1"));
        awaitResult(LOGIN_RESULT, "LOGIN_GOOGLE", 0);
        // A Google login leaves the Google channel holding the signed-in account.
        assertNotNull(getStatic(MirotroLoginGoogle.class, "mCurrentAccount"));

        // A bind reports through BindLoginResult instead of the login result method.
        Activity facebook = startLogin("user_notificationNativeBindLogin", "LOGIN_FACEBOOK", MirotroLoginFacebookActivity.class);
        answerFacebook(facebook, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token").putExtra(LoginManager.EXTRA_USER_ID, "fb-1"));
        awaitResult("user_nativeCallFlutterMethodBindLoginResult", "LOGIN_FACEBOOK", 0);
        // After the bind, the Facebook token and the Google account are both cleared, so the
        // channels are logged out.
        TestSupport.await(() -> getStatic(MirotroLoginFacebook.class, "mCurrentToken") == null);
        assertNull(getStatic(MirotroLoginGoogle.class, "mCurrentAccount"));
    }

    @Test
    public void unknownChannelAnswersLoginFailed() throws Exception {
        // A channel name that was never configured is refused in the reply itself: code 1 with
        // "login_failed".
        JSONObject reply = new JSONObject((String) t.callNativeAndWait("user_notificationNativeChannelLogin",
                "{\"channel\":\"LOGIN_NOWHERE\"}").value);
        assertEquals(1, reply.getInt("code"));
        assertEquals("login_failed", reply.getString("message"));
    }

    /** The Dart side asks for a channel login (or bind); returns the channel's activity, started as Android would. */
    private <A extends Activity> A startLogin(String method, String channel, Class<A> type) throws Exception {
        // Drops any earlier result so awaitResult waits for the one this request produces.
        t.dartArgs.remove(LOGIN_RESULT);
        MirotroTestSupport.Reply reply = t.callNativeAndWait(method, "{\"channel\":\"" + channel + "\"}");
        // Code 0 in the reply means the channel accepted the request and started its activity.
        assertEquals(0, new JSONObject((String) reply.value).getInt("code"));
        // The game activity recorded the intent it started; the channel activity is built from
        // that intent and set up as Android would start it.
        Intent intent = shadowOf(t.game).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Plays the Facebook login service: answers the login request the activity made. */
    private static void answerFacebook(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The Facebook channel is expected to have started a request with LoginManager's login
        // action.
        assertEquals(LoginManager.ACTION_LOGIN, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    /** Waits for the channel's result at the Dart side; returns its content after checking channel and code. */
    private JSONObject awaitResult(String method, String channel, int code) throws Exception {
        TestSupport.await(() -> t.dartArgs.containsKey(method));
        // The result is removed once read, so a later call for the same method waits for a new
        // one.
        JSONObject args = new JSONObject((String) t.dartArgs.remove(method));
        assertEquals(channel, args.getString("channel"));
        // content is itself a JSON string inside the argument, holding code, message and data.
        JSONObject content = new JSONObject(args.getString("content"));
        assertEquals(code, content.getInt("code"));
        return content;
    }

    private static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity's content holds a container whose first child is the page's WebView.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Plays Apple's page: a page at pageUrl calls the "mirotro" JavaScript interface's loginSuccess. */
    private static void callPage(WebView webView, String pageUrl, String query) throws Exception {
        // The page's address reaches the channel through onPageStarted; a page from another origin
        // was ignored in appleRejectsOtherOriginAndWrongState.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, pageUrl, null);
        Object bridge = shadowOf(webView).getJavascriptInterface("mirotro");
        Method loginSuccess = bridge.getClass().getMethod("loginSuccess", String.class);
        // The bridge's class need not be public, so the method is made accessible before it is
        // called.
        loginSuccess.setAccessible(true);
        loginSuccess.invoke(bridge, query);
    }

    /**
     * Static fields take null as the target object; setAccessible lets private fields be written.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors, so callers, lambdas included, need no
            // throws clause.
            throw new AssertionError(e);
        }
    }
}
