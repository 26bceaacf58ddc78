/*
 * Gives the player's session a small facade: events go out through EventReport with no attributes,
 * user info comes from the shared OperateProvider, and quitting reports game_quit.
 */
package com.mivaria.operate.provider;

import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ChainedMap;

/**
 * The player's session in the game.
 */
public class Session {

    public void reportEvent(String eventId) {
        // An empty attribute map means the report carries only the common parameters and the event
        // id.
        EventReport.send(eventId, new ChainedMap<>());
    }

    public UserInfoEntity getUserInfo() {
        return OperateProvider.getInstance().getUserProvider().getUserInfo();
    }

    /**
     * The player leaves the game from the exit dialog.
     */
    public void onQuit() {
        reportEvent("game_quit");
    }

    /**
     * Ends what runs for the session's player.
     */
    public void clear() {
        Startup.stop();
    }
}
