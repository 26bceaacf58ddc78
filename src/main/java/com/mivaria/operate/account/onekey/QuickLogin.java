/*
 * Turns Carrier's callbacks into SDK listeners. fetchMaskedNumber splits success and failure
 * between two listeners, login forwards the carrier token as the result's data, and release ends
 * the carrier session. The shown calls never use the activity parameters.
 */
package com.mivaria.operate.account.onekey;

import android.app.Activity;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import carrier.Carrier;

/**
 * The carrier's one-key login: the device's masked number, and a carrier token for it that the
 * operator's server checks with the carrier.
 */
public class QuickLogin {

    public interface NumberListener {
        void onNumber(int code, String message, String number);
    }

    /**
     * The masked number goes to onNumber; where the carrier has none, onFailure hears its error.
     */
    public void fetchMaskedNumber(Activity activity, AlListener<Void> onFailure, NumberListener onNumber) {
        Carrier.getMaskedNumber((code, message, number) -> {
            // Code 0 is the only success. Any other code goes to onFailure with success false, and
            // onNumber is not called.
            if (code == 0) {
                onNumber.onNumber(code, message, number);
            } else {
                onFailure.onFinished(new AlResult<>(code, false, message));
            }
        });
    }

    /**
     * The carrier's token for the device's number, as the result's data.
     */
    public void login(Activity activity, AlListener<String> listener) {
        // The success flag is derived from code == 0, and the token is passed along whatever the
        // code.
        Carrier.getToken((code, message, token) -> listener.onFinished(new AlResult<>(code, code == 0, message, token)));
    }

    /**
     * Ends the carrier's login session once the dialog is gone.
     */
    public void release(Activity activity) {
        Carrier.release();
    }
}
