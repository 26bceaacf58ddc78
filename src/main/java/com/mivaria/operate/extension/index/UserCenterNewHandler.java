/*
 * refresh has an empty body, so calling it has no effect for any activity.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;

/**
 * The user center. This build shows none, so a change of user has nothing to refresh.
 */
public class UserCenterNewHandler {

    public static void refresh(Activity activity) {
    }
}
