/*
 * Runs the silent login through the shared LoginPresenter and passes its outcome to Login. Any
 * failure is turned into a code-3 result that keeps the presenter's message.
 */
package com.mivaria.operate.account.silent;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.support.AlResult;

/**
 * The login without UI: the device's guest account. Success sends code 0 to Login; a failure
 * code 3, which shows the agreement and the login dialog.
 */
public class SilentLoginImpl {

    public void login(SilentLoginConditions conditions) {
        LoginPresenter presenter = LoginPresenter.getInstance();
        // The callback is set before loginSilently starts, so the login's result reaches this
        // mapping. A successful result is forwarded unchanged.
        presenter.setCallback(result -> Login.getInstance().sendResultMessage(
                result.success() ? result : new AlResult<Void>(3, false, result.message())));
        presenter.loginSilently(conditions.getDeviceId());
    }
}
