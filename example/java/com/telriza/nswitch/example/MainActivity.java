/*
 * One screen whose onCreate gets a tracker from the shared manager for APP_KEY and reports a visit
 * with track(); the tests expect this to give a /track request whose view is this class's name.
 */
package com.telriza.nswitch.example;

import android.app.Activity;
import android.os.Bundle;

import com.telriza.nswitch.sdk.NSWTrackManager;
import com.telriza.nswitch.sdk.NSWTracker;

/**
 * The example app's one screen: reports a visit when it is created.
 */
public class MainActivity extends Activity {

    /** The app key, as in the AppId meta-data after the ':' */
    public static final String APP_KEY = "example-app-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NSWTracker tracker = NSWTrackManager.getInstance().getTracker(this, APP_KEY);
        tracker.track();
    }
}
