/*
 * Adds persistence to the in-memory holder: markLoggedIn writes the LoginEntity through
 * SdkSerialize, and clear or clearLoginOnly remove it again. clearForSwitch empties memory only,
 * so the saved login stays for the next start.
 */
package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.anti.AdultStatusProvider;
import com.mivaria.operate.support.persist.SdkSerialize;

/**
 * The logged-in player. The login is saved by markLoggedIn, for the next start's auto login.
 */
public class UserProvider extends UserTemporarilyProvider {

    /**
     * Clears the player, the saved login too.
     */
    @Override
    public void clear() {
        super.clear();
        SdkSerialize.remove(LoginEntity.class);
    }

    /**
     * Clears the login and the game account, the saved login too; the platform profile stays.
     */
    public void clearLoginOnly() {
        // The setters replace null with fresh empty entities, so the getters keep returning
        // objects after this.
        setLoginEntity(null);
        setUserInfo(null);
        SdkSerialize.remove(LoginEntity.class);
    }

    /**
     * Clears the player in memory only: the switch keeps the session in UserTemporarilyProvider.
     */
    public void clearForSwitch() {
        super.clear();
    }

    /**
     * Another player, or none: what the heartbeat told of the last one no longer holds.
     */
    public void notifyUserChanged() {
        // Sets the level to 0, the unknown level, so isAdult stays false until a heartbeat answer
        // sets it again.
        AdultStatusProvider.setLevel(0);
    }

    public void markLoggedIn() {
        // Saves whatever entity is current, so setLoginEntity must have run for the new login
        // first.
        SdkSerialize.serialize(loginEntity);
    }
}
