/*
 * One shared object that sends every login request and reports its outcome. Each public login
 * picks an endpoint and params and goes through login. login posts the common params plus its own,
 * and parses a LoginModel. On success it stores the login entity, profile and game user info in
 * the UserProvider and dismisses the dialog; then it always answers the callback. callback and
 * dialog are shared state: setCallback must come before a login for anyone to hear it, and each
 * call replaces the previous listener.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;

import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The logins against the operator's server. A successful login sets the player's three entities
 * from the server's answer and closes the login dialog; every outcome goes to the one callback.
 */
public class LoginPresenter {

    /**
     * Each endpoint is built once, when the class loads.
     */
    static final String SMS_URL = ApiProvider.BASE_URL + "account-sms";
    static final String MOBILE_URL = ApiProvider.BASE_URL + "account-mobile";
    static final String QUICK_URL = ApiProvider.BASE_URL + "account-onekey";
    static final String SILENT_URL = ApiProvider.BASE_URL + "account-silent";
    static final String TOKEN_URL = ApiProvider.BASE_URL + "account-token";

    private static final LoginPresenter INSTANCE = new LoginPresenter();

    /**
     * One listener for all logins; while it is null, outcomes are dropped.
     */
    private AlListener<Void> callback;

    /** The login dialog on screen, or the last one shown. */
    LoginDialog dialog;

    public static LoginPresenter getInstance() {
        return INSTANCE;
    }

    public void setCallback(AlListener<Void> callback) {
        this.callback = callback;
    }

    /**
     * Logs in with a platform token; the login keeps its register flag and the player's profile.
     */
    public void loginWithToken(ProgressDialog progress, String token, boolean isRegister, PlatformUserInfoEntity info) {
        // adjust runs after parsing and before storing, so the stored entity takes the caller's
        // register flag and the stored profile is info instead of the parsed fields.
        login(progress, TOKEN_URL, new ChainedMap<String, String>().put("token", token), model -> {
            model.register = isRegister;
            model.info = info;
        });
    }

    /**
     * Logs in with a saved platform token; code 5: the token is no longer valid.
     */
    public void validateToken(String token) {
        login(null, TOKEN_URL, new ChainedMap<String, String>().put("token", token), null);
    }

    /**
     * Asks the server to send an SMS code to the number.
     */
    public void sendSmsCode(String mobile) {
        Request.post().api(SMS_URL).body(OperateProvider.getInstance().getCommonParams())
                .params("mobile", mobile)
                .execute(LoginModel.class, result -> {
                    // On success the server's message is shown as a toast and the callback is not
                    // called; only a failure reaches the callback.
                    if (result.success()) {
                        ActivityExt.toast(result.message());
                    } else {
                        answer(new AlResult<>(result, null));
                    }
                });
    }

    public void loginWithMobile(String mobile, String code) {
        login(null, MOBILE_URL, new ChainedMap<String, String>().put("mobile", mobile).put("code", code), null);
    }

    /**
     * The one-key login: the carrier's token for the device's number, checked by the server.
     */
    public void loginWithQuickLogin(Activity activity, QuickLogin quickLogin) {
        quickLogin.login(activity, result -> {
            if (result.success()) {
                // Only a carrier success reaches the server, with the carrier token as
                // carrier_token. A carrier failure goes to the callback and no request is made.
                login(null, QUICK_URL, new ChainedMap<String, String>().put("carrier_token", result.data()), null);
            } else {
                answer(new AlResult<>(result, null));
            }
        });
    }

    public void loginSilently(String deviceId) {
        login(null, SILENT_URL, new ChainedMap<String, String>().put("device_id", deviceId), null);
    }

    /**
     * Closes the login dialog as the player's cancel does: the waiting login answers code 1.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * The path shared by every login. progress may be null, and adjust may be null when the parsed
     * model is stored as it is.
     */
    private void login(ProgressDialog progress, String url, ChainedMap<String, String> params, Adjust adjust) {
        Request.post().api(url).body(OperateProvider.getInstance().getCommonParams()).body(params)
                .execute(LoginModel.class, result -> {
                    if (progress != null) {
                        // Dismissed first, whether the login succeeded or failed.
                        progress.dismiss();
                    }
                    if (result.success()) {
                        LoginModel model = result.data();
                        if (adjust != null) {
                            adjust.apply(model);
                        }
                        UserProvider user = OperateProvider.getInstance().getUserProvider();
                        // Runs in order: adjust first, then the three setters, so the stored
                        // values reflect any adjustment.
                        user.setLoginEntity(new LoginEntity(model.uid, model.token, model.register));
                        user.setPlatformUserInfo(model.info);
                        user.setUserInfo(new UserInfoEntity(model.account, model.gameToken));
                        // Only a success closes the registered dialog; after a failure the dialog
                        // stays open for another try.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                    // Answered for every outcome, after the user state is stored, so the listener
                    // can already read the new user.
                    answer(new AlResult<>(result, null));
                });
    }

    private void answer(AlResult<Void> result) {
        if (callback != null) {
            callback.onFinished(result);
        }
    }

    /**
     * Lets a caller change the parsed model before it is stored.
     */
    private interface Adjust {
        void apply(LoginModel model);
    }

    /**
     * The server's answer to a login: the platform login, the profile and the game account.
     */
    public static class LoginModel implements ResponseModel {
        /**
         * Package-private, so that Adjust lambdas can overwrite register and info.
         */
        String uid, token, account, gameToken;
        boolean register;
        /**
         * Starts non-null so that parse can fill its fields; loginWithToken replaces it through
         * adjust.
         */
        PlatformUserInfoEntity info = new PlatformUserInfoEntity();

        @Override
        public boolean isSuccess(int responseCode, JSONObject json) {
            return new JSONLint().same(0, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // optString gives an empty string for missing keys and optBoolean gives false, so
            // parse never leaves these fields null.
            uid = json.optString("uid");
            token = json.optString("token");
            register = json.optBoolean("register");
            info.nickname = json.optString("nickname");
            info.mobile = json.optString("mobile");
            account = json.optString("account");
            gameToken = json.optString("game_token");
        }
    }
}
