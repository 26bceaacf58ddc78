package operator;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import carrier.Carrier;

/**
 * The stand-in server's sign-in API: the login dialog's config, the SMS code, and the logins by
 * mobile number and code, by the carrier's one-key token, by device id (a guest account each) and
 * by a platform token it issued. A login with credentials issues new tokens; a new account starts
 * unverified and not adult.
 */
public class AccountApi {

    /** The last SMS code sent to each mobile number, until a login uses it. */
    private static final Map<String, String> smsCodes = new ConcurrentHashMap<>();

    private static final SecureRandom random = new SecureRandom();

    /** The code the player's phone got, as a test reads it: null where none was sent. */
    public static String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public static void register(OperatorServer server) {
        server.on("/account-config", p -> server.games.containsKey(p.get("gid"))
                ? OperatorServer.reply(0, "ok", new JSONObject()
                        .put("quick_login_key", server.games.get(p.get("gid")).optString("quick_login_key")))
                : OperatorServer.reply(1001, "unknown game", null));
        server.on("/account-sms", p -> {
            String mobile = p.getOrDefault("mobile", "");
            if (!mobile.matches("1\\d{10}")) {
                return OperatorServer.reply(3, "not a mobile number", null);
            }
            smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
            return OperatorServer.reply(0, "The code was sent", new JSONObject());
        });
        server.on("/account-mobile", p -> {
            String mobile = p.getOrDefault("mobile", "");
            String code = smsCodes.get(mobile);
            if (code == null || !code.equals(p.get("code"))) {
                return OperatorServer.reply(4, "The code is wrong", null);
            }
            smsCodes.remove(mobile);
            return login(server, "m-" + mobile, mobile);
        });
        server.on("/account-onekey", p -> {
            String mobile = Carrier.verify(p.get("carrier_token"));
            return mobile == null ? OperatorServer.reply(5, "The carrier did not confirm the number", null)
                    : login(server, "m-" + mobile, mobile);
        });
        server.on("/account-silent", p -> p.getOrDefault("device_id", "").isEmpty()
                ? OperatorServer.reply(3, "no device id", null)
                : login(server, "g-" + p.get("device_id"), ""));
        server.on("/account-token", p -> {
            OperatorServer.Account a = server.account(p);
            return a == null ? OperatorServer.reply(5, "The login has expired", null) : user(a, false);
        });
    }

    private static JSONObject login(OperatorServer server, String uid, String mobile) throws Exception {
        OperatorServer.Account a = server.accounts.get(uid);
        boolean register = a == null;
        if (register) {
            a = new OperatorServer.Account();
            a.uid = uid;
            a.mobile = mobile;
            a.account = "player-" + uid;
            server.accounts.put(uid, a);
        }
        a.token = UUID.randomUUID().toString();
        a.gameToken = UUID.randomUUID().toString();
        return user(a, register);
    }

    private static JSONObject user(OperatorServer.Account a, boolean register) throws Exception {
        String mobile = a.mobile == null || a.mobile.length() < 11 ? "" : a.mobile.substring(0, 3) + "****" + a.mobile.substring(7);
        return OperatorServer.reply(0, "ok", new JSONObject().put("uid", a.uid).put("token", a.token)
                .put("register", register).put("nickname", a.account).put("mobile", mobile)
                .put("account", a.account).put("game_token", a.gameToken));
    }
}
