/*
 * A Robolectric test that binds IdsService and checks its binder from both sides: a local lookup
 * hands back the binder itself, and an explicit proxy call returns the device id as JSON.
 */
package com.brinonix.vending.m.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.IBinder;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IIdsBinderTest {
    // The Proxy parcels the call, the Stub's onTransact answers it from the service.
    @Test
    public void getIdsThroughProxy() throws Exception {
        // Seeding ANDROID_ID gives the service a known value, so the expected JSON is fixed.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        IBinder binder = Robolectric.buildService(IdsService.class).create().get().onBind(null);
        // For a local binder, asInterface returns the same object, so only the Proxy built by hand
        // goes through parceling.
        assertSame(binder, IIdsBinder.Stub.asInterface(binder));
        assertEquals("{\"android_id\":\"a1b2\"}", new IIdsBinder.Stub.Proxy(binder).getIds());
    }
}
