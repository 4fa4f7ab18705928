/*
 * Drives the pay flow end to end in the test environment. Each test starts the game with a chosen
 * init profile, logs in through the Dart channel, calls ZenvodorSDK.pay, and waits for the "pay"
 * entry in the support object's results. Static switches on MirotroPayGoogle decide whether the
 * purchase succeeds and whether the channel is available. The Analytics plugin records every
 * tracked event into a shared list, so purchase, register and login events can be checked.
 * tearDown restores the switches, the event list and the singletons, because each test changes
 * some of them.
 */
package com.mirotro.sdk.pay.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.mirotro.sdk.MirotroTestSupport;
import com.zenvodor.sdk.TestSupport;
import com.zenvodor.sdk.ZenvodorSDK;
import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.manager.Factory;
import com.zenvodor.sdk.params.PayParams;
import com.zenvodor.sdk.plugin.IPluginAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Mirotro pay as the game calls it: ZenvodorSDK.pay after init and login, through PayAdapter,
 * MirotroPayV2 and the Google Play billing stand-in, to onPayResult.
 */
@RunWith(RobolectricTestRunner.class)
public class MirotroPayTest {

    /**
     * Init reply whose data turns PayGoogle on; most tests pass it, while one passes
     * MirotroTestSupport.PROFILE instead to compare.
     */
    private static final String PAY_PROFILE = "{\"code\":0,\"msg\":\"success\",\"data\":{\"PayGoogle\":{\"status\":true}}}";
    /**
     * Static because the SDK builds the Analytics plugin from its class name in the config, so the
     * plugin holds no reference to the test. Entries read "name=value", for example the
     * "purchase=" prefix matched below.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** The game's analytics plugin. */
    public static class Analytics implements IPluginAnalytics {
        @Override public void init() { }
        @Override public void trackEvent(String eventName, String value) { events.add(eventName + "=" + value); }
        @Override public void trackEvent(String eventName, Map<String, Object> params) { events.add(eventName + "=" + params); }
        @Override public void trackEvent(String eventName, JSONObject params) { events.add(eventName + "=" + params); }
        @Override public boolean isSupportMethod(String methodName) { return true; }
        @Override public String getVersion() { return "1"; }
        @Override public void release() { }
    }

    private MirotroTestSupport t;

    @After
    public void tearDown() {
        // Closes the support object, then puts MirotroPayGoogle's static switches back to paid
        // false and available true. Two tests change these switches, and they would carry over
        // into later tests otherwise.
        t.close();
        MirotroPayGoogle.paid = false;
        MirotroPayGoogle.available = true;
        events.clear();
        // Names the MirotroPayV2 class so that singleton is reset as well, and the next test
        // starts without this one's pay state.
        TestSupport.resetSingletons("com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2");
    }

    /** Init with the profile, then login, as a game does; the analytics plugin is configured too. */
    private void startAndLogin(String profile) {
        // Type 5 is the same plugin type the core tests use for analytics. The config is loaded
        // before startGame so the plugin exists when events are tracked.
        AssetManager config = TestSupport.assets(Map.of("zenvodor_config.xml",
                "<plugins><plugin name=\"" + Analytics.class.getName() + "\" type=\"5\"/></plugins>"));
        Factory.getInstance().loadPluginInfo(TestSupport.serving(RuntimeEnvironment.getApplication(), config));
        t = new MirotroTestSupport();
        // The Init reply is the profile under test; a code 0 reply to PrepareLoginView lets login
        // go on.
        t.dartReturns("user_nativeCallFlutterMethodInit", profile)
                .dartReturns("user_nativeCallFlutterMethodPrepareLoginView", "{\"code\":0,\"message\":\"ok\"}")
                .startGame();
        ZenvodorSDK.getInstance().login();
        // Waits until the SDK has asked Dart to prepare the login view, so the login notification
        // sent next finds a login in progress.
        TestSupport.await(() -> t.dartCalls.contains("user_nativeCallFlutterMethodPrepareLoginView"));
        login();
    }

    /** The Dart side reports a login with a uid token the server issued. */
    private void login() {
        // Clearing the old auth result makes the await below wait for this login. Without it, the
        // second login in the register test would pass on the first login's result.
        t.results.remove("auth");
        t.callNativeAndWait("user_notificationNativeLoginSuccess",
                "{\"code\":0,\"message\":\"ok\",\"data\":{\"uid\":\"u-1\",\"token\":\"" + t.server.signIn("u-1") + "\"}}");
        TestSupport.await(() -> t.results.containsKey("auth"));
        assertEquals(0, t.results.get("auth").getCode());
    }

    private RPay pay() {
        PayParams params = new PayParams();
        params.setGameOrderId("order-7");
        params.setProductId("gems_60");
        params.setPrice(600);
        ZenvodorSDK.getInstance().pay(params);
        // pay reports asynchronously, so this polls for the "pay" key; a caller that pays twice
        // must remove the key first.
        TestSupport.await(() -> t.results.containsKey("pay"));
        return (RPay) t.results.get("pay");
    }

    @Test
    public void unpaidReportsFailureWithTheOrder() {
        startAndLogin(PAY_PROFILE);
        RPay result = pay();
        // paid is still false here, so the purchase ends with USER_CANCELED while the order,
        // product and price come back unchanged.
        assertEquals(MirotroPayGoogle.USER_CANCELED, result.getCode());
        assertEquals("order-7", result.getGameOrderId());
        assertEquals("gems_60", result.getProductId());
        assertEquals(600, result.getPrice());
        assertTrue(events.stream().noneMatch(e -> e.startsWith("purchase=")));
    }

    @Test
    public void paidReportsSuccessAndPurchaseEvent() {
        startAndLogin(PAY_PROFILE);
        MirotroPayGoogle.paid = true;
        RPay result = pay();
        assertEquals(0, result.getCode());
        assertEquals("mirotro", result.getPayChannel());
        assertEquals("order-7", result.getGameOrderId());
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("purchase=") && e.contains("gems_60")));
        // Consumed: the same product can be bought again.
        t.results.remove("pay");
        // The "pay" entry was removed just above, so this waits for the second purchase instead of
        // returning the first result.
        assertEquals(0, pay().getCode());
    }

    @Test
    public void aMirotroLoginTracksRegisterOnTheFirstSignInThenLogin() {
        startAndLogin(PAY_PROFILE);
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("register=") && e.contains("method=mirotro")));
        // Logout comes from the Dart side. The second login must then track login with the uid
        // rather than register again.
        t.callNativeAndWait("user_notificationNativeLogout", "");
        ZenvodorSDK.getInstance().login();
        login();
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("login=") && e.contains("uid=u-1")));
    }

    @Test
    public void payWithoutProductIdFailsWithTheOrder() {
        startAndLogin(PAY_PROFILE);
        PayParams params = new PayParams();
        params.setGameOrderId("order-8");
        ZenvodorSDK.getInstance().pay(params);
        TestSupport.await(() -> t.results.containsKey("pay"));
        // With no product id the result code is -1, and the game order id is still returned.
        assertEquals(-1, t.results.get("pay").getCode());
        assertEquals("order-8", ((RPay) t.results.get("pay")).getGameOrderId());
    }

    @Test
    public void payWithoutPayChannelInProfileFails() {
        startAndLogin(MirotroTestSupport.PROFILE);
        RPay result = pay();
        assertNotEquals(0, result.getCode());
        assertEquals("order-7", result.getGameOrderId());
    }

    @Test
    public void payWhenPayChannelInitFailedFails() {
        // Set before startAndLogin so the pay channel is already unavailable when init runs; only
        // a nonzero code is required.
        MirotroPayGoogle.available = false;
        startAndLogin(PAY_PROFILE);
        RPay result = pay();
        assertNotEquals(0, result.getCode());
        assertEquals("gems_60", result.getProductId());
    }
}
