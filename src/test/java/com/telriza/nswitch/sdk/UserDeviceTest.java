/*
 * Checks that the device profile's JSON form and query form agree key by key, and how
 * getDeviceUDID turns a stored ad id into a udid.
 */
package com.telriza.nswitch.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDeviceTest {

    @Test
    public void profileAsJsonAndUriAndUdid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The JSON comes URL-encoded, so it is decoded before parsing.
        JSONObject json = new JSONObject(Utils.decodeUrl(UserDevice.getUserDeviceToJson(app)));
        String uri = UserDevice.getUserDeviceToUri(app);
        for (String key : new String[] {"dm", "os", "ov", "rs", "lo", "av", "or"}) {
            assertTrue(key, uri.contains(key + "=" + Utils.encodeUrl(json.getString(key))));
        }
        assertEquals("Android", json.getString("os"));
        assertEquals("1.0", json.getString("av"));

        // "1_x_abc" gives "g_" plus md5("abc"), the value UtilsTest checks; a null ad id gives an
        // empty udid.
        assertEquals("g_900150983cd24fb0d6963f7d28e17f72", UserDevice.getDeviceUDID(app, "1_x_abc"));
        assertEquals("", UserDevice.getDeviceUDID(app, null));
    }
}
