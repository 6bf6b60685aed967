package com.telriza.nswitch.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telriza.nswitch.example.MainActivity;
import com.telriza.nswitch.stubs.ShadowAdvertisingIdClient;
import com.telriza.nswitch.stubs.TrackingServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The tracking jobs as an app calls them, each request checked where it arrives: at the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private Application app;
    private final NSWTrackManager manager = NSWTrackManager.getInstance();

    @Before
    public void setUp() throws Exception {
        TrackingServer.start();
        app = RuntimeEnvironment.getApplication();
        // an installed app with a cached ad id: hits go at once
        PrefsManager.writePrefs(app, Constants.PREFS_INSTALL_TIME, "1700000000");
        PrefsManager.writePrefs(app, Constants.PREFS_ADVERTISING_ID, "0_test-id");
    }

    /** The first request that contains part, waited for. */
    static String hit(String part) throws InterruptedException {
        // Returns the first matching request in arrival order, not the newest; a part that an
        // earlier test's request also contains would match that one.
        String request = TrackingServer.await(part, 10000);
        assertNotNull("no request with " + part, request);
        return request;
    }

    /**
     * Answered requests only; stalled ones are never recorded by the server.
     */
    static List<String> received(String part) {
        return TrackingServer.requests().stream().filter(r -> r.contains(part)).collect(Collectors.toList());
    }

    /** Waits up to 10 s for the condition. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Returns quietly on timeout, so callers follow it with their own assertion.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static String param(String request, String name) {
        // "[?&]" ties the name to the start of a parameter, so asking for "id" does not match
        // "appid" or "sid". The value comes back still URL-encoded, e.g. "Main+Screen", and null
        // means the parameter is absent.
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(request);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void setupUsesCachedAdIdOrAsksPlayServices() throws Exception {
        // A null context or a null key gives no tracker.
        assertNull(manager.getTracker(null, "key"));
        assertNull(manager.getTracker(app, null));

        // A cached ad id in prefs is used as it is, without asking Play services.
        PrefsManager.writePrefs(app, Constants.PREFS_ADVERTISING_ID, "1_cached_id");
        manager.getTracker(app, "setup-key").trackEvent("cached");
        assertEquals("g_b80bb7740288fda1f201890375a60c8f", param(hit("action=cached"), "udid"));

        // With no cached id, getTracker asks Play services without blocking and saves the answer
        // with a "0_" prefix; the wait makes sure it is saved before the hit is built.
        PrefsManager.deletePrefs(app, Constants.PREFS_ADVERTISING_ID);
        ShadowAdvertisingIdClient.adId = "play-id";
        NSWTracker tracker = manager.getTracker(app, "setup-key");
        waitUntil(() -> "0_play-id".equals(PrefsManager.readPrefs(app, Constants.PREFS_ADVERTISING_ID)));
        tracker.trackEvent("asked");
        String request = hit("action=asked");
        // android_ad_id carries the stored form, prefix included.
        assertEquals("0_play-id", param(request, "android_ad_id"));
        assertEquals("g_7d083b67aab5f088f064fd45cd191973", param(request, "udid"));
    }

    @Test
    public void visitSendsTheViewOrTheContextClass() throws Exception {
        // setup runs onCreate, whose track() with no view sends the activity's class name as the
        // view.
        Robolectric.buildActivity(MainActivity.class).setup();
        String request = hit("view=" + MainActivity.class.getName());
        assertTrue(request.startsWith("/track?"));
        assertEquals(MainActivity.APP_KEY, param(request, "appid"));
        assertEquals("1", param(request, "flag"));

        manager.getTracker(app, "visit-key").track("Main Screen");
        // track with a name sends that name instead, form-encoded; flag is 1 either way.
        assertEquals("1", param(hit("view=Main+Screen"), "flag"));
    }

    @Test
    public void eventSendsTheAction() throws Exception {
        manager.getTracker(app, "event-key").trackEvent("Level Up");
        String request = hit("action=Level+Up");
        assertTrue(request.startsWith("/event?"));
        // Events carry no goal; conversions below go to the same /event path with goal 2.
        assertNull(param(request, "goal"));
    }

    @Test
    public void conversionSendsGoalTwo() throws Exception {
        manager.getTracker(app, "conversion-key").trackConversion("signup");
        String request = hit("action=signup");
        assertTrue(request.startsWith("/event?"));
        assertEquals("2", param(request, "goal"));
    }

    @Test
    public void purchaseSendsProductPriceAndCurrency() throws Exception {
        NSWTracker tracker = manager.getTracker(app, "purchase-key");
        // A purchase with a null product sends nothing. Hits leave in order, so by the time Gem
        // Pack arrives the first would have arrived too, and only one request with this key is
        // counted.
        tracker.trackPurchaseEvent(null, 1.0, "USD");
        tracker.trackPurchaseEvent("Gem Pack", 1.99, "USD");
        String request = hit("product=Gem+Pack");
        assertTrue(request.startsWith("/purchase?"));
        assertEquals("1.99", param(request, "price"));
        assertEquals("USD", param(request, "currency"));
        assertEquals(1, received("appid=purchase-key&").size());
    }

    @Test
    public void profileIsSentSavedAndRestored() throws Exception {
        NSWTracker tracker = manager.getTracker(app, "profile-key");
        tracker.setAge(31);
        tracker.setGenderFemale();
        tracker.trackEvent("profile-set");
        String request = hit("action=profile-set");
        assertEquals("31", param(request, "age"));
        assertEquals("2", param(request, "gen"));

        // The tracker's age and gender are saved: a new tracker for profile-key still sends 31 and
        // 2 after the manager is set to age 0 and male.
        manager.setAge(0);
        manager.setGenderMale();
        manager.getTracker(app, "profile-key").trackEvent("profile-restored");
        request = hit("action=profile-restored");
        assertEquals("31", param(request, "age"));
        assertEquals("2", param(request, "gen"));
    }

    @Test
    public void sessionStaysInsideTheWindowAndRenewsAfter() throws Exception {
        NSWTracker tracker = manager.getTracker(app, "session-key");
        // The window is in seconds, going by the waits below; at 60 two quick events share one
        // sid.
        tracker.setSessionExpirationTime(60);
        tracker.trackEvent("s1");
        String sid = param(hit("action=s1"), "sid");
        tracker.trackEvent("s2");
        assertEquals(sid, param(hit("action=s2"), "sid"));

        // With the window cut to 1 s, the 2.1 s pause outlasts it, so s3 starts a new session.
        tracker.setSessionExpirationTime(1);
        Thread.sleep(2100);
        tracker.trackEvent("s3");
        String renewed = param(hit("action=s3"), "sid");
        assertNotEquals(sid, renewed);

        tracker.setSessionExpirationTime(60);
        Thread.sleep(1100);
        // initSession starts a new session on demand, even inside the restored 60 s window.
        tracker.initSession();
        tracker.trackEvent("s4");
        assertNotEquals(renewed, param(hit("action=s4"), "sid"));
    }

    @Test
    public void testModeAddsTsmd() throws Exception {
        NSWTracker tracker = manager.getTracker(app, "test-mode-key");
        tracker.setTestMode(true);
        tracker.trackEvent("test-on");
        assertEquals("1", param(hit("action=test-on"), "tsmd"));
        tracker.setTestMode(false);
        tracker.trackEvent("test-off");
        assertNull(param(hit("action=test-off"), "tsmd"));
    }

    @Test
    public void offlineHitIsHeldAndSentWithTheNextOnlineHit() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        NSWTracker tracker = manager.getTracker(app, "offline-key");
        // A null active network makes the SDK see no connection; the 1.5 s pause gives a hit time
        // to leave if it were going to.
        shadowOf(cm).setActiveNetworkInfo(null);
        tracker.trackEvent("offline");
        Thread.sleep(1500);
        assertTrue(received("action=offline").isEmpty());

        // Restoring the saved NetworkInfo brings the device back online. The held hit then goes
        // ahead of the new one, so two requests arrive, the offline one first.
        shadowOf(cm).setActiveNetworkInfo(network);
        tracker.trackEvent("online");
        hit("action=online");
        List<String> sent = received("appid=offline-key&");
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).contains("action=offline"));
    }

    @Test
    public void non200AnswerIsRetried() throws Exception {
        // Two 503s then a 200 make exactly three arrivals; the extra 500 ms checks that no fourth
        // attempt follows the success.
        TrackingServer.failNext(2);
        manager.getTracker(app, "retry-key").trackEvent("retried");
        waitUntil(() -> received("action=retried").size() >= 3);
        Thread.sleep(500);
        assertEquals(3, received("action=retried").size());
    }

    @Test
    public void unansweredRequestTimesOutAndIsRetried() throws Exception {
        // The first request is held for 60 s and never recorded, so hit succeeds within its 10 s
        // only if the client gives up on it and sends it again.
        TrackingServer.stallNext(1);
        manager.getTracker(app, "stall-key").trackEvent("stalled");
        hit("action=stalled");
    }
}
