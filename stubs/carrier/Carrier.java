package carrier;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the mobile carrier's one-key login service (the carrier's SDK on the device and
 * its server behind it). The device's number is whatever a test or example sets with setNumber;
 * the service masks it, and issues a one-use token for it that the operator's server checks with
 * verify, as the real server asks the carrier.
 */
public class Carrier {

    /** What the carrier answers: code 0 with the masked number or the token, else its error. */
    public interface Callback {
        void onResult(int code, String message, String value);
    }

    private static volatile String number;

    /** Tokens issued and not yet checked, with their numbers. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** The number of the device's SIM card; null for a device without one. */
    public static void setNumber(String value) {
        number = value;
    }

    public static void getMaskedNumber(Callback callback) {
        String n = number;
        if (n == null) {
            callback.onResult(1, "no SIM card", null);
        } else {
            callback.onResult(0, "ok", n.substring(0, 3) + "****" + n.substring(n.length() - 4));
        }
    }

    public static void getToken(Callback callback) {
        String n = number;
        if (n == null) {
            callback.onResult(1, "no SIM card", null);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, n);
        callback.onResult(0, "ok", token);
    }

    /** The carrier server's check: the token's number, or null; a token is good once. */
    public static String verify(String token) {
        return token == null ? null : tokens.remove(token);
    }

    /** Ends the login session: tokens not yet checked are void. */
    public static void release() {
        tokens.clear();
    }
}
