/*
 * Builds the dialog's views in onCreate and routes every button to the LoginPresenter singleton.
 * The one-key button calls loginWithQuickLogin, and the send and login buttons pass the trimmed
 * number and code. show registers the dialog with the presenter, so a successful login can close
 * it and LoginCloseDialog can match it by activity. The one-key button is hidden when quick login
 * is unavailable; otherwise its label shows the masked number.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.support.Res;

/**
 * The login dialog: one-key login on the device's number where available, and the mobile login
 * with number and SMS code. The logins answer through LoginPresenter's callback; the player may
 * cancel it. The config's quick-login key is used before: Login fetched the number with it.
 */
public class LoginDialog extends Dialog {

    /**
     * Package-private so that LoginCloseDialog can compare it with the activity being closed.
     */
    final Activity activity;
    private final QuickLogin quickLogin;
    private final boolean quickLoginAvailable;
    private final String maskedNumber;

    public LoginDialog(Activity activity, LoginConfigModel configModel, QuickLogin quickLogin, boolean quickLoginAvailable, String maskedNumber) {
        super(activity, Res.style("thee.Operate.Theme.Dialog.Content.Translucent"));
        this.activity = activity;
        this.quickLogin = quickLogin;
        this.quickLoginAvailable = quickLoginAvailable;
        this.maskedNumber = maskedNumber;
        // The back key cancels the dialog.
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout("thee_ope_login_dialog"));
        // The width comes from a dimension resource and the height wraps the content; the window
        // is sized after the content is set.
        getWindow().setLayout(getContext().getResources().getDimensionPixelSize(Res.dimen("thee_dialog_width_304")),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LoginPresenter presenter = LoginPresenter.getInstance();
        TextView quick = findViewById(Res.id("quickLoginBtn"));
        if (quickLoginAvailable) {
            quick.setText(getContext().getString(Res.string("thee_ope_account_quick_login"), maskedNumber));
            quick.setOnClickListener(v -> presenter.loginWithQuickLogin(activity, quickLogin));
        } else {
            quick.setVisibility(View.GONE);
        }
        TextView mobile = findViewById(Res.id("mobileEt"));
        TextView code = findViewById(Res.id("codeEt"));
        // The fields are read at click time, so the current text is sent.
        findViewById(Res.id("sendCodeBtn")).setOnClickListener(v -> presenter.sendSmsCode(mobile.getText().toString().trim()));
        findViewById(Res.id("loginBtn")).setOnClickListener(v ->
                presenter.loginWithMobile(mobile.getText().toString().trim(), code.getText().toString().trim()));
    }

    @Override
    public void show() {
        // Registers on every show, so the presenter always refers to the dialog shown most
        // recently.
        LoginPresenter.getInstance().dialog = this;
        super.show();
    }
}
