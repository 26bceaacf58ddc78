/*
 * onBind returns null, so a client that binds to this service gets no IBinder back.
 */
package com.mivaria.operate.im.port.control.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The messaging's host service; it binds nothing in this build.
 */
public class HostService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
