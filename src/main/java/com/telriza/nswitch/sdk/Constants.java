/*
 * Holds the fixed settings shared across the SDK. These include the server address, HTTP timeout,
 * retry counts, the preference keys other classes read and write, and the numeric index values for
 * track kinds. All members are compile-time constants, and the class cannot be instantiated.
 */
package com.telriza.nswitch.sdk;

final class Constants {

    public final static String SDK_VERSION                  = "1.1.2";
    public final static String SDK_PACKAGE_NAME             = "com.telriza.nswitch.sdk";
    public final static String LOG_TAG                      = "NSW";
    public final static boolean IS_TEST_MODE                = false;
    public final static String SERVER_URL                   = "http://tracker.example:8018";

    public final static long SESSION_EXPIRATION             = 60L;
    public final static int HTTP_SOCKET_TIMEOUT             = 5000;
    public final static int DEFAULT_RETRIES                 = 30;
    public final static boolean IS_LOGGABLE                 = true;


    public final static String PREFS_SID                = "SessionID";
    public final static String PREFS_ADVERTISING_ID	    = "GLAdvertisingID";

    /**
     * Key under which InstallReceiver stores the URL-decoded, trimmed referrer string.
     */
    public final static String PREFS_INSTALL_REFERRER   = "IR_";
    /**
     * Key for the install time, stored as whole seconds since the epoch in string form.
     */
    public final static String PREFS_INSTALL_TIME       = "IRT_";

    public final static String PREFS_GENDER             = "Gender";
    public final static String PREFS_AGE                = "Age";


    public final static int IDX_TRACK_START         = 0;
    public final static int IDX_TRACK_EVENT         = 1;
    public final static int IDX_TRACK_PURCHASE      = 2;
    public final static int IDX_TRACK_CONVERSION    = 4;
    public final static int IDX_TRACK_MAX           = 5;
    public final static int IDX_GAID_MAX            = 6;

    public final static int INSTALL_CHECK_RETRY     = 30;
    public final static int GAID_CHECK_RETRY     = 10;

    /**
     * InstallReceiver compares each incoming intent's action with this string and ignores all
     * other broadcasts.
     */
    public final static String INSTALL_REFERRER_ACTION  = "com.android.vending.INSTALL_REFERRER";

    /**
     * Throwing here also blocks creation through reflection, not just through ordinary constructor
     * calls.
     */
    private Constants() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }
}
