/*
 * Decides whether a login without UI may run by combining the server's silent_login flag with the
 * device's ANDROID_ID. The id is read once, when the instance is built.
 */
package com.mivaria.operate.account.silent;

import android.provider.Settings;
import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;

/**
 * Whether a login without UI may run: the game's config allows it and the device has an id to
 * log in with.
 */
public class SilentLoginConditions {

    /**
     * This is read in the field initializer, so AlContext must already hold the app context. A
     * null or empty id makes isSatisfied false.
     */
    private final String deviceId = Settings.Secure.getString(AlContext.appContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isSatisfied() {
        return OperateProvider.getInstance().getConfig().silentLoginAllowed && !TextUtils.isEmpty(deviceId);
    }
}
