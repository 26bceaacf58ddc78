/*
 * Offers static account entry points that pass each call to the shared Login instance or to
 * LoginPresenter, plus a check of the stored user data.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;

public class ApiAccount {


    public static void logout() {
        Login.getInstance().logout();
    }

    /**
     * To call the login page
     */
    public static void login(Activity activity, TheeDataListener<TheeUser> theeDataListener) {
        AlLog.d("doLogin");
        Login.getInstance().login(activity, theeDataListener);
    }

    /**
     * Is it login.
     *
     * @return {@code true} it is. {@code false} if not.
     */
    public static boolean isLoggedIn() {
        // True only when the login entity has a non-empty token, the platform user info is
        // present, and the user info is present with a non-empty token; any missing piece counts
        // as logged out.
        UserProvider userP = OperateProvider.getInstance().getUserProvider();
        LoginEntity loginData = userP.getLoginEntity();
        PlatformUserInfoEntity userData = userP.getPlatformUserInfo();
        UserInfoEntity gameData = userP.getUserInfo();
        return loginData != null
            && !TextUtils.isEmpty(loginData.getToken())
            && userData != null
            && gameData != null
            && !TextUtils.isEmpty(gameData.getToken())
        ;
    }

    /**
     * Dismiss the login dialog.
     */
    public static void dismissLogin() {
        LoginPresenter.getInstance().dismiss();
    }

    /**
     * Stores the given user and keeps the session in the temporary store, so the next login
     * restores it instead of prompting.
     */
    public static void switchAccount(UserInfoEntity userInfoEntity) {
        Login.getInstance().switchAccount(userInfoEntity);
    }

    public static void logoutQuietly() {
        Login.getInstance().logoutQuietly();
    }

}
