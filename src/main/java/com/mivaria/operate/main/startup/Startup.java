/*
 * Holds at most one AntiPresenter at a time in a static field.
 */
package com.mivaria.operate.main.startup;

import android.app.Activity;

import com.mivaria.operate.anti.AntiPresenter;

/**
 * What runs for a logged-in player: started after each login, stopped at logout.
 */
public class Startup {

    private static AntiPresenter antiPresenter;

    public static void start(Activity activity) {
        // Stopping first means a second login replaces the running presenter rather than adding
        // another.
        stop();
        antiPresenter = new AntiPresenter(activity);
        antiPresenter.start();
    }

    public static void stop() {
        if (null != antiPresenter) {
            antiPresenter.stop();
            antiPresenter = null;
        }
    }
}
