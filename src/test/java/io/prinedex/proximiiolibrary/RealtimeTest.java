/*
 * Robolectric tests for two realtime features. The first is cloud output: entries written for this
 * visitor arrive as push and output callbacks and are then removed from Firebase. The second is
 * proximity requests: other visitors' positions posted to the server are reported as added,
 * changed or removed against a centre and a radius. Each test calls register, then logIn, in that
 * order, because register keeps the organization id and token that output, firebase and visitor
 * need. Output tests also call waitForOutputs before writing the entries they check. advance moves
 * the main looper clock forward so expiry fires without real waiting.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Jobs 12 (cloud output: push, output) and 13 (proximity requests), with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    /**
     * Set by register in each test; JUnit makes a new test instance per test, so these fields
     * start empty each time.
     */
    private Activity activity;
    private Proximiio proximiio;
    private Recorder recorder;
    private String organization;
    private String token;

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    /** Starts the library on an AppCompat-themed activity and registers an account, keeping its organization and token. */
    private String register() throws Exception {
        // Robolectric keeps the library's static fields between tests: start as a fresh install,
        // with no stored login, so the first login keeps this device's visitor ID.
        ProximiioStorage.clearLogin(RuntimeEnvironment.getApplication());
        // The account is cleared together with the login so that no earlier test's registration
        // carries over.
        ProximiioStorage.clearAccount(RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set on the activity before setup() creates it; the support Snackbar needs
        // an AppCompat theme.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        activity = controller.setup().get();
        proximiio = Host.start(activity);
        proximiio.setActivity(activity);
        // Passing false keeps callbacks out of standard output.
        recorder = new Recorder(false);
        proximiio.addListener(recorder);
        // A random address gives each test a new account on the same servers.
        String email = UUID.randomUUID() + "@example.com";
        proximiio.register(email, "secret", "Ann", "Lee", "Acme", "FI", "tests");
        Host.waitFor(() -> recorder.has("registered"));
        // A separate REST login gives the test its own copy of the organization id and token,
        // which the library does not expose.
        JSONObject login = new JSONObject(Host.rest("POST", "core_auth/login", "email=" + email + "&password=secret"));
        organization = login.getJSONObject("organization").getString("id");
        token = login.getString("token");
        return email;
    }

    private void logIn(String email) throws Exception {
        proximiio.setLogin(email, "secret");
        // itemsLoaded is taken as the sign that the library has finished logging in.
        Host.waitFor(() -> recorder.has("itemsLoaded"));
    }

    /** Writes an entry for this visitor into Firebase as the cloud does; answers its key. */
    private String output(String json) throws Exception {
        // The answered key lets a test read the same entry back later through firebase.
        return new JSONObject(Host.rest("POST", "debug/output/" + organization + "/" + proximiio.getVisitorID(), json)).getString("key");
    }

    /** Writes probe outputs until one is delivered: from then on the library follows its output node. */
    private void waitForOutputs() throws Exception {
        // Up to 50 probes, each polled up to 10 times with 20 ms sleeps, so about 200 ms per probe
        // and about 10 s in all before the assertion below fails.
        for (int i = 0; i < 50 && !recorder.has("outputJSON"); i++) {
            output("{\"type\":\"probe\"}");
            for (int j = 0; j < 10 && !recorder.has("outputJSON"); j++) {
                Host.idle();
                Thread.sleep(20);
            }
        }
        assertTrue(recorder.has("outputJSON"));
    }

    private String firebase(String path) throws Exception {
        // Answers the raw body at that path; an entry that has been removed reads as the text
        // "null", which the push tests wait for.
        return Host.rest("GET", "debug/firebase/organizations/" + organization + "/" + path, null);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Searches the view tree depth first for the snackbar's text view by id; it answers null when
     * no snackbar is showing.
     */
    private static TextView snackbarText(View view) {
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            return (TextView) view;
        }
        // The instanceof check is part of the loop condition, so a plain view ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = snackbarText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Posts another visitor's position to the REST stand-in with the organization's token, as that device would. */
    private void visitor(String id, double lat, double lon, long createdAt) throws Exception {
        // One position in an array, built by concatenation, so a double such as 61 is written as
        // 61.0; createdAt is in milliseconds, which lets tests post stale positions.
        String body = "[{\"location\":{\"lat\":" + lat + ",\"lng\":" + lon + ",\"accuracy\":5},\"type\":\"native\",\"visitor_id\":\""
                + id + "\",\"createdAt\":" + createdAt + "}]";
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("proximiio.url") + "positions/batch").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response makes getInputStream throw on an HTTP error status, so a rejected
        // post fails the test.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            reader.lines().forEach(line -> { });
        }
    }

    /** Gives the device a GPS fix through the host's LocationManager and waits for the library to report it. */
    private void fix(double lat, double lon) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The provider is switched on before the fix so that the fix is not delivered while GPS is
        // off.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        // Matches Recorder's "position lat,lon accuracy" detail by prefix, for example "position
        // 60.17,24.94".
        Host.waitFor(() -> recorder.has("position " + lat + "," + lon));
    }

    /** Records a request's callbacks as "added|changed|removed id lat,lon". */
    private static final class Nearby implements ProximiioProximityListener {
        final List<String> events = new ArrayList<>();
        @Override public void added(ProximiioProximityEntry entry) { events.add("added " + entry.getID() + " " + entry.getLat() + "," + entry.getLon()); }
        @Override public void changed(ProximiioProximityEntry entry) { events.add("changed " + entry.getID() + " " + entry.getLat() + "," + entry.getLon()); }
        @Override public void removed(ProximiioProximityEntry entry) { events.add("removed " + entry.getID() + " " + entry.getLat() + "," + entry.getLon()); }
    }

    private static void advance(int seconds) {
        // idleFor moves the main looper's clock by the given time and runs whatever falls due,
        // which is how expiry is triggered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void pushShowsSnackbarAndNotificationAndLeavesFirebase() throws Exception {
        logIn(register());
        waitForOutputs();
        String key = output("{\"type\":\"push\",\"title\":\"Hello\"}");
        // The trailing space in "output {" keeps the prefix from matching "outputJSON" events. The
        // same push arrives as a JSON output of type push, as a string output starting with its
        // title, and as a push callback.
        Host.waitFor(() -> recorder.has("output {\"title\":\"Hello\""));
        assertTrue(recorder.has("push Hello"));
        assertEquals("push", ((JSONObject) recorder.get("outputJSON")).getString("type"));
        assertEquals("Hello", new JSONObject((String) recorder.get("output")).getString("title"));
        TextView text = snackbarText(activity.getWindow().getDecorView());
        assertEquals("Hello", text.getText().toString());
        Notification notification = notifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());
        // Once delivered, the entry is removed from Firebase.
        Host.waitFor(() -> "null".equals(firebase("output/" + proximiio.getVisitorID() + "/" + key)));
    }

    @Test
    public void handledPushShowsNothingAndOlderOutputsAreNotDelivered() throws Exception {
        String email = register();
        // Written before login, so it must never be delivered; the later check shows it is still
        // stored.
        String old = output("{\"type\":\"push\",\"title\":\"Old\"}");
        logIn(email);
        waitForOutputs();
        // With push returning true, the library must show neither a snackbar nor a notification.
        recorder.pushHandled = true;
        String handled = output("{\"type\":\"push\",\"title\":\"Handled\"}");
        // Written after the handled push, so its arrival marks the point by which that push must
        // already have been seen; count("push") of 1 then shows "Old" was not pushed.
        output("{\"note\":\"plain\"}");
        Host.waitFor(() -> recorder.has("output {\"note\":\"plain\"}"));
        assertEquals(1, recorder.count("push"));
        assertTrue(recorder.has("push Handled"));
        assertTrue(notifications().isEmpty());
        assertNull(snackbarText(activity.getWindow().getDecorView()));
        assertTrue(firebase("output/" + proximiio.getVisitorID() + "/" + old).contains("Old"));
        Host.waitFor(() -> "null".equals(firebase("output/" + proximiio.getVisitorID() + "/" + handled)));
    }

    @Test
    public void proximityRequestSeesVisitorComeMoveAndGo() throws Exception {
        logIn(register());
        Nearby nearby = new Nearby();
        // As these tests use them, the third number acts as the radius in metres and the fourth as
        // the seconds a position stays valid. 0.0001° of latitude is about 11 m, so 61 is inside
        // the radius, while 61.01,24.01 is over a kilometre away and is reported as removed with
        // its new coordinates.
        proximiio.addProximity(new ProximiioProximityRequest(60.9999, 24, 100, 60, nearby));
        visitor("other", 61, 24, System.currentTimeMillis()); // whole numbers come back from Firebase as Longs
        Host.waitFor(() -> nearby.events.size() == 1);
        visitor("other", 61.0001, 24.0001, System.currentTimeMillis());
        Host.waitFor(() -> nearby.events.size() == 2);
        visitor("other", 61.01, 24.01, System.currentTimeMillis());
        Host.waitFor(() -> nearby.events.size() == 3);
        assertEquals(Arrays.asList("added other 61.0,24.0", "changed other 61.0001,24.0001", "removed other 61.01,24.01"), nearby.events);
    }

    @Test
    public void visitorsOutsideRadiusTooOldOrThisOneAreIgnored() throws Exception {
        logIn(register());
        Nearby nearby = new Nearby();
        proximiio.addProximity(new ProximiioProximityRequest(60.1700, 24.9400, 100, 30, nearby));
        long now = System.currentTimeMillis();
        visitor("far", 60.1800, 24.9500, now);
        // Dated 60 s ago, beyond the 30 s window, so it is never added; the next visitor carries
        // this device's own ID and must be skipped too.
        visitor("old", 60.1701, 24.9401, now - 60000);
        visitor(proximiio.getVisitorID(), 60.1701, 24.9401, now);
        visitor("near", 60.1701, 24.9401, now);
        // "near" was posted last, so if it is the first event the three before it were dropped.
        Host.waitFor(() -> !nearby.events.isEmpty());
        // "far" moving to about 25 m away is reported as added rather than changed, since it was
        // never reported before.
        visitor("far", 60.1702, 24.9402, System.currentTimeMillis());
        Host.waitFor(() -> nearby.events.size() == 2);
        assertEquals(Arrays.asList("added near 60.1701,24.9401", "added far 60.1702,24.9402"), nearby.events);
    }

    @Test
    public void updatingVisitorExpiresOnlyAfterItsNewestPosition() throws Exception {
        logIn(register());
        Nearby nearby = new Nearby();
        proximiio.addProximity(new ProximiioProximityRequest(60.1700, 24.9400, 100, 30, nearby));
        // Dated 20 s ago, so with a 30 s window it would expire in about 10 s. The newer position
        // restarts the window: after 15 s it is still present, and after 35 s in all it is removed
        // with its newest coordinates.
        visitor("other", 60.1701, 24.9401, System.currentTimeMillis() - 20000);
        Host.waitFor(() -> nearby.events.size() == 1);
        visitor("other", 60.1702, 24.9402, System.currentTimeMillis());
        Host.waitFor(() -> nearby.events.size() == 2);
        advance(15);
        assertEquals(2, nearby.events.size());
        advance(20);
        assertEquals(Arrays.asList("added other 60.1701,24.9401", "changed other 60.1702,24.9402", "removed other 60.1702,24.9402"), nearby.events);
    }

    @Test
    public void removeProximityReportsRemovalAndStopsUpdates() throws Exception {
        logIn(register());
        Nearby removed = new Nearby();
        Nearby kept = new Nearby();
        ProximiioProximityRequest request = new ProximiioProximityRequest(60.1700, 24.9400, 100, 30, removed);
        proximiio.addProximity(request);
        // Same centre with a 200 m radius and its own listener, so removing the first request must
        // not affect it.
        proximiio.addProximity(new ProximiioProximityRequest(60.1700, 24.9400, 200, 30, kept));
        visitor("other", 60.1701, 24.9401, System.currentTimeMillis());
        Host.waitFor(() -> removed.events.size() == 1 && kept.events.size() == 1);
        // Removal reports the request's current entries as removed; later positions go only to the
        // request still added.
        proximiio.removeProximity(request);
        Host.waitFor(() -> removed.events.size() == 2);
        visitor("other", 60.1702, 24.9402, System.currentTimeMillis());
        Host.waitFor(() -> kept.events.size() == 2);
        // 40 s is past the 30 s window, so the kept request's entry expires.
        advance(40);
        assertEquals(Arrays.asList("added other 60.1701,24.9401", "removed other 60.1701,24.9401"), removed.events);
        assertEquals(Arrays.asList("added other 60.1701,24.9401", "changed other 60.1702,24.9402", "removed other 60.1702,24.9402"), kept.events);
    }

    @Test
    public void requestOnRealPositionFollowsTheDevice() throws Exception {
        // Granted before register so the library receives real fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        logIn(register());
        Nearby nearby = new Nearby();
        // Without a centre the request follows the device's fixes. The other visitor is about 11 m
        // from the first fix and over a kilometre from the second, so moving the device alone adds
        // it and then removes it.
        proximiio.addProximity(new ProximiioProximityRequest(100, 60, nearby));
        visitor("other", 60.1701, 24.9401, System.currentTimeMillis());
        fix(60.1700, 24.9400);
        Host.waitFor(() -> nearby.events.size() == 1);
        fix(60.1800, 24.9500);
        Host.waitFor(() -> nearby.events.size() == 2);
        assertEquals(Arrays.asList("added other 60.1701,24.9401", "removed other 60.1701,24.9401"), nearby.events);
    }
}
