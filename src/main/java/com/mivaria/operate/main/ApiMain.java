/*
 * Static entry points the game calls into. Each public method first checks its arguments and the
 * init state through the logging helpers checkNotNull, checkNotEmpty, isInited and
 * isActivityValid, then hands off to the account, recharge, initializer or quit-dialog code,
 * usually posted onto the activity's UI thread. Initializer.isInitialized is the shared gate, so
 * initialize must finish before login, recharge, quitGame, reportEvent or the user queries do real
 * work. Until then those calls log and then return nothing, return an empty TheeUser, or report
 * failure through the listener. The validators never throw; they log to OperateProvider.TAG and
 * return false.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.initialize.Initializer;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;

public class ApiMain {

    /**
     * 显示主账号中心
     */
    public static void openAccountCenter() {
        // Acts only once initialized, by calling ApiAccount.logout; an uninitialized call just
        // logs and returns.
        if (ApiMain.isInited()) {
            ApiAccount.logout();
        }
    }

    /**
     * 游戏退出
     */
    public static void exitGame(Activity activity) {
        // IM shutdown and stopping HostService need a Context, so they are skipped for a null
        // activity, while App.forceQuit runs either way.
        if (activity != null) {
            //关掉im相关
            IMContext.getInstance().shutdown();
            activity.stopService(new Intent(activity, HostService.class));
        }
        App.forceQuit(activity);
    }

    /**
     * The player refused the agreement, so the game ends.
     */
    public static void onProtocolRejected(Activity activity) {
        exitGame(activity);
    }

    /**
     * 退出游戏弹窗
     *
     * @param listener 退出的回调，如果返回true，就表示确定退出游戏了
     */
    public static void quitGame(final Activity activity, final TheeOperate.OnQuitGameListener listener) {
        // The checks run left to right and stop at the first failure, each logging its own reason;
        // the dialog is then shown on the UI thread, whatever thread the caller is on.
        if (ApiMain.isActivityValid(activity) && ApiMain.isInited() && ApiMain.checkNotNull(listener, "TheeOptions.OnQuitGameListener")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QuitGame.show(activity, listener);
                }
            });
        }
    }

    /**
     * initialized sdk
     *
     * @param activity the activity object
     * @param options  the sdk options, must contain a game id
     * @param listener call back after initialized
     */
    public static void initialize(final Activity activity, final TheeOptions options,
                                  final TheeListener listener) {
        // options is checked before getGameId is read, so a null options logs and returns instead
        // of throwing; none of these failures reaches the listener.
        if (!ApiMain.isActivityValid(activity) || !ApiMain.checkNotNull(options, "TheeOptions options")
                || !ApiMain.checkNotEmpty(options.getGameId(), "String TheeOptions.getGameId") || !ApiMain.checkNotNull(listener, "TheeListener listener")) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Initializer.initialize(activity, options, listener);
            }
        });
    }

    public static void notifyGameStart(Context context) {
        // Forwards to the DLLImplApk singleton with a fixed code; no init or activity check is
        // made here.
        DLLImplApk.singleton().onGameStart(context, 285);
    }

    /**
     * 提交角色信息
     *
     * @param roleInfo 角色信息
     * @param listener 回调，返回为成功失败
     */
    public static void sendRoleInfo(TheeRoleInfo roleInfo, TheeListener listener) {
        // Any validation or init check is left to SendRoleInfo.send.
        SendRoleInfo.send(roleInfo, listener);
    }

    /**
     * 上报事件id
     */
    public static void reportEvent(String eventId) {
        if (isInited()) {
            OperateProvider.getInstance().getSession().reportEvent(eventId);
        }
    }

    public static boolean checkNotNull(Object obj, String name) {
        // Returns false and logs "<name> cannot be null" rather than throwing, so callers can
        // chain it inside if-conditions.
        boolean result = obj != null;
        if (!result) {
            Log.e(OperateProvider.TAG, name + " cannot be null");
        }
        return result;
    }

    public static boolean checkNotEmpty(String str, String name) {
        boolean result = !TextUtils.isEmpty(str);
        if (!result) {
            Log.e(OperateProvider.TAG, name + " cannot be empty");
        }
        return result;
    }

    public static TheeUser getCurrentUser() {
        if (ApiMain.isInited()) {
            // Builds a fresh TheeUser from the session's account and token; before init an empty
            // TheeUser is returned, never null.
            UserInfoEntity entity = OperateProvider.getInstance().getSession().getUserInfo();
            return new TheeUser(entity.getAccount(), entity.getToken());
        } else {
            return new TheeUser();
        }
    }

    public static String getInitErrorMessage(Activity activity) {
        // Falls back to "<TAG> not init" when the activity is invalid or has no Resources;
        // otherwise the text comes from the string resource thee_ope_init_not_yet, looked up by
        // name in the app's own package.
        String result = OperateProvider.TAG + " not init";
        if (ApiMain.isActivityValid(activity)) {
            Resources res = activity.getResources();
            if (res != null) {
                result = activity.getString(res.getIdentifier("thee_ope_init_not_yet", "string", activity.getPackageName()));
            }
        }
        return result;
    }

    /**
     * 显示登录窗口
     */
    public static void login(final Activity activity, final TheeDataListener<TheeUser> listener) {
        // A null listener ends the call with only a log line, since no failure can be reported
        // without it.
        if (!ApiMain.checkNotNull(listener, "TheeDataListener<TheeUser> listener")) {
            return;
        }
        if (!ApiMain.isActivityValid(activity) || !ApiMain.isInited()) {
            // The failure is delivered on the main thread after 800 ms with code 6 and an empty
            // TheeUser, so even the error case arrives asynchronously.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                listener.onResult(false, 6, getInitErrorMessage(activity), new TheeUser());
            }, 800L);
            return;
        }
        // Records the login entry point for event reporting before the login UI opens.
        EventId.EventAttribute.loginEntry = Res.getString(Res.string("thee_ope_event_id_login_login_interface"));
        activity.runOnUiThread(() -> {
            ApiAccount.login(activity, listener);
        });
    }

    /**
     * 打开充值界面
     */
    public static void recharge(final Activity activity, final TheeOrder data, final TheeListener listener) {
        // Unlike login, a not-initialized failure is reported synchronously on the caller's
        // thread, and an invalid activity returns with no callback at all.
        if (ApiMain.checkNotNull(listener, "TheeListener listener")) {
            if (ApiMain.isActivityValid(activity)) {
                if (!ApiMain.isInited()) {
                    listener.onResult(false, 6, getInitErrorMessage(activity));
                    return;
                }
                activity.runOnUiThread(() -> {
                    ApiRecharge.getInstance().recharge(activity, data, listener);
                });
            }
        }
    }

    public static boolean isInited() {
        // Every false result logs, so each guarded API call made before init leaves a log line.
        boolean ret = Initializer.isInitialized();
        if (!ret) {
            Log.e(OperateProvider.TAG, OperateProvider.TAG + " not inited");
        }
        return ret;
    }

    public static boolean isActivityValid(Activity activity) {
        boolean ret = AlChecker.isActivityValid(activity);
        if (!ret) {
            Log.e(OperateProvider.TAG, "Activity cannot be null or isFinishing");
        }
        return ret;
    }

    public static boolean isLoggedIn() {
        if (ApiMain.isInited()) {
            UserInfoEntity entity = OperateProvider.getInstance().getSession().getUserInfo();
            // Logged in means initialized, user info present and a non-empty token.
            return entity != null && !TextUtils.isEmpty(entity.getToken());
        } else {
            return false;
        }
    }

    /**
     * 展示账号切换弹窗
     */
    public static void openAccountSwitch() {
        // Before init this does nothing; after init it calls ApiAccount.logoutQuietly.
        if (isInited()) {
            ApiAccount.logoutQuietly();
        }
    }
}
