package operator;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator's anti-addiction heartbeat (/heartbeat). Per account it keeps the
 * heartbeat token and the seconds a minor has played, and answers from them and the account's
 * verified and adult flags: 100 unverified, 200 adult, for a minor 201 (a bubble of the time
 * left, and a notice at a session's first heartbeat), 202 (less than one interval left: a
 * warning), 203 (the time ran out with this heartbeat: the limit dialog), then 401; 402 for a
 * token other than the account's. The game's config (anti) gives the interval, the minor's
 * seconds a day (minor_seconds, 3600 unless set), the error retries (retry_limit, where set) and
 * the secret that signs the answers: "sign" is the md5 of the answer without it plus the secret.
 */
public class AntiApi {

    /** What the server knows of an account's play. */
    public static class Play {
        public volatile String token;
        public volatile long played;
    }

    public static final Map<OperatorServer.Account, Play> plays = new ConcurrentHashMap<>();

    public static void register(OperatorServer server) {
        server.on("/heartbeat", p -> {
            JSONObject anti = server.games.get(p.get("gid")).getJSONObject("anti");
            OperatorServer.Account account = server.accounts.get(p.get("uid"));
            JSONObject answer = account == null || !account.token.equals(p.get("access_token"))
                    ? OperatorServer.reply(1, "not logged in", null) : answer(account, anti, p);
            String secret = anti.optString("secret");
            return secret.isEmpty() ? answer : answer.put("sign", md5(answer + secret));
        });
    }

    private static JSONObject answer(OperatorServer.Account account, JSONObject anti, Map<String, String> p) throws Exception {
        Play play = plays.computeIfAbsent(account, a -> new Play());
        String token = p.get("token");
        if (!token.isEmpty() && !token.equals(play.token)) {
            return OperatorServer.reply(402, "stale token", null);
        }
        if (play.token == null) {
            play.token = UUID.randomUUID().toString();
        }
        JSONObject result = new JSONObject().put("token", play.token);
        if (!account.verified) {
            return OperatorServer.reply(100, "unverified", result.put("level", 1));
        }
        if (account.adult) {
            return OperatorServer.reply(200, "adult", result.put("level", 3));
        }
        long limit = anti.optLong("minor_seconds", 3600);
        long interval = anti.optLong("bubble_interval");
        result.put("level", 2);
        if (anti.has("retry_limit")) {
            result.put("retry_limit", anti.getInt("retry_limit"));
        }
        if (play.played >= limit) {
            return OperatorServer.reply(401, "time spent", result);
        }
        play.played += Long.parseLong(p.get("duration"));
        long left = limit - play.played;
        boolean rich = "1".equals(p.get("rich_text_tip"));
        result.put("tip_style", rich ? 1 : 0);
        if (left <= 0) {
            return OperatorServer.reply(203, "time spent", result.put("limit_dialog", tip("Time is up",
                    "Your play time for today is spent.", null)));
        }
        String minutes = (left + 59) / 60 + " min";
        result.put("bubble", new JSONObject().put("content", rich ? "<b>" + minutes + "</b> left today" : minutes + " left today"));
        if (left < interval) {
            return OperatorServer.reply(202, "nearly spent", result.put("retry_interval", left)
                    .put("warning_dialog", tip("Nearly time", "Only " + minutes + " left today.", "OK")));
        }
        if (token.isEmpty()) {
            result.put("notice_dialog", tip("Play time", "Players under 18 may play " + (limit + 59) / 60 + " min a day.", "OK"));
        }
        return OperatorServer.reply(201, "minor", result);
    }

    private static JSONObject tip(String title, String content, String confirm) throws Exception {
        return new JSONObject().put("title", title).put("content", content).put("confirm", confirm).put("quit", "Quit game");
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
