/*
 * Shows a short toast through the stored application context, so it needs AlContext.init first but
 * no activity.
 */
package com.mivaria.operate.support;

import android.widget.Toast;

public class ActivityExt {

    public static void toast(String message) {
        Toast.makeText(AlContext.appContext(), message, Toast.LENGTH_SHORT).show();
    }
}
