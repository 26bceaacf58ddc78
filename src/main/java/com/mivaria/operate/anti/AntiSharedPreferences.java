/*
 * Keeps one int per uid in the private "thee_operate_anti" preferences file. A uid that was never
 * stored reads as 0.
 */
package com.mivaria.operate.anti;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * The seconds each player (by uid) has played that no heartbeat answer has taken yet.
 */
class AntiSharedPreferences {

    private static SharedPreferences preferences() {
        return AlContext.appContext().getSharedPreferences("thee_operate_anti", Context.MODE_PRIVATE);
    }

    static int getDuration(String uid) {
        return preferences().getInt(uid, 0);
    }

    static void setDuration(String uid, int seconds) {
        preferences().edit().putInt(uid, seconds).apply();
    }

    static void addDuration(String uid, int seconds) {
        // Adds to the stored value, so 30 stored plus 15 gives 45. apply writes to disk
        // asynchronously, but the next get already sees the new value.
        setDuration(uid, getDuration(uid) + seconds);
    }
}
