/*
 * Checks that starting the SDK with a devlog address opens a devlog session carrying the app's
 * identity, that numbered log batches reach it, and that an uncaught crash line is sent. setUp
 * rebuilds the SDK against fresh servers on free ports. Between attach and init it hands the
 * reporter the test's public key, then waits for the session to open. The open helper reverses the
 * sealing: it unwraps each batch's AES key with the private key, decrypts the GCM ciphertext, and
 * joins the msg of every JSON row.
 */
package com.zenvodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.internal.DevlogReporter;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AggregationServer;
import stubs.server.DevlogServer;

/**
 * The devlog session of an SDK start. The stand-in keeps batches sealed; to read them the test has
 * the reporter seal with a key pair of its own, whose private half only the test holds.
 */
@RunWith(RobolectricTestRunner.class)
public class DevlogTest {

    /**
     * Generated once per class: the public half is given to the reporter in setUp, and the private
     * half is used by open.
     */
    private static KeyPair keys;
    private DevlogServer devlog;
    private AggregationServer api;

    /**
     * The JVM's HttpURLConnection refuses PATCH, which Android's accepts and the reporter sends for
     * its session updates; the test adds it to the JVM's list of methods.
     */
    @BeforeClass
    public static void allowPatch() throws Exception {
        // Initialising the class runs its static initialiser, so the methods array is filled
        // before its slot is read.
        Class.forName(HttpURLConnection.class.getName(), true, null);
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        // Unsafe writes the static slot through its base and offset, because Field.set refuses a
        // static final field.
        Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        String[] known = (String[]) unsafe.getObject(base, offset);
        // The check keeps PATCH from being added twice in one JVM; a list of n entries becomes n+1
        // with PATCH last.
        if (!Arrays.asList(known).contains("PATCH")) {
            String[] wider = Arrays.copyOf(known, known.length + 1);
            wider[known.length] = "PATCH";
            unsafe.putObject(base, offset, wider);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The application start already started a reporter against the demo's port.
        current().set(null, null);
        devlog = new DevlogServer(0).start();
        api = new AggregationServer(0).start();
        ServerRig.attach(api.url(), devlog.url(), "vivo");
        Field key = DevlogReporter.class.getDeclaredField("publicKey");
        key.setAccessible(true);
        // The key is swapped after attach created the reporter and before init, so the batches
        // sealed from then on can be opened by open.
        key.set(current().get(null), keys.getPublic());
        ServerRig.init();
        // Exactly one session must open; later checks read it at index 0.
        TestSupport.await(() -> devlog.sessions().size() == 1);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the reporter before the servers stop, so the next test's setUp finds no reporter
        // from this run.
        current().set(null, null);
        devlog.stop();
        api.stop();
        TestSupport.resetSingletons();
    }

    @Test
    public void sessionOpensWithIdentityAndReceivesNumberedBatches() throws Exception {
        DevlogServer.Session session = devlog.sessions().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), session.packageName);
        // 20002 and 2.1.0 are the appId and version written into the profile by ServerRig.attach.
        assertEquals("20002", session.appId);
        assertEquals("2.1.0", session.sdkVersion);

        // The first batch arrives before login, so numbering starts ahead of any identity update.
        TestSupport.await(() -> !session.batches().isEmpty());
        RAuth auth = ServerRig.login();
        // Channel and uid reach the session only after login, through later updates; waiting for
        // two batches ensures there is a sequence to check.
        TestSupport.await(() -> "vivo".equals(session.channel) && auth.getUid().equals(session.uid)
                && session.batches().size() >= 2);
        assertEquals("Store", session.channelName);
        // channelCode is the distChannel with "01" appended, taken from the channel file.
        assertEquals("vivo01", session.channelCode);
        List<DevlogServer.Batch> batches = session.batches();
        // Batch numbers start at 1 and run without gaps or repeats, e.g. 1, 2, 3 for three
        // batches.
        for (int i = 0; i < batches.size(); i++) {
            assertEquals(i + 1, batches.get(i).number);
        }
        assertTrue(open(batches).contains("devlog connected session=" + session.id));
    }

    @Test
    public void crashLineIsFlushed() throws Exception {
        Thread game = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "game-main");
        game.start();
        // join makes the thread die of the exception, so the uncaught handler has run before the
        // session is read.
        game.join();

        DevlogServer.Session session = devlog.sessions().get(0);
        TestSupport.await(() -> open(session.batches())
                .contains("uncaught game-main\njava.lang.IllegalStateException: boom"));
    }

    /**
     * current is a static field, so it is read and written with a null receiver.
     */
    private static Field current() throws Exception {
        Field current = DevlogReporter.class.getDeclaredField("current");
        current.setAccessible(true);
        return current;
    }

    /** The log messages of the batches, opened with the test's private key. */
    private static String open(List<DevlogServer.Batch> batches) {
        StringBuilder text = new StringBuilder();
        try {
            for (DevlogServer.Batch batch : batches) {
                Base64.Decoder base64 = Base64.getDecoder();
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
                // ek holds the RSA-OAEP-wrapped AES key and iv holds the GCM nonce; the tag length
                // is 128 bits.
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(base64.decode(batch.ek)), "AES"),
                        new GCMParameterSpec(128, base64.decode(batch.iv)));
                JSONArray rows = new JSONArray(new String(aes.doFinal(base64.decode(batch.ct)), StandardCharsets.UTF_8));
                for (int i = 0; i < rows.length(); i++) {
                    text.append(rows.getJSONObject(i).getString("msg")).append('\n');
                }
            }
        } catch (Exception e) {
            // A failure to open a batch escapes await as an AssertionError, so the test fails at
            // once instead of polling until the timeout.
            throw new AssertionError(e);
        }
        return text.toString();
    }
}
