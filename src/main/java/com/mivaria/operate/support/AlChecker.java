/*
 * Tells whether an activity exists and is not finishing, to be checked before UI work on it.
 */
package com.mivaria.operate.support;

import android.app.Activity;

public class AlChecker {

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing();
    }
}
