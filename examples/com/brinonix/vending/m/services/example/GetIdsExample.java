/*
 * Runs one Robolectric test from a plain main method. The test sets a device ANDROID_ID, creates
 * IdsService and registers its binder with the shadow application, so that bindService connects
 * straight to it. It then prints what getIds returns through the IIdsBinder proxy. The connection
 * callback runs only when the main looper is idled, so the idle call must come after bindService.
 */
package com.brinonix.vending.m.services.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.brinonix.vending.m.services.IIdsBinder;
import com.brinonix.vending.m.services.IdsService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Binds to the ids service stand-in under Robolectric and prints what getIds answers.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.brinonix.vending.m.services.example.GetIdsExample
 */
public class GetIdsExample {

    public static void main(String[] args) {
        // JUnitCore runs the nested class with its own Robolectric runner. Each failure's stack
        // trace is printed, and the exit status is 0 only when every test passed.
        Result result = JUnitCore.runClasses(Bind.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Bind {
        @Test
        public void printIds() {
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric's device has no ANDROID_ID until one is set.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e2f0c81a4d93b76");
            ComponentName name = new ComponentName(app, IdsService.class);
            // onBind is called directly with a null intent. The binder it returns is what the
            // shadow hands to bindService for this component.
            IBinder service = Robolectric.buildService(IdsService.class).create().get().onBind(null);
            // Without this mapping the shadow application has no service for the component name,
            // and onServiceConnected is never called.
            shadowOf(app).setComponentNameAndServiceForBindService(name, service);
            app.bindService(new Intent().setComponent(name), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder binder) {
                    try {
                        // asInterface wraps the raw binder in the IIdsBinder interface. Any
                        // exception from getIds is rethrown unchecked, so it fails the test
                        // instead of being swallowed.
                        System.out.println("getIds: " + IIdsBinder.Stub.asInterface(binder).getIds());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                }
            }, Context.BIND_AUTO_CREATE);
            // Running the queued main-looper tasks delivers onServiceConnected; without this the
            // test ends before anything is printed.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
