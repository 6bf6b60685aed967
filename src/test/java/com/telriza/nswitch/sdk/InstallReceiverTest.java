package com.telriza.nswitch.sdk;

import static com.telriza.nswitch.sdk.TrackerTest.hit;
import static com.telriza.nswitch.sdk.TrackerTest.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.telriza.nswitch.stubs.ShadowAdvertisingIdClient;
import com.telriza.nswitch.stubs.TrackingServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The Play Store's install-referrer broadcast, delivered to the receiver that the example app declares.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    /** The app's own install receiver, named in ForwardInstallReceiver meta-data. */
    public static class ForwardReceiver extends BroadcastReceiver {
        /**
         * Static because the system, not the test, creates the receiver instance; it keeps the
         * last intent delivered.
         */
        static Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        TrackingServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Setting the package limits the broadcast to this app's receivers; idling the main looper
     * delivers it before returning, so prefs can be read at once.
     */
    private Intent sendReferrer(String referrer) {
        Intent intent = new Intent(Constants.INSTALL_REFERRER_ACTION).setPackage(app.getPackageName()).putExtra("referrer", referrer);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** Gives the declared receiver other meta-data: the key removed (value null) or set. */
    private void receiverMetaData(String key, String value) {
        // Assumes the install receiver is the first receiver the package declares; its meta-data
        // is copied, edited and put back so later deliveries in this test see the change.
        ActivityInfo receiver = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).receivers[0];
        Bundle metaData = new Bundle(receiver.metaData);
        if (value == null) metaData.remove(key); else metaData.putString(key, value);
        receiver.metaData = metaData;
    }

    @Test
    public void referrerIsSavedForwardedAndSentWithTheInstall() throws Exception {
        receiverMetaData("com.telriza.nswitch.sdk.ForwardInstallReceiver", ForwardReceiver.class.getName());
        ShadowAdvertisingIdClient.adId = "install-id";

        Intent intent = sendReferrer("utm_source%3Dnews%26utm_medium%3Demail");
        assertEquals("utm_source=news&utm_medium=email", PrefsManager.readPrefs(app, Constants.PREFS_INSTALL_REFERRER));
        assertFalse(PrefsManager.readPrefs(app, Constants.PREFS_INSTALL_TIME).isEmpty());
        assertEquals(intent.getStringExtra("referrer"), ForwardReceiver.received.getStringExtra("referrer"));

        // The request is found by its referrer still URL-encoded, as it appears in the query.
        String install = hit("referrer=utm_source%3Dnews%26utm_medium%3Demail");
        assertTrue(install.startsWith("/install?"));
        // appid comes from the AppId meta-data and udid is derived from the ad id set above.
        assertTrue(install.contains("&appid=example-app-key&udid=g_d17e817477b03a485a5e05eb4687398e&"));

        // A tracker with another key still sends the saved referrer, read back from prefs.
        NSWTrackManager.getInstance().getTracker(app, "referrer-key").track();
        assertTrue(hit("appid=referrer-key&").contains("&referrer=utm_source%3Dnews%26utm_medium%3Demail&"));
    }

    @Test
    public void installGoesWithAnEmptyUdidWhenNoAdIdCanBeHad() throws Exception {
        // Both the Play services answer and the manager's cached id are cleared, so no ad id can
        // be found and the install still goes, with udid empty.
        ShadowAdvertisingIdClient.adId = null;
        NSWTrackManager.mAdvertisingId = null;
        sendReferrer("utm_source%3Dno-play-services");
        assertTrue(hit("utm_source%3Dno-play-services").contains("&udid=&"));
    }

    @Test
    public void withoutAppIdNothingIsSentAndItIsLogged() throws Exception {
        receiverMetaData("com.telriza.nswitch.sdk.AppId", null);
        // With a cached ad id nothing waits on Play services, so a missing AppId is the only thing
        // left that can stop the install.
        PrefsManager.writePrefs(app, Constants.PREFS_ADVERTISING_ID, "0_test-id");
        sendReferrer("utm_source%3Dno-app-id");
        // The failure shows only as a verbose log line under the SDK's tag.
        assertTrue(ShadowLog.getLogsForTag(Constants.LOG_TAG).stream()
                .anyMatch(log -> log.type == Log.VERBOSE && log.msg.contains("NotFoundAppID")));

        // hits leave in order: once a later one arrives, an install would have gone before it
        NSWTrackManager.getInstance().getTracker(app, "no-app-id-key").trackEvent("after");
        hit("appid=no-app-id-key&");
        assertTrue(received("utm_source%3Dno-app-id").stream().noneMatch(r -> r.startsWith("/install?")));
    }
}
