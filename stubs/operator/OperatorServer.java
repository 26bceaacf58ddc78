/*
 * Runs a local HTTP server that imitates the operator's services. Each request is handled the same
 * way: its query and form parameters are recorded in received, then the failures counter may turn
 * it into a 500, and otherwise it is routed to a registered endpoint or one of the two HTTP-DNS
 * lookups, or gets a 404. A caller starts it, seeds games, exit popups, accounts and hosts through
 * the public fields, and stops it when done.
 */
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the operator's servers (HTTP-DNS lookups, the game API, sign-in, billing and the
 * anti-addiction heartbeat): a small HTTP server on a free port of 127.0.0.1 that answers from the
 * requests and the state it keeps. Point the SDK at it with the system property operate.server set
 * to address().
 */
public class OperatorServer {

    /** The DES key the HTTP-DNS client and this server share. */
    public static final String DNS_KEY = "YOUR_KEY";

    /** Hosts whose lookups answer this server's own address; others get no IPs. */
    public final Set<String> hosts = ConcurrentHashMap.newKeySet();

    /** TTL in seconds of the HTTP-DNS answers. */
    public volatile int ttl = 60;

    /** How many of the next requests fail with HTTP 500. */
    public final AtomicInteger failures = new AtomicInteger();

    /** Each game's configuration, as the init request answers it, by game id. */
    public final Map<String, JSONObject> games = new ConcurrentHashMap<>();

    /** Each game's exit popup, by game id; its image is served by this server. */
    public final Map<String, JSONObject> exitPopups = new ConcurrentHashMap<>();

    /** The accounts this server made, by uid. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();

    /** Every request's parameters, by path, in the order they came. */
    public final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

    private final AtomicInteger orders = new AtomicInteger();

    /** The SDK's API, by path. */
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();

    private final HttpServer http;

    private OperatorServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        on("/game-init", p -> games.containsKey(p.get("gid"))
                ? reply(0, "ok", games.get(p.get("gid"))) : reply(1001, "unknown game", null));
        on("/game-event", p -> reply(0, "ok", new JSONObject()));
        on("/game-exception", p -> reply(0, "ok", new JSONObject()));
        on("/game-role", p -> account(p) == null ? reply(2, "not logged in", null) : reply(0, "ok", new JSONObject()));
        on("/game-order", p -> {
            if (account(p) == null) {
                return reply(2, "not logged in", null);
            }
            long amount = Long.parseLong(p.get("amount"));
            return amount <= 0 ? reply(3, "bad amount", null)
                    : reply(0, "ok", new JSONObject().put("order_id", "order-" + orders.incrementAndGet()).put("amount", amount));
        });
        on("/game-exitPopup", p -> exitPopups.containsKey(p.get("gid"))
                ? reply(0, "ok", new JSONObject(exitPopups.get(p.get("gid")).toString()).put("image", address() + "/exit.png"))
                : reply(1, "no popup", null));
        on("/exit.png", p -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            return png.toByteArray();
        });
        // endpoints
        AntiApi.register(this);
        AccountApi.register(this);
    }

    /** An account of the server's, with its tokens and what the anti-addiction system knows. */
    public static class Account {
        public String uid, mobile, account, token, gameToken;
        public boolean verified, adult;
    }

    /** Adds a game with the default configuration, which a test may change. */
    public JSONObject addGame(String gameId) throws Exception {
        JSONObject config = new JSONObject()
                .put("protocol_required", false)
                .put("silent_login", false)
                .put("anti", new JSONObject().put("bubble_interval", 60).put("ptid", "pt-" + gameId)
                        .put("secret", "").put("sign_required", false).put("retry_times", 0).put("retry_delay", 1))
                .put("health", new JSONObject().put("enabled", false).put("max_failures", 3));
        games.put(gameId, config);
        return config;
    }

    /** The account whose platform token the request carries, or null. */
    public Account account(Map<String, String> params) {
        for (Account a : accounts.values()) {
            if (a.token != null && a.token.equals(params.get("token"))) {
                return a;
            }
        }
        return null;
    }

    /** Answers the requests for a path; a JSONObject answer is sent as JSON. */
    public interface Endpoint {
        Object answer(Map<String, String> params) throws Exception;
    }

    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** The SDK's envelope: code, message and result. */
    public static JSONObject reply(int code, String message, Object result) throws Exception {
        return new JSONObject().put("code", code).put("message", message).put("result", result);
    }

    public static OperatorServer start() throws IOException {
        return new OperatorServer();
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(params);
        int code = 200;
        byte[] body;
        try {
            if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                code = 500;
                body = new byte[0];
            } else if (endpoints.containsKey(path)) {
                Object answer = endpoints.get(path).answer(params);
                body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/d")) {
                body = txLookup(params.get("dn")).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/d")) {
                body = aliLookup(params.get("host")).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = new byte[0];
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query and the form body, decoded. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[]{query, body.toString(StandardCharsets.UTF_8)}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    // ================================================================================
    // HTTP-DNS
    // ================================================================================

    /** Tencent's lookup: dn is the hex of DES(host); the answer is the hex of DES("ip;ip,ttl"). */
    private String txLookup(String dn) throws Exception {
        String host = new String(des(Cipher.DECRYPT_MODE, hexToBytes(dn)), StandardCharsets.UTF_8);
        if (!hosts.contains(host)) {
            return "";
        }
        String answer = "127.0.0.1;127.0.0.1," + ttl;
        StringBuilder hex = new StringBuilder();
        for (byte b : des(Cipher.ENCRYPT_MODE, answer.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** AliYun's lookup: JSON with host, ips and ttl. */
    private JSONObject aliLookup(String host) throws Exception {
        JSONArray ips = new JSONArray();
        if (hosts.contains(host)) {
            ips.put("127.0.0.1");
        }
        return new JSONObject().put("host", host).put("ips", ips).put("ttl", ttl);
    }

    private static byte[] des(int mode, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(DNS_KEY.getBytes(StandardCharsets.UTF_8), "DES"));
        return cipher.doFinal(input);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
