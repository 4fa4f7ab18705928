// Stands in for the Zenvodor aggregation server (service_user v3 auth, service_shop v1 orders)
// that ApiEnvironment names: a small working replacement on 127.0.0.1 that keeps its accounts,
// tokens and orders in memory and answers {code, message, data} as HttpResponse reads it.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auth: an account per login channel and payload (uuid, uuid token, uids, uid tokens) or per phone
 * and password; bearer tokens are checked against those issued here. Shop: orders created by a
 * uid token, verified by the same uid; channels with a merchant key get a signed pay map.
 */
public final class AggregationServer {

    /** Answer codes other than 0. */
    public static final int BAD_REQUEST = 400;
    public static final int MISSING_PARAM = 1001;
    public static final int WRONG_PASSWORD = 1002;
    public static final int NOT_OWNER = 1003;
    public static final int BAD_TOKEN = 2001;
    public static final int NO_ORDER = 3001;

    /** One account: a uuid with its token and its uids. */
    public static final class Account {
        public final long uuid;
        public final String token;
        public final String channelUid;
        final String passwordHash;
        public final List<String> uids = new ArrayList<>();

        Account(long uuid, String token, String channelUid, String passwordHash) {
            this.uuid = uuid;
            this.token = token;
            this.channelUid = channelUid;
            this.passwordHash = passwordHash;
        }
    }

    /** One order as created; verified once its owner sends the channel's payload. */
    public static final class Order {
        public final String id;
        public final String uid;
        public final String gameOrderId;
        public final String payChannel;
        public final long price;
        public volatile boolean verified;
        public volatile String payload;

        Order(String id, String uid, String gameOrderId, String payChannel, long price) {
            this.id = id;
            this.uid = uid;
            this.gameOrderId = gameOrderId;
            this.payChannel = payChannel;
            this.price = price;
        }
    }

    /** Thrown by a handler to answer an error code. */
    private static final class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final byte[] tokenKey = new byte[32];
    private final HttpServer server;
    private final Map<String, Account> byLogin = new HashMap<>();
    private final Map<String, Account> byPhone = new HashMap<>();
    private final Map<String, Account> byUuidToken = new HashMap<>();
    private final Map<String, String> uidTokens = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    /** payChannel to {map key, merchant key}. */
    private final Map<String, String[]> merchants = new HashMap<>();
    private long nextUuid = 100001;
    private int nextOrder = 1;

    /** Binds 127.0.0.1 on the port (0: any free port). */
    public AggregationServer(int port) throws IOException {
        random.nextBytes(tokenKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public AggregationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL for the apiUrl setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Holds a merchant key for the pay channel: its orders get a signed map under mapKey. */
    public synchronized void addMerchant(String payChannel, String mapKey) {
        merchants.put(payChannel, new String[]{mapKey, newToken()});
    }

    public synchronized Account account(String channel, String payload) {
        return byLogin.get(channel + "\n" + payload);
    }

    public synchronized Order order(String id) {
        return orders.get(id);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                String bearer = bearer(exchange);
                JSONObject data = route(path, body, bearer);
                if (data == null) {
                    status = 404;
                } else {
                    answer.put("code", 0).put("message", "success").put("data", data);
                }
            }
        } catch (Fail fail) {
            put(answer, fail.code, fail.getMessage());
        } catch (JSONException e) {
            put(answer, BAD_REQUEST, "body is not a JSON object");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status == 200) {
                out.write(bytes);
            }
        }
    }

    /** The answer's data for a known path; null for an unknown one. */
    private JSONObject route(String path, JSONObject body, String bearer) throws Fail, JSONException {
        switch (path) {
            case "/service_user/api/v3/uuid/login/juhe":
                return juheLogin(body);
            case "/service_user/api/v3/uuid/login/phonePwd":
                return phoneLogin(body);
            case "/service_user/api/v3/uuid/uid/list":
                return new JSONObject().put("list", new JSONArray(owner(bearer, body).uids));
            case "/service_user/api/v3/uuid/uid/create":
                return new JSONObject().put("uid", newUid(owner(bearer, body)));
            case "/service_user/api/v3/uuid/uid/login":
                return uidLogin(bearer, body);
            case "/service_shop/api/v1/aggregation/sdk/order/create":
                return createOrder(bearer, body);
            case "/service_shop/api/v1/aggregation/sdk/order/verify":
                return verifyOrder(bearer, body);
            default:
                return null;
        }
    }

    private JSONObject juheLogin(JSONObject body) throws Fail, JSONException {
        String channel = required(body, "channel");
        String payload = required(body, "payload");
        String key = channel + "\n" + payload;
        Account account = byLogin.get(key);
        boolean created = account == null;
        if (created) {
            // The channel's own user id: the payload's "uid" when it is JSON carrying one.
            JSONObject json = payload.startsWith("{") ? new JSONObject(payload) : new JSONObject();
            String channelUid = json.optString("uid", sha256(payload).substring(0, 16));
            account = newAccount(channelUid, null);
            byLogin.put(key, account);
            newUid(account);
        }
        String uid = account.uids.get(0);
        return new JSONObject().put("uuid", account.uuid).put("token", account.token)
                .put("uid", uid).put("uidToken", issueUidToken(uid, created))
                .put("channelUid", account.channelUid);
    }

    private JSONObject phoneLogin(JSONObject body) throws Fail, JSONException {
        String phone = required(body, "areaCode") + " " + required(body, "phone");
        String hash = sha256(phone + "\n" + required(body, "pwd"));
        Account account = byPhone.get(phone);
        if (account == null) {
            account = newAccount("", hash);
            byPhone.put(phone, account);
        } else if (!account.passwordHash.equals(hash)) {
            throw new Fail(WRONG_PASSWORD, "wrong phone or password");
        }
        return new JSONObject().put("uuid", account.uuid).put("token", account.token);
    }

    private JSONObject uidLogin(String bearer, JSONObject body) throws Fail, JSONException {
        Account account = byUuidToken.get(bearer);
        if (account == null) {
            throw new Fail(BAD_TOKEN, "invalid token");
        }
        String uid = required(body, "uid");
        if (!account.uids.contains(uid)) {
            throw new Fail(NOT_OWNER, "uid does not belong to this account");
        }
        return new JSONObject().put("uid", uid).put("token", issueUidToken(uid, false));
    }

    private JSONObject createOrder(String bearer, JSONObject body) throws Fail, JSONException {
        String uid = uidOf(bearer);
        String gameOrderId = required(body, "gameOrderId");
        long price = body.optLong("price", 0);
        if (price <= 0) {
            throw new Fail(MISSING_PARAM, "price must be positive");
        }
        String payChannel = body.optString("payChannel", "");
        Order order = new Order(String.format("JH%d%06d", System.currentTimeMillis() / 1000, nextOrder++),
                uid, gameOrderId, payChannel, price);
        orders.put(order.id, order);
        JSONObject data = new JSONObject().put("orderId", order.id).put("price", price);
        String[] merchant = merchants.get(payChannel);
        if (merchant != null) {
            TreeMap<String, Object> fields = new TreeMap<>();
            fields.put("orderId", order.id);
            fields.put("gameOrderId", gameOrderId);
            fields.put("price", price);
            fields.put("currency", body.optString("currency", "CNY"));
            fields.put("productName", body.optString("productName", body.optString("sdkProductId", "")));
            fields.put("timestamp", System.currentTimeMillis() / 1000);
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                signed.append(signed.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
            }
            fields.put("sign", hmac(merchant[1].getBytes(StandardCharsets.UTF_8), signed.toString()));
            data.put(merchant[0], new JSONObject(fields));
        }
        return data;
    }

    private JSONObject verifyOrder(String bearer, JSONObject body) throws Fail, JSONException {
        String uid = uidOf(bearer);
        Order order = orders.get(body.optString("aggregationOrderId", ""));
        if (order == null) {
            throw new Fail(NO_ORDER, "unknown order");
        }
        if (!order.uid.equals(uid)) {
            throw new Fail(NOT_OWNER, "order belongs to another user");
        }
        order.payload = required(body, "payLoad");
        order.verified = true;
        return new JSONObject().put("orderId", order.id).put("gameOrderId", order.gameOrderId)
                .put("verified", true);
    }

    /** The account of a uuid bearer token, which must match the body's uuid. */
    private Account owner(String bearer, JSONObject body) throws Fail {
        Account account = byUuidToken.get(bearer);
        if (account == null) {
            throw new Fail(BAD_TOKEN, "invalid token");
        }
        if (body.optLong("uuid", 0) != account.uuid) {
            throw new Fail(NOT_OWNER, "uuid does not match the token");
        }
        return account;
    }

    private String uidOf(String bearer) throws Fail {
        String uid = uidTokens.get(bearer);
        if (uid == null) {
            throw new Fail(BAD_TOKEN, "invalid token");
        }
        return uid;
    }

    private Account newAccount(String channelUid, String passwordHash) {
        Account account = new Account(nextUuid++, newToken(), channelUid, passwordHash);
        byUuidToken.put(account.token, account);
        return account;
    }

    private String newUid(Account account) {
        String uid = account.uuid + "-" + (account.uids.size() + 1);
        account.uids.add(uid);
        return uid;
    }

    /** A signed three-part token whose payload carries uid and newReg (1 on registration). */
    private String issueUidToken(String uid, boolean newReg) throws JSONException {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String head = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = new JSONObject().put("uid", uid).put("newReg", newReg ? 1 : 0)
                .put("iat", System.currentTimeMillis() / 1000).put("jti", newToken()).toString();
        String unsigned = head + "." + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        String token = unsigned + "." + hmac(tokenKey, unsigned);
        uidTokens.put(token, uid);
        return token;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String required(JSONObject body, String key) throws Fail {
        String value = body.isNull(key) ? "" : body.optString(key, "");
        if (value.isEmpty()) {
            throw new Fail(MISSING_PARAM, "missing parameter: " + key);
        }
        return value;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    private static void put(JSONObject answer, int code, String message) {
        try {
            answer.put("code", code).put("message", message);
        } catch (JSONException ignored) {
            // keys and values are plain
        }
    }

    private static String hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the server on the demo's port (or the one given) until the process ends. */
    public static void main(String[] args) throws IOException {
        AggregationServer server = new AggregationServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
        System.out.println("aggregation server at " + server.url());
    }
}
