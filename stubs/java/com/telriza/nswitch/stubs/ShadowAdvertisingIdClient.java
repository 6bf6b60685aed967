/*
 * Stand-in for Google Play services on the device, which is not part of this project: a Robolectric
 * shadow of the real client's AdvertisingIdClient.getAdvertisingIdInfo. It answers with the ad id
 * that the run or test gave it, and fails as a device without Play services does when none was given.
 */
package com.telriza.nswitch.stubs;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {

    /** The ad id that the device answers with; null for a device without Play services */
    public static String adId = null;

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws GooglePlayServicesNotAvailableException {
        if (adId == null) throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        // Answers on any thread with limit ad tracking fixed at false, unlike Play services, which
        // throws on the main thread and reports the user's setting.
        return new AdvertisingIdClient.Info(adId, false);
    }
}
