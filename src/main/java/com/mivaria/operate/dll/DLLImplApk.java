/*
 * A single instance created eagerly. Its onGameStart reports an event through the session, using
 * the decimal string of the event id as the event name.
 */
package com.mivaria.operate.dll;

import android.content.Context;

import com.mivaria.operate.initialize.Initializer;
import com.mivaria.operate.provider.OperateProvider;

/**
 * The SDK's entry points as an APK build runs them.
 */
public class DLLImplApk {

    private static final DLLImplApk INSTANCE = new DLLImplApk();

    public static DLLImplApk singleton() {
        return INSTANCE;
    }

    /**
     * Reports that the game started, under the given event id.
     */
    public void onGameStart(Context context, int eventId) {
        // Before initialization has succeeded, the event is dropped rather than queued.
        if (Initializer.isInitialized()) {
            OperateProvider.getInstance().getSession().reportEvent(String.valueOf(eventId));
        }
    }
}
