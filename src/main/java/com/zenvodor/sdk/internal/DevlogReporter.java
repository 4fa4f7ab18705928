/*
 * Collects SDK log lines and crash traces in a bounded in-memory queue and uploads them in
 * encrypted batches to a devlog server over a pinned TLS connection. start builds the pinned
 * socket factory and RSA key, captures app and device identity, hooks the uncaught-exception
 * handler, then schedules work on one daemon worker: a probe that checks the server's key
 * fingerprint and opens a session, a one-second flush that sends up to 32 entries per batch, and a
 * thirty-second heartbeat. Any thread may call offer, which appends under the queue lock; session,
 * identity and batch fields are changed only on the worker once start has published the instance.
 * A 409 or 413 reply, a key mismatch or a failed probe calls stop, which discards queued data and
 * ends reporting.
 */
package com.zenvodor.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zenvodor.sdk.ZenvodorCode;
import com.zenvodor.sdk.callback.RAuth;
import com.zenvodor.sdk.callback.RBase;
import com.zenvodor.sdk.callback.RPay;
import com.zenvodor.sdk.params.SDKParams;
import com.zenvodor.sdk.utils.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Streams SDK log lines and crash reports, encrypted, to the devlog server.
 *
 * <p>All network work runs on one single-thread executor.</p>
 */
public final class DevlogReporter {

    /**
     * Default tag for entries offered without one, and the tag of every Log line written here.
     */
    private static final String TAG = "[xinyousdk]";
    /**
     * Default server root; request appends each path to whichever root is in effect.
     */
    private static final String BASE = "https://192.168.0.218:8098";
    /** BASE, or the devlogUrl setting of zenvodor_profile.properties. */
    private static volatile String base = BASE;
    /**
     * Queue cap; enqueue evicts the oldest entry to make room, so the newest 200 are kept.
     */
    private static final int MAX_QUEUE = 200;
    /**
     * Most entries one upload carries; drain stops at this count.
     */
    private static final int BATCH_SIZE = 32;
    /**
     * Longest message kept, counted in Java chars; offer truncates anything longer.
     */
    private static final int MAX_MESSAGE = 8000;

    /**
     * Lifecycle: PROBING from construction, LIVE once probe opens a session, and STOPPED from
     * stop; nothing in this class moves state out of STOPPED.
     */
    private static final int STOPPED = 0;
    private static final int PROBING = 1;
    private static final int LIVE = 2;

    /**
     * Published by start only after every prerequisite succeeded; while it is non-null, later
     * start calls return at once, even after stop.
     */
    private static volatile DevlogReporter current;
    /** Socket factory that trusts only the pinned devlog server certificate. */
    private static volatile SSLSocketFactory tls;

    /**
     * Source of a fresh AES key and nonce for every seal call.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Shared between producer threads and the worker, so every access synchronizes on the deque
     * itself.
     */
    private final ArrayDeque<Item> queue = new ArrayDeque<>();
    /**
     * Volatile because offer and reportCrash read it from arbitrary threads.
     */
    private volatile int state = PROBING;
    /**
     * Session id and bearer token from the sessions reply; both must be non-empty or probe stops.
     */
    private String sessionId = "";
    private String token = "";
    /**
     * Identity captured by capture on the caller's thread before the instance is published.
     */
    private String packageName = "";
    private String appId = "";
    private String sdkVersion = "";
    private String model = "";
    private String deviceId = "";
    /**
     * Latest channel identity and uid, written only on the worker by updateChannel and updateUid.
     */
    private String channel = "";
    private String channelName = "";
    private String channelCode = "";
    private String uid = "";
    private String sentChannel = "";  // what the opened session actually carries
    private String sentChannelName = "";
    private String sentChannelCode = "";
    private String sentUid = "";
    private volatile boolean sessionOpen;  // set once the session was created
    // Worker-thread only: the batch currently being (re)sent. A failed send keeps
    // it here so the next tick resends the unchanged batch under the same number.
    private JSONArray pending;
    /**
     * Number the held batch is sent under; it stays fixed across retries of that batch.
     */
    private int pendingBatch;
    /**
     * Starts at 1 and advances only when a non-empty batch is drained, so batch numbers run
     * without gaps.
     */
    private int nextBatch = 1;

    /**
     * RSA key that wraps each batch's AES key in seal.
     */
    private final PublicKey publicKey;
    /**
     * One thread runs every task in order, which is why the worker-only fields need no locking.
     */
    private final ScheduledExecutorService executor;

    private DevlogReporter(PublicKey publicKey) {
        this.publicKey = publicKey;
        // The factory records each thread it creates so flushBlocking can recognise the worker;
        // the daemon flag keeps the worker from holding the process open.
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "zenvodor-devlog");
            thread.setDaemon(true);
            workerThread = thread;
            return thread;
        });
    }

    /** The executor's thread, used by flushBlocking to avoid waiting on itself. */
    private volatile Thread workerThread;

    /**
     * Starts reporting at most once. Returns immediately; the connect probe runs
     * on the worker thread.
     */
    public static void start(Context context, SDKParams params) {
        // A null context or an already published reporter makes this a no-op.
        if (context == null || current != null) {
            return;
        }
        try {
            // The override is stored in a static, so it applies to every request this process
            // makes.
            if (params != null && params.contains("devlogUrl")) {
                base = params.getString("devlogUrl");
            }
            // Build every fallible prerequisite before publishing the instance.
            tls = trustDevlog();
            // The key constant is Base64 of an X.509 SubjectPublicKeyInfo structure, which
            // X509EncodedKeySpec expects.
            byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));

            // Capture and hook come before current is set; until then offer and reportCrash see no
            // reporter and return.
            DevlogReporter reporter = new DevlogReporter(publicKey);
            reporter.capture(context, params);
            reporter.installCrashHandler();
            current = reporter;

            // Queued first on the single thread, so probe finishes before any flush or heartbeat
            // can run.
            reporter.executor.execute(reporter::probe);
            // Fixed delay means the next flush starts one second after the previous one ends, so
            // slow uploads never overlap or pile up.
            reporter.executor.scheduleWithFixedDelay(reporter::flush, 1, 1, TimeUnit.SECONDS);
            reporter.executor.scheduleWithFixedDelay(
                    reporter::heartbeat, 30, 30, TimeUnit.SECONDS);
        } catch (Throwable error) {
            Log.i(TAG, "devlog skipped: " + error.getClass().getSimpleName());
        }
    }

    /** Re-installs the crash hook if another handler has replaced it. */
    public static void armCrashHandler() {
        // installCrashHandler returns early when a CrashHook is already the default, so repeated
        // calls add no layers.
        DevlogReporter reporter = current;
        if (reporter != null) {
            reporter.installCrashHandler();
        }
    }

    /** Supplies the channel identity for the session. */
    public static void noteChannel(String channel, String channelName, String channelCode) {
        DevlogReporter reporter = current;
        if (reporter == null) {
            return;
        }
        // Nulls become empty strings so channelDirty can compare with equals.
        String nextChannel = channel == null ? "" : channel;
        String nextName = channelName == null ? "" : channelName;
        String nextCode = channelCode == null ? "" : channelCode;
        if (nextChannel.isEmpty() && nextName.isEmpty() && nextCode.isEmpty()) {
            return; // nothing mapped — stay unknown rather than erase what we have
        }
        try {
            // The update runs on the worker so channel fields are only written there; a rejected
            // task is ignored.
            reporter.executor.execute(() -> reporter.updateChannel(nextChannel, nextName, nextCode));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Accepted from any thread; entries offered while PROBING wait in the queue and are sent once
     * the session is LIVE.
     */
    public static void offer(String level, String tag, String msg) {
        DevlogReporter reporter = current;
        if (reporter == null || reporter.state == STOPPED || msg == null) {
            return;
        }
        // A 10,000-char message keeps its first 8,000 chars; a null level becomes "i" and a null
        // tag becomes TAG.
        String text = msg.length() > MAX_MESSAGE ? msg.substring(0, MAX_MESSAGE) : msg;
        reporter.enqueue(new Item(System.currentTimeMillis(),
                level == null ? "i" : level,
                tag == null ? TAG : tag,
                text));
    }

    /** Records a finished callback and notes the uid carried by a login result. */
    static void onCallback(String tag, RBase callback) {
        if (callback == null) return;
        // Success codes log at "i", every other code at "e".
        offer(callback.getCode() == ZenvodorCode.ZENVODOR_STATUS_SUCCESS ? "i" : "e", TAG, describe(tag, callback));
        // Only login results carry a uid; other callbacks are just logged.
        if (callback instanceof RAuth) noteUid(((RAuth) callback).getUid());
    }

    /** Formats a callback result as a single log line. */
    static String describe(String tag, RBase callback) {
        StringBuilder builder = new StringBuilder(128);
        // Example: tag "login", code 0, message "ok", empty channel name and uid "42" give "login
        // code=0 msg=ok uid=42".
        builder.append(tag).append(" code=").append(callback.getCode());
        append(builder, "msg", callback.getMessage());
        if (callback instanceof RAuth) {
            RAuth auth = (RAuth) callback;
            append(builder, "channel", auth.getChannelName());
            append(builder, "uid", auth.getUid());
        } else if (callback instanceof RPay) {
            RPay pay = (RPay) callback;
            append(builder, "gameOrderId", pay.getGameOrderId());
            append(builder, "productId", pay.getProductId());
            append(builder, "juheOrderId", pay.getJuheOrderId());
        }
        return builder.toString();
    }

    private static void append(StringBuilder builder, String key, String value) {
        // Null or empty values are left out, so absent fields never show as "key=".
        if (value == null || value.isEmpty()) return;
        builder.append(' ').append(key).append('=').append(value);
    }

    /** Supplies the account once login reports it. */
    private static void noteUid(String uid) {
        DevlogReporter reporter = current;
        // An empty or null uid is ignored, so a blank result cannot clear a uid already known.
        if (reporter == null || uid == null || uid.isEmpty()) return;
        try {
            reporter.executor.execute(() -> reporter.updateUid(uid));
        } catch (RuntimeException ignored) {
            // reporting is never required
        }
    }

    /** Uncaught-handler entry point. */
    private static void reportCrash(Thread thread, Throwable error) {
        DevlogReporter reporter = current;
        // No report once stopped or before start published a reporter; the crash still reaches the
        // previous handler through CrashHook.
        if (reporter == null || reporter.state == STOPPED) {
            return;
        }
        StringWriter writer = new StringWriter();
        // The whole stack trace becomes the message, so the 8,000-char limit in offer applies to
        // it.
        error.printStackTrace(new PrintWriter(writer));
        String name = thread == null ? "unknown" : thread.getName();
        // The crash line goes through the normal queue, then flushBlocking tries to upload it at
        // once.
        offer("e", TAG, "uncaught " + name + "\n" + writer);
        // Tight deadline: the process is dying, and a hung flush must not out-live it.
        reporter.flushBlocking();
    }

    private void capture(Context context, SDKParams params) {
        packageName = context.getPackageName();
        // Trim removes the separator space when either part is empty.
        model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        try {
            // If reading the install id fails, the session opens with an empty device id.
            deviceId = DeviceInfo.getInstallId(context);
        } catch (Throwable ignored) {
            deviceId = "";
        }
        if (params != null) {
            // Missing settings become empty strings; with null params both fields keep their empty
            // defaults.
            appId = params.contains("appId") ? params.getString("appId") : "";
            sdkVersion = params.contains("version")
                    ? params.getString("version") : "";
        }
    }

    /**
     * Chains onto whatever handler the host app installed (crash SDKs included)
     * and never swallows the crash.
     */
    private void installCrashHandler() {
        // The existing handler is wrapped, not replaced, so it still runs after the report.
        Thread.UncaughtExceptionHandler existing = Thread.getDefaultUncaughtExceptionHandler();
        if (existing instanceof CrashHook) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHook(existing));
    }

    private void probe() {
        // Records the worker again from inside a task, matching what the thread factory stored.
        workerThread = Thread.currentThread();
        try {
            // Short 800 ms timeouts keep an unreachable server from holding the worker long.
            JSONObject health = new JSONObject(
                    request("GET", "/health", null, null, 800, 800));
            String served = health.optString("keySha256");
            // A missing keySha256 reads as "" and fails the case-insensitive comparison, stopping
            // reporting before any log is sent.
            if (!KEY_SHA256.equalsIgnoreCase(served)) {
                stop("key mismatch");
                return;
            }

            // The open request carries whatever channel values are known right now; later ones are
            // sent by PATCH.
            JSONObject open = new JSONObject();
            open.put("packageName", packageName);
            open.put("appId", appId);
            open.put("channel", channel);
            open.put("channelName", channelName);
            open.put("channelCode", channelCode);
            open.put("sdkVersion", sdkVersion);
            open.put("model", model);
            open.put("deviceId", deviceId);

            // Recorded before the POST so channelDirty compares against what this request carried;
            // if the POST fails, stop ends reporting anyway.
            sentChannel = channel;
            sentChannelName = channelName;
            sentChannelCode = channelCode;

            JSONObject reply = new JSONObject(
                    request("POST", "/api/v1/sessions", open.toString(), null, 3000, 5000));
            // optString yields "" for missing keys, which the emptiness check below catches.
            sessionId = reply.optString("sessionId");
            token = reply.optString("token");
            if (sessionId.isEmpty() || token.isEmpty()) {
                stop("empty session");
                return;
            }
            // LIVE is set before sessionOpen; both happen on the worker, so no flush or update
            // runs between them.
            state = LIVE;
            // Until this is set, updateChannel/updateUid only record the values and
            // leave sending them to the block below.
            sessionOpen = true;
            Log.i(TAG, "devlog connected session=" + sessionId);
            // The connect line is queued like any other entry and goes out with the next flush.
            offer("i", TAG, "devlog connected session=" + sessionId);

            // Channel and/or uid arrived while the session was opening; now that
            // sessionId exists, send them as one PATCH.
            if (channelDirty() || !uid.isEmpty()) {
                // A single PATCH sends both the late channel and the late uid.
                pushMeta();
            }
        } catch (Throwable error) {
            stop(error.getClass().getSimpleName());
        }
    }

    /** Compares against what the session actually carries, never a prior intent. */
    private boolean channelDirty() {
        return !channel.equals(sentChannel)
                || !channelName.equals(sentChannelName)
                || !channelCode.equals(sentChannelCode);
    }

    /**
     * Always called on the worker, so these writes never race with probe or pushMeta.
     */
    private void updateChannel(String nextChannel, String nextName, String nextCode) {
        channel = nextChannel;
        channelName = nextName;
        channelCode = nextCode;
        // Until the session exists there is nowhere to PATCH; probe() picks the
        // values up from these fields.
        if (!sessionOpen || !channelDirty()) {
            return;
        }
        pushMeta();
    }

    private void updateUid(String next) {
        uid = next;
        // A uid equal to the one the server already has causes no PATCH.
        if (!sessionOpen || next.equals(sentUid)) {
            return;
        }
        pushMeta();
    }

    /**
     * Sends the session's current identity in one PATCH, only the fields that
     * are known.
     */
    private void pushMeta() {
        try {
            JSONObject patch = new JSONObject();
            // Empty values are omitted, so a PATCH never blanks a field on the server.
            if (!uid.isEmpty()) patch.put("uid", uid);
            if (!channel.isEmpty()) patch.put("channel", channel);
            if (!channelName.isEmpty()) patch.put("channelName", channelName);
            if (!channelCode.isEmpty()) patch.put("channelCode", channelCode);
            // request throws on any non-2xx reply, so the sent values below advance only on
            // success.
            request("PATCH", "/api/v1/sessions/" + sessionId,
                    patch.toString(), token, 3000, 5000);
            // Advance only after the server accepted it: a failed PATCH stays dirty
            // and is retried from the next heartbeat.
            sentUid = uid;
            sentChannel = channel;
            sentChannelName = channelName;
            sentChannelCode = channelCode;
        } catch (Closed closed) {
            stop("session closed");
        } catch (Throwable ignored) {
            // still dirty — the heartbeat retries
        }
    }

    private void heartbeat() {
        // Does nothing until probe reaches LIVE and nothing after stop.
        if (state != LIVE) {
            return;
        }
        // The extra PATCH is skipped entirely while the session is clean.
        if (channelDirty() || !uid.equals(sentUid)) {
            pushMeta();
        }
        try {
            // The heartbeat body is an empty JSON object; only the token and path identify the
            // session.
            request("POST", "/api/v1/sessions/" + sessionId + "/heartbeat",
                    "{}", token, 3000, 5000);
        } catch (Closed closed) {
            stop("session closed");
        } catch (Throwable ignored) {
            // retried next tick
        }
    }

    private void flush() {
        // Entries keep queuing while not LIVE; before LIVE they wait and after stop offer drops
        // them.
        if (state != LIVE) {
            return;
        }
        // Retry the held batch first; only drain new entries once it was accepted.
        if (pending == null) {
            pending = drain();
            // An empty drain releases the slot without using up a batch number.
            if (pending.length() == 0) {
                pending = null;
                return;
            }
            // Example: the first batch is 1; if it fails twice it is sent three times as batch 1,
            // and the next new batch is 2.
            pendingBatch = nextBatch++;
        }
        try {
            // Each attempt seals with a fresh key and nonce, but the entries and batch number stay
            // the same.
            JSONObject sealed = seal(pending.toString());
            // The batch number sits outside the encrypted envelope, beside ek, iv and ct.
            sealed.put("batch", pendingBatch);
            request("POST", "/api/v1/sessions/" + sessionId + "/logs",
                    sealed.toString(), token, 3000, 5000);
            pending = null;
        } catch (Closed closed) {
            stop("session closed");
        } catch (Full full) {
            stop("session full");
        } catch (Throwable ignored) {
            // transient: keep the batch and resend it next tick
        }
    }

    private void flushBlocking() {
        // On the worker, waiting for a task queued behind the current one would only time out
        // without flushing, so it flushes inline.
        if (Thread.currentThread() == workerThread) {
            flush();
            return;
        }
        // Queued behind any running task; the wait is capped at 500 ms and timeout or interruption
        // is ignored.
        Future<?> done = executor.submit(this::flush);
        try {
            done.get(500, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            // the process may be dying; a lost tail line is acceptable
        }
    }

    private void enqueue(Item item) {
        synchronized (queue) {
            // At 200 entries the next offer evicts the earliest one, so under load the newest
            // entries survive.
            if (queue.size() >= MAX_QUEUE) {
                queue.removeFirst();
            }
            queue.addLast(item);
        }
    }

    /** Removes up to one batch from the queue. */
    private JSONArray drain() {
        JSONArray entries = new JSONArray();
        synchronized (queue) {
            // Each entry is already removed when converted, so a row that fails JSON conversion is
            // dropped, not requeued.
            while (entries.length() < BATCH_SIZE && !queue.isEmpty()) {
                Item item = queue.removeFirst();
                JSONObject row = new JSONObject();
                try {
                    // Short keys: t is the offer time in epoch milliseconds, l the level.
                    row.put("t", item.time);
                    row.put("l", item.level);
                    row.put("tag", item.tag);
                    row.put("msg", item.msg);
                    entries.put(row);
                } catch (JSONException ignored) {
                }
            }
        }
        return entries;
    }

    private JSONObject seal(String payload) throws Exception {
        // AES-256 key and 96-bit GCM nonce, both fresh per call, so no key and nonce pair is
        // reused.
        byte[] contentKey = new byte[32];
        byte[] nonce = new byte[12];
        random.nextBytes(contentKey);
        random.nextBytes(nonce);

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"),
                new GCMParameterSpec(128, nonce));
        byte[] ciphertext = aes.doFinal(payload.getBytes(StandardCharsets.UTF_8));

        // RSA-OAEP with SHA-256 wraps the 32-byte content key for the server's private key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] wrappedKey = rsa.doFinal(contentKey);

        JSONObject body = new JSONObject();
        // NO_WRAP keeps each Base64 value on a single line inside the JSON.
        body.put("ek", Base64.encodeToString(wrappedKey, Base64.NO_WRAP));
        body.put("iv", Base64.encodeToString(nonce, Base64.NO_WRAP));
        body.put("ct", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
        return body;
    }

    private static SSLSocketFactory trustDevlog() throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // The PEM text in TLS_CERT is parsed into the one certificate this factory accepts.
        X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(TLS_CERT.getBytes(StandardCharsets.UTF_8)));

        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls yields an empty in-memory store that holds just the certificate added
        // below.
        store.load(null, null);
        store.setCertificateEntry("devlog", certificate);

        TrustManagerFactory managers = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust managers built from that store accept only chains that lead to the stored
        // certificate.
        managers.init(store);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, managers.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private String request(String method, String path, String body, String bearer,
                           int connectTimeout, int readTimeout) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(base + path).openConnection();
        // The factory is applied to HTTPS connections; it is left unset only if trustDevlog never
        // succeeded.
        if (connection instanceof HttpsURLConnection && tls != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(tls);
        }
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(method);
            // Only session-scoped calls pass a token; the health probe and session open send none.
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length streaming sends the exact byte count as Content-Length instead of
                // buffering or chunking.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // Replies of 400 and above come from the error stream; the body is read before the
            // status checks below.
            String reply = read(code >= 400 ? connection.getErrorStream()
                    : connection.getInputStream());
            // Status codes map to outcomes: 409 to Closed, 413 to Full, any other non-2xx to
            // IOException.
            if (code == 409) {
                throw new Closed();
            }
            if (code == 413) {
                throw new Full();
            }
            if (code < 200 || code >= 300) {
                throw new IOException("http " + code);
            }
            return reply;
        } finally {
            // Disconnect runs on every path, including the throws above.
            connection.disconnect();
        }
    }

    private void stop(String reason) {
        // Scheduled tasks keep firing after this but return at the state check.
        state = STOPPED;
        sessionOpen = false;
        synchronized (queue) {
            queue.clear();
        }
        // Dropping the held batch means it is never resent.
        pending = null;
        Log.i(TAG, "devlog skipped: " + reason);
    }

    private static String read(InputStream stream) throws Exception {
        // A missing stream, for example an error reply without a body, reads as "".
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // The size check runs before each write, so at most 64 KiB plus one 1,023-byte chunk
            // is kept and the rest is left unread.
            while ((read = in.read(buffer)) >= 0 && out.size() < 64 * 1024) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Thrown by request for a 413 reply; flush treats it as final.
     */
    private static final class Full extends Exception {
    }

    /**
     * Immutable entry built in offer and turned into one JSON row by drain.
     */
    private static final class Item {
        final long time;
        final String level;
        final String tag;
        final String msg;

        Item(long time, String level, String tag, String msg) {
            this.time = time;
            this.level = level;
            this.tag = tag;
            this.msg = msg;
        }
    }

    /**
     * Thrown by request for a 409 reply; every caller stops reporting on it.
     */
    private static final class Closed extends Exception {
    }

    private static final class CrashHook implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashHook(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            // Reports first, then passes the same thread and error on, so the crash is never
            // swallowed; without a previous handler nothing more happens here.
            reportCrash(thread, error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }

    /**
     * Server public key as Base64 DER; start parses it and seal wraps each batch key with it.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsaj7y8qQtiKPeJlmfOVroVBE"
                    + "skHl0LasCUCssAhHnjClct1eJJ/FR0XWWf7BBL+hxW3OB449COcJsetOwbhNlz08"
                    + "1FwJHE6361Qhhgh4TxpdPp5/yudFdIl7WUR69Lj7UU8V4RRmEJ3BqZP0rg5PjNhw"
                    + "l8kFEQNgNueLBIwF9G8wy4STxSUxPjVv5fSMj0haOYdUb49dSk9GWsv4rqcHu4uP"
                    + "FJ7j0zjCgsRwdRWIUFGjUQ2jk8Fmi5xt8JAFpT0nb0frn76Pp8pHUDn1q3C7CPyH"
                    + "WWmsoGibVVuRbY97MlgPxb71r+/Qyrf8yafMWYYIpMX5W2tItG+PHVb+MdoeWQID"
                    + "AQAB";

    /**
     * Hex fingerprint the health endpoint's keySha256 must match before a session opens.
     */
    private static final String KEY_SHA256 =
            "5b0e1ffe3f14fb2a7e50d4e7adf6fae35172e0b8eb7442d970592543ddb2b62e";

    /**
     * PEM certificate that trustDevlog installs as the sole trust anchor.
     */
    private static final String TLS_CERT =
            "-----BEGIN CERTIFICATE-----\n"
                    + "MIIDRjCCAi6gAwIBAgIUWCvU4aHYOPRXE+uJTf4EfynycWYwDQYJKoZIhvcNAQEL\n"
                    + "BQAwGDEWMBQGA1UEAwwNMTkyLjE2OC4wLjIxODAeFw0yNjEwMjMxMDM4NTdaFw0z\n"
                    + "NjEwMjAxMDM4NTdaMBgxFjAUBgNVBAMMDTE5Mi4xNjguMC4yMTgwggEiMA0GCSqG\n"
                    + "SIb3DQEBAQUAA4IBDwAwggEKAoIBAQCqYEEn8JghSDyBFyeN7Aw8SKuYwEmcXCii\n"
                    + "J9zO0siYHrYdAMDpO1fi1G/mEOaomdCAYn0so4GmmqCJbyj1OmHbFBJS6UO2b0Ki\n"
                    + "nJ2gy5fn+XI6AktAVlTb5gqj2yAAHge8RteuXAVLAfO8l204fCIXJphEZsL4A22r\n"
                    + "2SfPneGMetS1uWb3czkpBtd7mDcrGL/i2SmLt4vMsis+nlTeCOM1fcwhYqBnX2E5\n"
                    + "kpm7iSZWXcZG2pniEu+nMh6apRBuxdoi7mlyu7EKAVsnnsGix2TTBaw8qNCtNryF\n"
                    + "wgIWoMzr06nnT1trOE6XTo7Ud2lVK3Bt7hJ0vwd251xeH5miQecpAgMBAAGjgYcw\n"
                    + "gYQwHQYDVR0OBBYEFKz+FoD1+fHRYnW/Us+LU+XV11sCMB8GA1UdIwQYMBaAFKz+\n"
                    + "FoD1+fHRYnW/Us+LU+XV11sCMA8GA1UdEwEB/wQFMAMBAf8wDwYDVR0RBAgwBocE\n"
                    + "wKgA2jALBgNVHQ8EBAMCBaAwEwYDVR0lBAwwCgYIKwYBBQUHAwEwDQYJKoZIhvcN\n"
                    + "AQELBQADggEBAJFgYm2ZCRcp0Oy64Ynt0Ocez30LCgz80NV+kkS8WVKeDxXrVGro\n"
                    + "Nvgh7QDZNnwPhBefAiJ6xuk5ptixUIniJ4RCrppwRtgjsNmjj+ovIz76nZfqEffx\n"
                    + "Yx03aX0SaFCYt8USs8/8ljrG+6YfbtSelpL+6wmhMCJn6iIKbDZXIxcEff5pvskx\n"
                    + "UZl591Oga8cOV1A+GU+ZcXgbTO2O83BGpTm4YXoHdnezAhMgDT/sa3lK2nD/Ccry\n"
                    + "FI/9QtIAQ+KhmcqRs/Gq5qEV0TcYzFoVfFnJqe581NdzwkBImCQmuEsjjLWKDAXo\n"
                    + "rNeFGnSAdhCETKTVkZzdKAAfQo3UDn26w7o=\n"
                    + "-----END CERTIFICATE-----\n";
}
