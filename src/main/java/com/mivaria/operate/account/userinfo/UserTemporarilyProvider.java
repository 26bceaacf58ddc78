/*
 * Holds three entities that are never null: the login, the platform profile and the game account.
 * Each setter swaps null for a new empty entity, and clear resets all three that way. hasSession
 * needs both the login token and the game token to be non-empty.
 */
package com.mivaria.operate.account.userinfo;

import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;

/**
 * Holds a session in memory between an account switch and the next login.
 */
public class UserTemporarilyProvider {

    /**
     * Protected so that UserProvider can serialize the current entity directly.
     */
    protected LoginEntity loginEntity = new LoginEntity();
    protected PlatformUserInfoEntity platformUserInfo = new PlatformUserInfoEntity();
    protected UserInfoEntity userInfo = new UserInfoEntity();

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public void setLoginEntity(LoginEntity entity) {
        loginEntity = entity == null ? new LoginEntity() : entity;
    }

    public PlatformUserInfoEntity getPlatformUserInfo() {
        return platformUserInfo;
    }

    public void setPlatformUserInfo(PlatformUserInfoEntity entity) {
        platformUserInfo = entity == null ? new PlatformUserInfoEntity() : entity;
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfoEntity entity) {
        userInfo = entity == null ? new UserInfoEntity() : entity;
    }

    public boolean hasSession() {
        // A login token without the game's token, or the other way round, does not count as a
        // session.
        return !TextUtils.isEmpty(loginEntity.getToken()) && !TextUtils.isEmpty(userInfo.getToken());
    }

    public void clear() {
        setLoginEntity(null);
        setPlatformUserInfo(null);
        setUserInfo(null);
    }
}
