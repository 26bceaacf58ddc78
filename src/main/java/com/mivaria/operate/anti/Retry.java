/*
 * Calls the listener synchronously and exactly once. It gives AlResult.BAD, after a toast, only
 * when ApiAccount reports a login and Device reports no network; it gives AlResult.OK in every
 * other case.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;

/**
 * Whether a failed heartbeat of the login may go again: it may when nobody is logged in any more
 * (there is nothing to send) or when the logged-in player has a network; else the player hears
 * that the network is missing.
 */
class Retry {

    static void login(AlListener<Void> listener) {
        if (ApiAccount.isLoggedIn() && Device.noAvailableNetwork()) {
            ActivityExt.toast(Res.getString(Res.string("thee_ope_anti_no_network")));
            listener.onFinished(AlResult.BAD);
        } else {
            listener.onFinished(AlResult.OK);
        }
    }
}
