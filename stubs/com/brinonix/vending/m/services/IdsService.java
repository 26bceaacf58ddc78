// Stand-in for the vending app's ids service (another program), whose binder is an
// IIdsBinder.Stub. This one answers the ids it reads from the device: {"android_id": ...}.
package com.brinonix.vending.m.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class IdsService extends Service {

    private final IIdsBinder.Stub binder = new IIdsBinder.Stub() {
        @Override
        public String getIds() {
            try {
                return new JSONObject()
                        .put("android_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                        .toString();
            } catch (JSONException e) {
                return null;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
