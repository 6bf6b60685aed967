/*
 * Looks up the device's Google advertising id on a ThreadCommand. It combines the id with the
 * limit-ad-tracking flag and hands the result to NSWTrackManager and to the stored preferences. On
 * failure it sets errorCode instead. Every path ends in fire(), so a listener registered with
 * setOnCommandResult always gets a callback.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class GetAndroidAdIdCommand extends ThreadCommand {
    Context context = null;
    boolean isGooglePlay = false;

    public static final int ERR_GAID_EXCEPTION = 2000;
    public static final int ERR_UNAVAILABLE_GOOGLE_PLAY_SERVICE = 2001;
    public static final int ERR_GAID_TIMEOUT = 2002;

    public GetAndroidAdIdCommand(Context ctxt) {
        context = ctxt;
        // Play Services availability is checked once, here in the constructor; handleCommand only
        // reads the resulting flag.
        isGooglePlay = checkGooglePlay(ctxt);
    }

    /**
     * Class.forName never returns null, so a missing Play Services library shows up only as
     * ClassNotFoundException. This method also overwrites the isGooglePlay field as a side effect.
     */
    public boolean checkGooglePlay(Context ctxt) {
        try {
            Class result = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            if (result != null) {
                isGooglePlay = true;
            } else {
                isGooglePlay = false;
            }
        } catch (ClassNotFoundException e) {
            isGooglePlay = false;
        }

        return isGooglePlay;
    }

    @Override
    public void handleCommand() {
        try {
            if (isGooglePlay) {
                AdvertisingIdClient.Info adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                // The limit-tracking flag is prefixed to the id. For example, tracking limited
                // with id abc gives "1_abc", and unlimited gives "0_abc".
                String adid = (adIdInfo.isLimitAdTrackingEnabled() ? "1" : "0") + "_" + adIdInfo.getId();

                NSWTrackManager.getInstance().setAdvertisingId(adid);

                Log.d(Constants.LOG_TAG, "GAID : " + adid);

                if (context != null)
                    PrefsManager.writePrefs(context, Constants.PREFS_ADVERTISING_ID, adid);

            } else {
                errorCode = ERR_UNAVAILABLE_GOOGLE_PLAY_SERVICE;
                Log.e(Constants.LOG_TAG, "GooglePlayServices is not available");
            }
        } catch (Throwable e) {
            errorCode = ERR_GAID_EXCEPTION;
            Log.e(Constants.LOG_TAG, "Get GAID Fail");
            e.printStackTrace();
        }

        fire();
    }
}
