/*
 * Writes Android log lines under one tag, formatting messages with String.format.
 */
package com.mivaria.operate.support;

import android.util.Log;

public class AlLog {

    public static final String TAG = "Operate";

    public static void d(String message) {
        // The message is logged as given, with no formatting.
        Log.d(TAG, message);
    }

    public static void v(String format, Object... args) {
        // The format runs before Log.v is called, so it costs time even when verbose output is
        // filtered.
        Log.v(TAG, String.format(format, args));
    }

    public static void e(Throwable t, String format, Object... args) {
        Log.e(TAG, String.format(format, args), t);
    }

    public static void wtf(Throwable t, String format, Object... args) {
        Log.wtf(TAG, String.format(format, args), t);
    }
}
