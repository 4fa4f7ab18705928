// Stands in for the devlog server that DevlogReporter streams to: a small working replacement on
// 127.0.0.1 that opens sessions and keeps the sealed log batches as received. It holds only the
// reporter's public key, so like any party but the real server it cannot decrypt them.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /health, POST /api/v1/sessions, PATCH /api/v1/sessions/{id}, POST .../heartbeat and
 * POST .../logs. Session calls need the session's bearer token; a session idle for two minutes is
 * closed (409), and one past MAX_SESSION_BYTES of batches is full (413).
 */
public final class DevlogServer {

    public static final long MAX_SESSION_BYTES = 4L * 1024 * 1024;
    private static final long IDLE_MILLIS = 120_000;
    private static final String PREFIX = "/api/v1/sessions";

    /** The reporter's public key (X.509, base64); its SHA-256 is what /health reports. */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsaj7y8qQtiKPeJlmfOVroVBE"
                    + "skHl0LasCUCssAhHnjClct1eJJ/FR0XWWf7BBL+hxW3OB449COcJsetOwbhNlz08"
                    + "1FwJHE6361Qhhgh4TxpdPp5/yudFdIl7WUR69Lj7UU8V4RRmEJ3BqZP0rg5PjNhw"
                    + "l8kFEQNgNueLBIwF9G8wy4STxSUxPjVv5fSMj0haOYdUb49dSk9GWsv4rqcHu4uP"
                    + "FJ7j0zjCgsRwdRWIUFGjUQ2jk8Fmi5xt8JAFpT0nb0frn76Pp8pHUDn1q3C7CPyH"
                    + "WWmsoGibVVuRbY97MlgPxb71r+/Qyrf8yafMWYYIpMX5W2tItG+PHVb+MdoeWQID"
                    + "AQAB";

    /** One sealed batch as received: wrapped key, nonce and ciphertext, base64. */
    public static final class Batch {
        public final int number;
        public final String ek;
        public final String iv;
        public final String ct;
        final int size;

        Batch(int number, String ek, String iv, String ct, int size) {
            this.number = number;
            this.ek = ek;
            this.iv = iv;
            this.ct = ct;
            this.size = size;
        }
    }

    /** One reporting session: who opened it, its identity updates and its batches by number. */
    public static final class Session {
        public final String id = UUID.randomUUID().toString();
        final String token;
        public final String packageName;
        public final String appId;
        public final String sdkVersion;
        public final String model;
        public final String deviceId;
        public volatile String channel;
        public volatile String channelName;
        public volatile String channelCode;
        public volatile String uid = "";
        public volatile boolean closed;
        public volatile int heartbeats;
        final Map<Integer, Batch> batches = new LinkedHashMap<>();
        long bytes;
        long lastSeen = System.currentTimeMillis();

        Session(JSONObject open, String token) {
            this.token = token;
            packageName = open.optString("packageName", "");
            appId = open.optString("appId", "");
            sdkVersion = open.optString("sdkVersion", "");
            model = open.optString("model", "");
            deviceId = open.optString("deviceId", "");
            channel = open.optString("channel", "");
            channelName = open.optString("channelName", "");
            channelCode = open.optString("channelCode", "");
        }

        /** The batches kept, in the order their numbers first arrived. */
        public synchronized List<Batch> batches() {
            return new ArrayList<>(batches.values());
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final String keySha256;
    private final List<Session> sessions = new ArrayList<>();

    /** Binds 127.0.0.1 on the port (0: any free port). */
    public DevlogServer(int port) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(PUBLIC_KEY))) {
                hex.append(String.format("%02x", b));
            }
            keySha256 = hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public DevlogServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL for the devlogUrl setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Session> sessions() {
        return new ArrayList<>(sessions);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        JSONObject answer = new JSONObject();
        try {
            if (path.equals("/health") && method.equals("GET")) {
                answer.put("status", "ok").put("keySha256", keySha256);
                status = 200;
            } else if (path.equals(PREFIX) && method.equals("POST")) {
                status = open(json(body), answer);
            } else if (path.startsWith(PREFIX + "/")) {
                status = session(method, path.substring(PREFIX.length() + 1).split("/"), exchange, body, answer);
            } else {
                status = 404;
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
        }
        if (status >= 400) {
            answer = new JSONObject();
            putQuietly(answer, "status", status);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int open(JSONObject request, JSONObject answer) throws JSONException {
        if (request.optString("packageName", "").isEmpty()) {
            return 400;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        Session session = new Session(request, Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
        sessions.add(session);
        answer.put("sessionId", session.id).put("token", session.token);
        return 201;
    }

    /** parts: {id}, {id, "heartbeat"} or {id, "logs"}. */
    private int session(String method, String[] parts, HttpExchange exchange, byte[] body, JSONObject answer)
            throws JSONException {
        Session session = null;
        for (Session candidate : sessions) {
            if (candidate.id.equals(parts[0])) {
                session = candidate;
            }
        }
        if (session == null || parts.length > 2) {
            return 404;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!("Bearer " + session.token).equals(auth)) {
            return 401;
        }
        long now = System.currentTimeMillis();
        if (now - session.lastSeen > IDLE_MILLIS) {
            session.closed = true;
        }
        if (session.closed) {
            return 409;
        }
        session.lastSeen = now;
        String action = parts.length == 2 ? parts[1] : "";
        if (action.isEmpty() && method.equals("PATCH")) {
            JSONObject patch = json(body);
            session.uid = patch.optString("uid", session.uid);
            session.channel = patch.optString("channel", session.channel);
            session.channelName = patch.optString("channelName", session.channelName);
            session.channelCode = patch.optString("channelCode", session.channelCode);
        } else if (action.equals("heartbeat") && method.equals("POST")) {
            session.heartbeats++;
        } else if (action.equals("logs") && method.equals("POST")) {
            return logs(session, json(body), body.length, answer);
        } else {
            return 404;
        }
        answer.put("ok", true);
        return 200;
    }

    private int logs(Session session, JSONObject sealed, int size, JSONObject answer) throws JSONException {
        int number = sealed.getInt("batch");
        Base64.Decoder base64 = Base64.getDecoder();
        // Checks the sealed form only: an RSA-2048 wrapped key, a 12-byte nonce, ciphertext with its tag.
        if (number < 1 || base64.decode(sealed.getString("ek")).length != 256
                || base64.decode(sealed.getString("iv")).length != 12
                || base64.decode(sealed.getString("ct")).length < 16) {
            return 400;
        }
        synchronized (session) {
            // A resend under the same number replaces what that number held.
            Batch previous = session.batches.get(number);
            long bytes = session.bytes - (previous == null ? 0 : previous.size) + size;
            if (bytes > MAX_SESSION_BYTES) {
                return 413;
            }
            session.bytes = bytes;
            session.batches.put(number, new Batch(number, sealed.getString("ek"),
                    sealed.getString("iv"), sealed.getString("ct"), size));
        }
        answer.put("batch", number);
        return 200;
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static void putQuietly(JSONObject answer, String key, int value) {
        try {
            answer.put(key, value);
        } catch (JSONException ignored) {
            // a plain key and number
        }
    }

    /** Runs the server on the demo's port (or the one given) until the process ends. */
    public static void main(String[] args) throws IOException {
        DevlogServer server = new DevlogServer(args.length > 0 ? Integer.parseInt(args[0]) : 18098).start();
        System.out.println("devlog server at " + server.url());
    }
}
