/*
 * Looks up resource ids by type and name in the app's own package at run time, and reads strings
 * through the stored application context.
 */
package com.mivaria.operate.support;

import android.content.Context;

/**
 * Finds the app's resources by name, so that the SDK needs no generated R class.
 */
public class Res {

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static String getString(int res) {
        // res must be a real string id; the 0 of a failed lookup makes getString throw.
        return AlContext.appContext().getString(res);
    }

    private static int identifier(String name, String type) {
        Context context = AlContext.appContext();
        // getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
        // rather than an exception; AlContext.init must have run.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
