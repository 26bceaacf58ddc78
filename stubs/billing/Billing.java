package billing;

import android.app.Activity;

/**
 * Stand-in for the billing service that takes the player's payment. It takes none: every order
 * answers unpaid, unless a test's own call has set paid.
 */
public class Billing {

    /** Code of an order that was not paid. */
    public static final int UNPAID = 7;

    private static boolean paid;

    public interface Callback {
        void onPayResult(boolean paid, int code, String message);
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static void pay(Activity activity, String orderId, long amount, Callback callback) {
        activity.runOnUiThread(() -> {
            if (paid) {
                callback.onPayResult(true, 0, "order " + orderId + " paid: " + amount);
            } else {
                callback.onPayResult(false, UNPAID, "order " + orderId + " not paid");
            }
        });
    }
}
