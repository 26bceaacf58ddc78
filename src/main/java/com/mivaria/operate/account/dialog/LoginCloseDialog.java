/*
 * Closes the registered login dialog only when it belongs to the given activity. It calls dismiss
 * rather than cancel, so the dialog's cancel path is not taken.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;

/**
 * Closes the login dialog left open on an activity, as at logout: the login was ended already, so
 * nothing answers.
 */
public class LoginCloseDialog {

    public static void dismiss(Activity activity) {
        LoginDialog dialog = LoginPresenter.getInstance().dialog;
        if (dialog != null && dialog.activity == activity) {
            dialog.dismiss();
        }
    }
}
