/*
 * Runs the account login flow through one shared instance and reports each attempt's outcome to
 * the caller's listener once. login tries stages in a fixed order: reject while another attempt
 * runs, answer at once if already logged in, restore a session kept by switchAccount, log in with
 * a stored token, show the agreement and login dialog, and finally auto or silent login through a
 * main-thread Handler. Most finishing paths reach onLoginResult, which starts the startup work on
 * success and passes the result to deliverResult. The fields listener, finished and
 * loginInProgress are shared by these stages and by LoginPresenter callbacks, which each stage
 * that uses the presenter replaces.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginCloseDialog;
import com.mivaria.operate.account.dialog.LoginConfigModel;
import com.mivaria.operate.account.dialog.LoginDialog;
import com.mivaria.operate.account.dialog.LoginDialogConfigModel;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.account.protocol.LoginProtocolModel;
import com.mivaria.operate.account.silent.SilentLoginConditions;
import com.mivaria.operate.account.silent.SilentLoginImpl;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.account.userinfo.UserTemporarilyProvider;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.persist.SdkSerialize;

public class Login {

    public static final String LOGIN_SOURCE_KEY = "KEY_LOGIN_SOURCE";
    public static final String APP_LOGIN_SOURCE_KEY = "KEY_APP_LOGIN_SOURCE";
    public static final String PACKAGE_LOGIN_SOURCE_KEY = "KEY_PACKAGE_LOGIN_SOURCE";
    public static final String AUTO_APP_LOGIN_SOURCE_KEY = "KEY_AUTO_APP_LOGIN_SOURCE";
    public static final String STORAGE_LOGIN_SOURCE_KEY = "KEY_STORAGE_LOGIN_SOURCE";
    public static final String MOBILE_LOGIN_SOURCE_KEY = "KEY_MOBILE_LOGIN_SOURCE";
    public static final String QUICK_LOGIN_SOURCE_KEY = "KEY_QUICK_LOGIN_SOURCE";
    public static final String AUTO_LOGIN_SOURCE_KEY = "KEY_AUTO_LOGIN_SOURCE";

    /**
     * getInstance returns this one instance, so all login state below is shared by every caller.
     */
    public static final Login INSTANCE = new Login();

    /**
     * Listener of the attempt in progress; set by beginListening and nulled by clearListener once
     * a result is delivered.
     */
    public TheeDataListener<TheeUser> listener;
    /**
     * True once the current attempt's result has been delivered; deliverResult then drops later
     * results until beginListening resets it.
     */
    public boolean finished;
    /**
     * Guards against overlapping attempts; set in login before the stages run and cleared on each
     * delivered result, on logout and on account switch.
     */
    public boolean loginInProgress;
    /**
     * Built by initHandler on the main looper; sendResultMessage uses it, so it must be set before
     * any result is posted.
     */
    public Handler handler;

    public static Login getInstance() {
        return INSTANCE;
    }

    /**
     * login
     */
    public void login(final Activity activity, final TheeDataListener<TheeUser> listener) {
        // Checked first so a second call during an attempt does not replace the stored listener.
        if (rejectIfInProgress(listener)) return;

        // An already logged-in user is answered here without setting loginInProgress or storing
        // the listener.
        if (loginIfAlreadyLoggedIn(listener)) return;

        setLoginInProgress(true);
        // Must run before the stages, since restoreTemporarySession delivers at once and
        // deliverResult reads the stored listener.
        beginListening(listener);

        // Each stage returns true once it takes over the attempt; a later stage runs only when
        // every earlier one declined.
        if (restoreTemporarySession()) return;

        if (tryTokenLogin(activity)) return;

        if (tryProtocolLogin(activity, listener)) return;

        // The handler must exist before autoLogin, whose results are posted to it.
        initHandler(activity, listener);

        autoLogin();
    }

    public void switchAccount(UserInfoEntity userInfoEntity) {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        userProvider.setUserInfo(userInfoEntity);
        UserTemporarilyProvider userTemporarilyProvider = OperateProvider.getInstance().getUserTemporarilyProvider();
        // Copied before clearForSwitch clears the user provider, so the next login can restore the
        // session through restoreTemporarySession.
        userTemporarilyProvider.setLoginEntity(userProvider.getLoginEntity());
        userTemporarilyProvider.setPlatformUserInfo(userProvider.getPlatformUserInfo());
        userTemporarilyProvider.setUserInfo(userInfoEntity);
        setLoginInProgress(false);

        userProvider.clearForSwitch();
        userProvider.notifyUserChanged();
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
        OperateProvider.getInstance().getSessionState().clear();
        UserCenterNewHandler.refresh(OperateProvider.getInstance().getActivity());
    }

    /**
     * Unlike logoutQuietly, clears all user data and dismisses the login close dialog; both also
     * empty the temporary store so the next login does not restore a session.
     */
    public void logout() {
        setLoginInProgress(false);
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        userProvider.clear();
        userProvider.notifyUserChanged();
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
        OperateProvider.getInstance().getSessionState().clear();
        Activity activity = OperateProvider.getInstance().getActivity();
        LoginCloseDialog.dismiss(activity);
        UserCenterNewHandler.refresh(activity);
        // Clears the temporary saved information
        OperateProvider.getInstance().getUserTemporarilyProvider().clear();
    }

    public void logoutQuietly() {
        setLoginInProgress(false);
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        userProvider.clearLoginOnly();
        userProvider.notifyUserChanged();
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
        OperateProvider.getInstance().getSessionState().clear();
        UserCenterNewHandler.refresh(OperateProvider.getInstance().getActivity());
        // Clears the temporary saved information
        OperateProvider.getInstance().getUserTemporarilyProvider().clear();
    }

    /**
     * Static, so it works only on the caller's listener: it marks the user logged in and reports
     * success with code 0 without touching the instance fields; user info must be present when
     * isLogin is true.
     */
    public static boolean loginIfAlreadyLoggedIn(TheeDataListener<TheeUser> listener) {
        if (TheeOperate.isLogin()) {
            UserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getUserInfo();
            TheeUser theeUserModel = new TheeUser(userInfo.getAccount(), userInfo.getToken());
            OperateProvider.getInstance().getUserProvider().markLoggedIn();
            listener.onResult(true, 0, Res.getString(Res.string("thee_ope_account_login_success")), theeUserModel);
            return true;
        }
        return false;
    }

    /**
     * Reports code 2 with the in-progress message and an empty TheeUser.
     */
    public final boolean rejectIfInProgress(TheeDataListener<TheeUser> listener) {
        if (loginInProgress) {
            String msg = Res.getString(Res.string("thee_ope_account_login_on"));
            listener.onResult(false, 2, msg, new TheeUser());
            return true;
        }
        return false;
    }

    /**
     * Succeeds only when the temporary store holds a session, such as one left by switchAccount;
     * it copies all three parts back and reports success at once.
     */
    public final boolean restoreTemporarySession() {
        UserTemporarilyProvider temporarilyP = OperateProvider.getInstance().getUserTemporarilyProvider();
        if (temporarilyP.hasSession()) {
            UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
            userProvider.setLoginEntity(temporarilyP.getLoginEntity());
            userProvider.setPlatformUserInfo(temporarilyP.getPlatformUserInfo());
            userProvider.setUserInfo(temporarilyP.getUserInfo());
            onLoginResult(AlResult.OK);
            return true;
        }
        return false;
    }

    public final boolean tryTokenLogin(Activity activity) {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        LoginEntity loginData = userProvider.getLoginEntity();
        // The user provider must return a login entity here; an empty token passes the attempt to
        // the next stage.
        String token = loginData.getToken();
        if (!TextUtils.isEmpty(token)) {
            ProgressDialog loginDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
            loginDialog.show();
            LoginPresenter loginP = LoginPresenter.getInstance();
            // The presenter is shared, so this callback replaces any earlier one; its result goes
            // through onLoginResult.
            loginP.setCallback(this::onLoginResult);
            loginP.loginWithToken(loginDialog, token, loginData.isRegister(), userProvider.getPlatformUserInfo());
            return true;
        }
        return false;
    }

    /**
     * Returns false only when the agreement is required but should not be shown, which leaves the
     * attempt to initHandler and autoLogin.
     */
    public final boolean tryProtocolLogin(Activity activity, TheeDataListener<TheeUser> listener) {
        EventId.EventAttribute.policyScene = Res.getString(Res.string("thee_ope_event_id_policy_default_login"));
        if (!OperateProvider.getInstance().isProtocolRequired()) {
            fetchLoginDialogConfig(activity);
        } else {
            if (OperateProvider.getInstance().shouldShowProtocol()) {
                LoginProtocolModel.show(activity, result -> {
                    if (result.success()) {
                        fetchLoginDialogConfig(activity);
                    } else {
                        // Code 5 goes to ApiMain with no listener call here; other failures are
                        // reported directly, not through deliverResult, so the stored listener
                        // stays set.
                        if (result.code() == 5) {
                            ApiMain.onProtocolRejected(OperateProvider.getInstance().getActivity());
                        } else {
                            setLoginInProgress(false);
                            listener.onResult(false, 1, result.message(), new TheeUser());
                        }
                    }
                });
            } else {
                return false;
            }
        }
        return true;
    }

    public final void initHandler(Activity activity, TheeDataListener<TheeUser> listener) {
        // Made anew on each call, so that the agreement opens on this call's activity and a
        // refusal reaches this call's listener.
        // msg.what comes from sendResultMessage: 0 succeeds, 1 fails with the disagreement text,
        // and any other code, such as 3, shows the agreement and then the login dialog.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Login succeeded
                        onLoginResult(AlResult.OK);
                        break;
                    case 1:
                        // Login failure
                        onLoginResult(new AlResult<Void>(
                            1,
                            false,
                            Res.string("thee_ope_account_login_disagreement")
                        ));
                        break;
                    default:
                        // Show the agreement interface
                        EventId.EventAttribute.policyScene = Res.getString(Res.string("thee_ope_event_id_policy_default_login"));
                        LoginProtocolModel.show(activity, result -> {
                            if (result.success()) {
                                fetchLoginDialogConfig(activity);
                            } else {
                                if (result.code() == 5) {
                                    ApiMain.onProtocolRejected(OperateProvider.getInstance().getActivity());
                                } else {
                                    setLoginInProgress(false);
                                    listener.onResult(false, 1, result.message(), new TheeUser());
                                }
                            }
                        });
                        break;
                }

            }
        };
    }

    public final void autoLogin() {
        // Automatic login is executed
        LoginEntity entity = SdkSerialize.deserialize(LoginEntity.class);
        if (!TextUtils.isEmpty(entity.getToken())) {
            // Login is automatically performed using a cached Token
            EventId.EventAttribute.loginScene = Res.getString(Res.string("thee_ope_event_id_login_auto_login"));
            LoginPresenter loginPresenter = LoginPresenter.getInstance();
            loginPresenter.setCallback((result) -> {
                if (result.success()) {
                    // Login succeeded
                    sendResultMessage(result);
                    return;
                }
                // Code 5: clear the cached data and report the failure
                if (result.code() == 5) {
                    OperateProvider.getInstance().getUserProvider().clear();
                    // Resent with code 1 so the handler reports the disagreement failure; the
                    // presenter's message is not carried.
                    sendResultMessage(new AlResult<Void>(1, false, result.message()));
                } else {// Other failures clear the cached data and fall back to silent login
                    OperateProvider.getInstance().getUserProvider().clear();
                    // The silent login check method
                    SilentLoginConditions conditions = new SilentLoginConditions();
                    if (conditions.isSatisfied()) {
                        SilentLoginImpl silentLogin = new SilentLoginImpl();
                        silentLogin.login(conditions);
                    } else {
                        // Silent login is not executed, sending login failure
                        sendResultMessage(result);
                    }
                }
            });
            loginPresenter.validateToken(entity.getToken());
        } else {
            // The silent login check method
            SilentLoginConditions conditions = new SilentLoginConditions();
            // When silent login is not possible, the code 3 sent below makes the handler show the
            // agreement and then the login dialog.
            if (conditions.isSatisfied()) {
                SilentLoginImpl silentLogin = new SilentLoginImpl();
                silentLogin.login(conditions);
            } else {
                // Silent login is not executed, sending login failure
                sendResultMessage(new AlResult<Void>(3, false,
                    Res.string("thee_ope_account_validate_login_failure")));
            }
        }
    }

    /**
     * Message.obtain takes a pooled message; only what is set, so the result's text is lost and
     * the handler supplies its own.
     */
    public void sendResultMessage(AlResult<Void> alResult) {
        Message message = Message.obtain();
        message.what = alResult.code();
        handler.sendMessage(message);
    }


    /**
     * Startup runs before delivery, so it has begun by the time the listener hears of success.
     */
    public void onLoginResult(AlResult<Void> result) {
        if (result.success()) {
            Startup.start(OperateProvider.getInstance().getActivity());

        }
        deliverResult(result);
    }

    public final void beginListening(TheeDataListener<TheeUser> listener) {
        finished = false;
        this.listener = listener;
    }

    public final void deliverResult(AlResult<Void> result) {
        // Only the first result after beginListening is delivered; later ones, such as a cancel
        // after success, are dropped.
        if (finished) {
            return;
        }
        TheeDataListener<TheeUser> dataListener = this.listener;
        if (dataListener != null) {
            if (result.success()) {
                // Cleared before the callback, so a result raised during onResult is ignored;
                // loginInProgress is also cleared before it, so the callback may start a new
                // login.
                clearListener();
                // User info must be present here; the TheeUser takes its account and token.
                UserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getUserInfo();
                TheeUser theeUser = new TheeUser(userInfo.getAccount(), userInfo.getToken());
                setLoginInProgress(false);
                dataListener.onResult(true, 0, result.message(), theeUser);
                OperateProvider.getInstance().getUserProvider().markLoggedIn();
                EventReport.reportLoginSuccess();
            } else {
                setLoginInProgress(false);
                clearListener();
                // A failure keeps its code and message and carries an empty TheeUser.
                dataListener.onResult(false, result.code(), result.message(), new TheeUser());
            }
        }
    }

    public final void fetchLoginDialogConfig(Activity activity) {
        // The loading dialog stays up until the config callback runs and is dismissed after either
        // branch.
        ProgressDialog loadingDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        loadingDialog.show();
        LoginDialogConfigModel.load((result) -> {
            if (result.success()) {
                startQuickLogin(activity, result.data());
            } else {
                // A config failure ends the attempt with code 3.
                onLoginResult(new AlResult<Void>(3, false, result.message()));
            }
            loadingDialog.dismiss();
        });
    }

    public final void startQuickLogin(Activity activity, LoginConfigModel configModel) {
        QuickLogin quickLogin = new QuickLogin();
        // With no quick-login key the dialog offers no quick login.
        if (TextUtils.isEmpty(configModel.getQuickLoginKey())) {
            showLoginDialog(activity, configModel, quickLogin, false, "");
            return;
        }
        // Fetch the masked phone number for quick login
        quickLogin.fetchMaskedNumber(activity, (result) -> {
            // A successful result shows nothing here; within this method only the number callback
            // below shows the dialog with quick login.
            if (!result.success()) {
                showLoginDialog(activity, configModel, quickLogin, false, "");
            }
        }, (code, message, cellNumber) -> {
            String mobileNumbers = cellNumber;
            if (TextUtils.isEmpty(mobileNumbers)) {
                // Fall back to a masked placeholder if no number is available
                mobileNumbers = "***********";
            }
            showLoginDialog(activity, configModel, quickLogin, true, mobileNumbers);
        });
    }

    public final void showLoginDialog(Activity activity, LoginConfigModel configModel, QuickLogin quickLogin, boolean quickLoginAvailable, String mobileNumbers) {
        LoginDialog loginDialog = new LoginDialog(activity, configModel, quickLogin, quickLoginAvailable, mobileNumbers);
        // Replaces the shared presenter callback; a failure only shows a toast, leaving the
        // attempt open and the listener uncalled.
        LoginPresenter.getInstance().setCallback((result) -> {
            if (result.success()) {
                onLoginResult(result);
            } else {
                ActivityExt.toast(result.message());
            }
        });
        loginDialog.setOnDismissListener((dialog) -> {
            // Runs whenever the dialog is dismissed, after success or cancel, so quick-login
            // resources are released when the dialog goes away.
            quickLogin.release(activity);
        });
        loginDialog.setOnCancelListener(dialog -> {
            // Cancelling reports code 1 with the user-cancelled message; the finished flag keeps
            // it from replacing an earlier result.
            onLoginResult(new AlResult<Void>(1, false, Res.string("thee_ope_account_login_user_cancelled")));
        });
        loginDialog.show();
    }

    /**
     * Marks the attempt as delivered and drops the listener reference; deliverResult calls it on
     * both branches.
     */
    public final void clearListener() {
        finished = true;
        this.listener = null;
    }

    public final void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }
}
