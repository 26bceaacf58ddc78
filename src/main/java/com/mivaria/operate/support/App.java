/*
 * Closes the app hard: the activity is finished if one is given, then the process is killed.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.os.Process;

public class App {

    /**
     * Finishes the activity and ends the process.
     */
    public static void forceQuit(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
        // Runs even with a null activity, so the process ends either way.
        Process.killProcess(Process.myPid());
    }
}
