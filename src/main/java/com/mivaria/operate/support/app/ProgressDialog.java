/*
 * Shows a non-cancelable dialog that holds just a padded text message, built in code without a
 * layout resource.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

/**
 * A small modal dialog with a message, shown while the SDK waits for its server.
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Activity activity, int messageRes) {
        super(activity);
        TextView message = new TextView(activity);
        message.setText(messageRes);
        // The padding is in pixels, not dp.
        message.setPadding(48, 48, 48, 48);
        setContentView(message);
        setCancelable(false);
    }

    /**
     * Returns the shown dialog so the caller can dismiss it when the wait ends, since the user
     * cannot.
     */
    public static ProgressDialog show(Activity activity, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(activity, messageRes);
        dialog.show();
        return dialog;
    }
}
