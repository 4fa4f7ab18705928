/*
 * Checks that pay through ZenvodorSDK creates a server order for a vivo channel and hands the pay
 * plugin the signed parameters. It also covers a channel whose order carries no signed map, and a
 * pay result that arrives before login. Each test starts its own AggregationServer, but the SDK
 * start happens inside the test because merchants must be registered first. Results are read from
 * ServerRig's shared lists, which each start clears.
 */
package com.zenvodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.network.HttpResponse;
import com.zenvodor.sdk.params.PayParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AggregationServer;

/** Server orders of a non-mirotro channel's pay, through ZenvodorSDK.pay. */
@RunWith(RobolectricTestRunner.class)
public class ServerPayTest {

    private AggregationServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = new AggregationServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.resetSingletons();
    }

    @Test
    public void payCreatesAnOrderAndHandsThePluginTheSignedExtra() throws Exception {
        // Registers a vivo merchant so that vivo orders carry a signed map named vivoPay.
        server.addMerchant("vivo", "vivoPay");
        ServerRig.start(server.url(), null, "vivo");
        RAuth auth = ServerRig.login();

        PayParams paid = payAndWait("g-1");

        // The order id the server returned is read back from the params handed to the plugin.
        AggregationServer.Order order = server.order(paid.getJuheOrderId());
        assertEquals(auth.getUid(), order.uid);
        assertEquals("g-1", order.gameOrderId);
        assertEquals(600, order.price);
        // The plugin's extraParam is JSON holding the server's vivoPay map, not the game's
        // "game-extra".
        JSONObject signed = new JSONObject(paid.getExtraParam()).getJSONObject("vivoPay");
        assertEquals(order.id, signed.getString("orderId"));
        assertEquals(600, signed.getLong("price"));
        // Only the sign's length, 64 characters, is checked, not its value.
        assertEquals(64, signed.getString("sign").length());

        // a product order is the same server order, from the pay parameters
        HttpResponse[] product = new HttpResponse[1];
        ZenvodorLogic.getInstance().createProductOrder(params("g-4"), response -> product[0] = response);
        TestSupport.await(() -> product[0] != null);
        // The orderId in the response data names a server order carrying the game order id g-4.
        assertEquals("g-4", server.order((String) product[0].getData().get("orderId")).gameOrderId);
    }

    @Test
    public void missingSignedMapOfAChannelThatNeedsOneReportsItsMessage() {
        // The server holds no vivo merchant key, so its order carries no vivoPay map.
        ServerRig.start(server.url(), null, "vivo");
        ServerRig.login();

        ZenvodorSDK.getInstance().pay(params("g-2"));
        TestSupport.await(() -> !ServerRig.pays.isEmpty());

        RPay result = ServerRig.pays.get(0);
        // Code 1 and the channel's message reach the listener, and the plugin is never asked to
        // pay.
        assertEquals(1, result.getCode());
        assertEquals("vivo 订单缺少服务端支付参数", result.getMessage());
        assertTrue(ServerRig.paid.isEmpty());
    }

    @Test
    public void payResultBeforeAuthIsVerifiedOnceAuthSucceeds() throws Exception {
        server.addMerchant("vivo", "vivoPay");
        ServerRig.start(server.url(), null, "vivo");
        ServerRig.login();
        String orderId = payAndWait("g-3").getJuheOrderId();

        // The game starts again; the channel reports the unfinished purchase before login.
        TestSupport.resetSingletons();
        ServerRig.start(server.url(), null, "vivo");
        RPay result = new RPay();
        result.setCode(0);
        result.setGameOrderId("g-3");
        result.setJuheOrderId(orderId);
        result.setPayChannel("vivo");
        result.setPayload("receipt-3");
        ZenvodorSDK.getInstance().onPayResult(result);
        // The sleep lets the SDK's background work start before the wait begins polling.
        Thread.sleep(200);
        TestSupport.await(() -> ServerRig.pays.size() == 1);
        // The order stays unverified while no auth exists.
        assertFalse(server.order(orderId).verified);

        // The login lets the held pay result be verified; the plugin is then asked to consume it.
        ServerRig.login();
        TestSupport.await(() -> !ServerRig.consumed.isEmpty());
        assertTrue(server.order(orderId).verified);
        assertEquals("receipt-3", server.order(orderId).payload);
    }

    /**
     * ServerRig.start cleared paid, so index 0 is this pay's params.
     */
    private static PayParams payAndWait(String gameOrderId) {
        ZenvodorSDK.getInstance().pay(params(gameOrderId));
        TestSupport.await(() -> !ServerRig.paid.isEmpty());
        return ServerRig.paid.get(0);
    }

    private static PayParams params(String gameOrderId) {
        PayParams params = new PayParams();
        params.setGameOrderId(gameOrderId);
        params.setProductId("gems_60");
        params.setProductName("60 gems");
        // 600 is the price the order tests expect back from the server.
        params.setPrice(600);
        params.setExtraParam("game-extra");
        return params;
    }
}
