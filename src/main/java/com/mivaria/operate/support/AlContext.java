/*
 * Stores one application context for SDK helpers that have no activity at hand.
 */
package com.mivaria.operate.support;

import android.content.Context;

/**
 * Keeps the application context, set at initialization.
 */
public class AlContext {

    private static Context appContext;

    public static void init(Context context) {
        // The application context is kept instead of the given one so that no activity is held
        // alive; appContext returns null until init runs.
        appContext = context.getApplicationContext();
    }

    public static Context appContext() {
        return appContext;
    }
}
