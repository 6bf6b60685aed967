package com.telriza.nswitch.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telriza.nswitch.stubs.ShadowAdvertisingIdClient;
import com.telriza.nswitch.stubs.TrackingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app in Robolectric with the stand-ins of stubs/: the tracking server, the device's
 * Play services with an ad id, the Play Store's install-referrer broadcast, then the activity. The
 * server prints each request it receives. Started by the README's example command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        TrackingServer.start();
        // The example.adid system property overrides the default; it is set before the broadcast
        // so the install request can carry a udid.
        ShadowAdvertisingIdClient.adId = System.getProperty("example.adid", "38400000-8cf0-11bd-b23e-10b96e40000d");

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dexample%26utm_medium%3Dreadme"));
        // sendBroadcast only queues delivery on the main looper; idling it runs the receiver now,
        // before the wait for /install starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no /install request", TrackingServer.await("/install?", 10000));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull("no /track request", TrackingServer.await("/track?", 10000));
    }
}
