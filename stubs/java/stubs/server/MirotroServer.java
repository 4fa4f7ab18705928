package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Mirotro account server, on 127.0.0.1 (JDK HttpServer). It holds apps, resource
 * packages per kind, and the uid tokens it issued; each answer is computed from the request and
 * this state. JSON answers are {code, message, data}. Start with {@link #start(int)} (0 for an
 * ephemeral port) and point the Mirotro base-URL setting at {@link #baseUrl()}.
 */
public final class MirotroServer implements AutoCloseable {

    /** One request, as a route reads it. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new HashMap<>();
        /** The JSON body; empty when there is none or it is no JSON object. */
        public final JSONObject body;

        Call(HttpExchange ex, byte[] raw) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = parseQuery(ex.getRequestURI().getRawQuery());
            for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            JSONObject json;
            try {
                json = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                json = new JSONObject();
            }
            body = json;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The token of an "Authorization: Bearer ..." header, or null. */
        public String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        }
    }

    /** A route's answer: HTTP status, content type and bytes. */
    public static final class Answer {
        final int status;
        final String type;
        final byte[] bytes;

        Answer(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        /** HTTP 200 with {code, message, data}. */
        public static Answer json(int code, String message, Object data) {
            JSONObject root = new JSONObject();
            try {
                root.put("code", code);
                root.put("message", message);
                root.put("data", data == null ? JSONObject.NULL : data);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return new Answer(200, "application/json; charset=UTF-8", root.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Answer bytes(byte[] data) {
            return new Answer(200, "application/octet-stream", data);
        }

        public static Answer status(int status) {
            return new Answer(status, "text/plain", new byte[0]);
        }
    }

    /** Handles one path. */
    public interface Route {
        Answer handle(Call call) throws Exception;
    }

    /** An app the server knows: whether it takes SDK hot updates, and whether they are forced. */
    public static final class App {
        public volatile boolean hotUpdate;
        public volatile boolean force;
    }

    /** A resource package of one kind (for example "sdk"). */
    public static final class Package {
        public final int version;
        public final byte[] zip;

        Package(int version, byte[] zip) {
            this.version = version;
            this.zip = zip;
        }
    }

    public static final String HOT_UPDATE_CHECK = "/service_user/api/v3/client/sdk/hotUpdate/check";
    public static final String PRESENCE = "/service_user/api/v3/appUser/presence";

    private final HttpServer http;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<String, Package> packages = new ConcurrentHashMap<>();
    /** uid token -> uid */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** uid -> presence pings received */
    private final Map<String, Integer> presence = new ConcurrentHashMap<>();

    private MirotroServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // ---- routes: one line per endpoint (path -> handler) ----
        route(HOT_UPDATE_CHECK, this::hotUpdateCheck);
        route(PRESENCE, this::presence);
        route(MirotroResourceRoutes.CHECK, call -> MirotroResourceRoutes.check(this, call));
        route(MirotroResourceRoutes.DOWNLOAD, call -> MirotroResourceRoutes.download(this, call));
        // ---- end of routes ----
        http.createContext("/", this::dispatch);
        http.start();
    }

    public static MirotroServer start(int port) {
        try {
            return new MirotroServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    // ---- state ----

    /** Registers an app (or returns the one registered). */
    public App app(String appId) {
        return apps.computeIfAbsent(appId, id -> new App());
    }

    /** Publishes a package of a kind; the highest version is the newest. */
    public void putPackage(String kind, int version, byte[] zip) {
        packages.merge(kind, new Package(version, zip), (old, now) -> now.version >= old.version ? now : old);
    }

    /** The newest package of a kind, or null. */
    public Package newest(String kind) {
        return packages.get(kind);
    }

    /**
     * Signs a user in (as the login UI does against this server) and returns a new uid token: three
     * dot-separated parts whose base64url payload carries uid and newReg (1 on the uid's first
     * sign-in only); the last part is random, and the token is checked against those kept here.
     */
    public synchronized String signIn(String uid) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"uid\":" + JSONObject.quote(uid) + ",\"newReg\":" + (tokens.containsValue(uid) ? 0 : 1) + "}";
        String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + UUID.randomUUID();
        tokens.put(token, uid);
        return token;
    }

    /** The uid a token was issued to, or null. */
    public String uidOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    public int presenceCount(String uid) {
        return presence.getOrDefault(uid, 0);
    }

    // ---- endpoints ----

    /** Status 0 none, 1 update, 2 forced: the newest "sdk" package against the client's resVersion. */
    private Answer hotUpdateCheck(Call call) throws JSONException {
        App app = apps.get(call.body.optString("appId"));
        if (app == null) {
            return Answer.json(1001, "unknown appId", null);
        }
        Package sdk = newest("sdk");
        int status = 0;
        if (app.hotUpdate && sdk != null && sdk.version > call.body.optInt("resVersion", 0)) {
            status = app.force ? 2 : 1;
        }
        JSONObject data = new JSONObject();
        data.put("status", status);
        data.put("ext", sdk == null ? "" : new JSONObject().put("resVersion", sdk.version).toString());
        return Answer.json(0, "success", data);
    }

    /** Counts a ping of a signed-in user of a known app; 401 for an unknown token. */
    private Answer presence(Call call) throws JSONException {
        String uid = uidOf(call.bearer());
        if (uid == null) {
            return Answer.status(401);
        }
        if (!apps.containsKey(call.body.optString("appId"))) {
            return Answer.json(1001, "unknown appId", null);
        }
        int count = presence.merge(uid, 1, Integer::sum);
        return Answer.json(0, "success", new JSONObject().put("uid", uid).put("pings", count));
    }

    // ---- plumbing ----

    private void dispatch(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            byte[] raw = readAll(ex.getRequestBody());
            Route route = routes.get(ex.getRequestURI().getPath());
            answer = route == null ? Answer.status(404) : route.handle(new Call(ex, raw));
        } catch (Exception e) {
            answer = Answer.status(500);
        }
        ex.getResponseHeaders().set("Content-Type", answer.type);
        ex.sendResponseHeaders(answer.status, answer.bytes.length == 0 ? -1 : answer.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
