/*
 * Checks the server auth that follows a vivo channel login made through ZenvodorSDK.login. Each
 * test starts a fresh AggregationServer on a free port and starts the SDK against it without a
 * devlog address. A successful login must give the uid and tokens of the account the server holds
 * for that channel and payload. The failure cases are a server-side rejection, a stopped server
 * and a non-JSON answer, and each must reach onAuthResult with its own code.
 */
package com.zenvodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.manager.UserManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AggregationServer;

/** Server auth of a non-mirotro channel's login, through ZenvodorSDK.login. */
@RunWith(RobolectricTestRunner.class)
public class ServerAuthTest {

    private AggregationServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = new AggregationServer(0).start();
        ServerRig.start(server.url(), null, "vivo");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.resetSingletons();
    }

    @Test
    public void loginAuthenticatesOnTheServerAndCarriesUidAndTokens() {
        RAuth auth = ServerRig.login();

        // The server looks up the account it created for this channel and login payload.
        AggregationServer.Account account = server.account("vivo", ServerRig.payload);
        assertEquals(0, auth.getCode());
        assertEquals(String.valueOf(account.uuid), auth.getUuid());
        assertEquals(account.token, auth.getUuidToken());
        // The SDK's uid is the first of the account's uids.
        assertEquals(account.uids.get(0), auth.getUid());
        // "vivo-42" comes from the plugin's RAuth.success, not from the server.
        assertEquals("vivo-42", auth.getChannelUid());
        assertFalse(auth.getUidToken().isEmpty());
        // The auth result passed to the listener is the same object UserManager keeps as the
        // current user.
        assertSame(auth, UserManager.getInstance().getCurrentUser());

        ZenvodorSDK.getInstance().logout();
        assertNull(UserManager.getInstance().getCurrentUser());
    }

    @Test
    public void serverErrorUnreachableServerAndNonJsonAnswerReachOnAuthResult() throws Exception {
        // An empty payload makes the server answer MISSING_PARAM. The finally block restores the
        // shared static default, which the later logins here and other tests rely on.
        ServerRig.payload = "";
        try {
            RAuth rejected = ServerRig.login();
            assertEquals(AggregationServer.MISSING_PARAM, rejected.getCode());
            assertEquals("missing parameter: payload", rejected.getMessage());
        } finally {
            ServerRig.payload = "{\"uid\":\"vivo-42\",\"sign\":\"s1\"}";
        }

        // With no server listening, the login fails with a network error rather than a server
        // code.
        server.stop();
        assertEquals(ZenvodorCode.ZENVODOR_STATUS_NETWORK_ERROR, ServerRig.login().getCode());

        // A gateway that answers an HTML page in place of the server.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] page = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            // Status 200 lets the request succeed, so the failure comes from parsing the HTML as
            // JSON and not from the HTTP status.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        try {
            // Repointing apiUrl in the SDK's live parameters sends the next login to the gateway.
            ZenvodorSDK.getInstance().getSdkParams().put("apiUrl", "http://127.0.0.1:" + gateway.getAddress().getPort());
            assertEquals(ZenvodorCode.ZENVODOR_STATUS_PARAM_JSON_ERROR, ServerRig.login().getCode());
        } finally {
            gateway.stop(0);
        }
    }
}
