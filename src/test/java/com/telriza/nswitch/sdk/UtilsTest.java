/*
 * Pins the Utils helpers to known outputs: hashes, URL encoding, whitespace replacement, the date
 * format, and the network name read from ConnectivityManager, with the active network set through
 * Robolectric's shadow.
 */
package com.telriza.nswitch.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void helpersGiveKnownValues() {
        // Hashes come back as lowercase hex; the "é" cases fix which bytes of a non-ASCII string
        // get hashed.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
        assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", Utils.md5("é"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.sha1("abc"));
        assertEquals("bf15be717ac1b080b4f1c456692825891ff5073d", Utils.sha1("é"));
        // FNV results are unsigned decimal strings: 3826002220 is above Integer.MAX_VALUE
        // (2147483647), and the 64-bit result is above Long.MAX_VALUE (about 9.22e18).
        assertEquals("3826002220", Utils.fnv32("a"));
        assertEquals("16654208175385433931", Utils.fnv64("abc"));

        // Form encoding turns a space into '+', escapes '&' and '=', and writes "é" as its two
        // UTF-8 bytes; null encodes to "".
        assertEquals("a+b%26c%3D%C3%A9", Utils.encodeUrl("a b&c=é"));
        assertEquals("a b&c=é", Utils.decodeUrl("a+b%26c%3D%C3%A9"));
        assertEquals("", Utils.encodeUrl(null));
        assertEquals("", Utils.decodeUrl(""));

        // Leading and trailing whitespace is dropped and each inner whitespace character, tab
        // included, becomes '_'.
        assertEquals("a_b_c", Utils.whiteToUnderbar(" a b\tc "));
        assertTrue(Utils.getDateNow("yyyyMMddHHmmss").matches("\\d{14}"));
    }

    @Test
    public void networkStatusNamesTheActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertEquals("wifi", Utils.getNetworkStatus(app));

        // A mobile network reports "mobile" until it has a subtype name, then that name, here
        // "LTE".
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        assertEquals("mobile", Utils.getNetworkStatus(app));
        mobile.setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        assertEquals("LTE", Utils.getNetworkStatus(app));
        assertTrue(Utils.isNetworkConnected(app));

        // With no active network the name is "unknown".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("unknown", Utils.getNetworkStatus(app));
    }

    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }
}
