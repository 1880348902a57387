/*
 * Checks the positioning pipeline end to end. GPS fixes come through Robolectric's LocationManager
 * shadow, custom inputs are placed directly, and activity recognition goes to the stabilizer
 * service. The tests then assert the library's callbacks in a Recorder and what the REST backend
 * received, read from its debug store. Before each test, location permission is granted, a fresh
 * activity is built and the store is emptied. The tests advance the main looper with idleFor to
 * pass network intervals and activation times, and added and store wait for callbacks or stored
 * data to show up.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    private static final double LAT = 60.17, LON = 24.94;
    private static final double NEAR = LAT + 0.0005; // about 55 m north: outside the 20 m geofences, near the place
    private Activity activity;
    private Proximiio proximiio;
    private Recorder recorder;
    private String token;

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Before
    public void grant() throws Exception {
        // Fine location is granted before the library starts, so native positioning can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Emptying the store makes the event and position counts start at zero in every test.
        Host.rest("DELETE", "debug/store", null);
    }

    /** A fresh account with its Default application (native positioning, no beacons), logged in. */
    private void logIn() throws Exception {
        recorder = Host.loggedIn(activity);
        proximiio = ProximiioFactory.getProximiio(activity);
        // The library's stored token lets api() act as the same account the library logged in
        // with.
        token = ProximiioStorage.getToken(RuntimeEnvironment.getApplication());
    }

    /** Calls the REST stand-in with the logged-in token, as the organization's web editor would. */
    private String api(String method, String path, String body) throws Exception {
        return Host.rest(method, "core/" + path, body, token);
    }

    /** Runs the action and returns what the named callback is given next. */
    private <T> T added(String event, Callable<?> action) throws Exception {
        // Counting first means that only a callback caused by this action ends the wait.
        int before = recorder.count(event);
        action.call();
        Host.waitFor(() -> recorder.count(event) > before);
        return recorder.get(event);
    }

    /** A floor of the place, with a floor plan (image and anchors, set in the web editor) or without. */
    private ProximiioFloor floor(ProximiioPlace place, String name, int level, boolean plan) throws Exception {
        // Floors without a plan go through the library. Floors with a plan are posted over REST,
        // because the plan image and anchors are set there. The anchors lie 0.0005 degrees of
        // latitude and 0.001 of longitude around LAT, LON.
        return added("addedFloor", () -> !plan ? proximiio.addFloor(name, null, null, place, level)
                : api("POST", "floors", new JSONObject().put("name", name).put("place_id", place.getID()).put("level", level)
                        .put("floorplan_image_url", System.getProperty("proximiio.url").replace("/core/", "/images/floor.png"))
                        .put("anchors", new JSONArray("[{lat:60.1705,lng:24.939},{lat:60.1705,lng:24.941},{lat:60.1695,lng:24.941},{lat:60.1695,lng:24.939}]"))
                        .toString()));
    }

    private ProximiioPlace place(double lat) throws Exception {
        return added("addedPlace", () -> proximiio.addPlace("Office", lat, LON, null, null, null));
    }

    private ProximiioDepartment department(ProximiioFloor floor) throws Exception {
        return added("addedDepartment", () -> proximiio.addDepartment("Dept " + floor.getName(), floor, null, null));
    }

    private ProximiioGeofence geofence(String name, @Nullable ProximiioDepartment department) throws Exception {
        // Every geofence is a 20 m circle centred on LAT, LON, so NEAR lies outside all of them.
        return added("addedGeofence", () -> proximiio.addGeofence(name, department, LAT, LON, 20, null, null));
    }

    private ProximiioInput customInput(ProximiioDepartment department) throws Exception {
        return added("addedInput", () -> proximiio.addInput("Kiosk", department, ProximiioInput.InputType.CUSTOM, LAT, LON, null));
    }

    /** Feeds a GPS fix, which the fused-location stand-in (and the IndoorAtlas one) take up. */
    private static void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The accuracy is in metres, and tests vary it to cross the library's thresholds.
        shadowOf(manager).simulateLocation(location);
        Host.idle();
    }

    /**
     * True when the action led to at least one new position callback.
     */
    private boolean positioned(Runnable action) {
        int before = recorder.count("position");
        action.run();
        Host.idle();
        return recorder.count("position") > before;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the REST stand-in has received, once the condition on it holds. */
    private static JSONArray store(String list, int count) throws Exception {
        // The one-element array lets the lambda keep the last reply. A count of 0 is met by any
        // reply, so store(list, 0) returns whatever is there right now.
        JSONArray[] received = new JSONArray[1];
        Host.waitFor(() -> (received[0] = new JSONObject(Host.rest("GET", "debug/store", null)).getJSONArray(list)).length() >= count);
        return received[0];
    }

    /** "event type" of each event the stand-in received, e.g. "exit disconnect", in no set order. */
    private static String events(int count) throws Exception {
        JSONArray events = store("events", count);
        TreeSet<String> found = new TreeSet<>();
        for (int i = 0; i < events.length(); i++) {
            // Pairs each event's name with its data type. The set sorts them, because the store's
            // order is not fixed.
            found.add(events.getJSONObject(i).getString("event") + " " + events.getJSONObject(i).getJSONObject("data").getString("type"));
        }
        return found.toString();
    }

    private ProximiioApplication currentApplication() {
        return recorder.get("activatedApplication");
    }

    @Test
    public void nativeFixesGiveFloorPositionGeofencesAndReachBackend() throws Exception {
        logIn();
        ProximiioPlace place = place(LAT);
        ProximiioFloor floor = floor(place, "Ground", 0, true);
        geofence("Lobby", department(floor));

        fix(NEAR, LON, 10);
        fix(LAT, LON, 10);
        Thread.sleep(1000); // dwell time is counted by the wall clock
        fix(NEAR, LON, 10);
        // The five events after it are the three positions, the enter and the exit, so the floor
        // change comes just before the first fix's position.
        assertEquals("changedFloor Ground", recorder.events.get(recorder.events.size() - 6));
        assertTrue(recorder.events.get(recorder.events.size() - 5).startsWith("position " + NEAR));
        assertTrue(recorder.has("geofenceEnter Lobby"));
        assertEquals(3, recorder.count("position"));

        assertEquals("[enter native, exit native]", events(2));
        JSONArray received = store("events", 2);
        // The order of the two stored events is not fixed; the exit is the one that carries
        // dwellTime.
        int exitAt = received.getJSONObject(0).has("dwellTime") ? 0 : 1;
        JSONObject exit = received.getJSONObject(exitAt);
        // The exit points back to the id of the enter it closes.
        assertEquals(received.getJSONObject(1 - exitAt).getString("id"), exit.getString("enter_event_id"));
        assertTrue(exit.getLong("dwellTime") >= 1);
        assertTrue(recorder.has("geofenceExit Lobby " + exit.getLong("dwellTime")));
        // No position has been sent yet, because positions are queued until the network interval
        // passes.
        assertEquals(0, store("positions", 0).length());
        idleFor(currentApplication().getNetworkInterval());
        JSONObject position = store("positions", 1).getJSONObject(0);
        assertEquals(floor.getID(), position.getString("floor_id"));
        assertEquals(NEAR, position.getJSONObject("location").getDouble("lat"), 1e-9);
    }

    @Test
    public void remoteModeLoadsDataAroundFirstFix() throws Exception {
        proximiio = Host.start(activity);
        recorder = new Recorder(false);
        proximiio.addListener(recorder);
        String email = UUID.randomUUID() + "@example.com";
        proximiio.register(email, "secret", "Ann", "Lee", "Acme", "FI", "tests");
        Host.waitFor(() -> recorder.has("registered"));
        token = new JSONObject(Host.rest("POST", "core_auth/login", "email=" + email + "&password=secret")).getString("token");
        JSONObject application = new JSONArray(api("GET", "applications", null)).getJSONObject(0);
        // Turns on remote mode for the account's first application, so data loads around fixes
        // instead of all at once.
        application.getJSONObject("settings").put("remoteMode", true);
        api("PUT", "applications/" + application.getString("id"), application.toString());
        // Near is 0.0005 degrees north of the fix used below, about 55 m away; Far is at (0, 0).
        api("POST", "places", "{\"name\":\"Near\",\"location\":{\"lat\":60.0005,\"lng\":25}}");
        api("POST", "places", "{\"name\":\"Far\",\"location\":{\"lat\":0,\"lng\":0}}");

        proximiio.setLogin(email, "secret");
        Host.waitFor(() -> recorder.has("activatedApplication"));
        idleFor(1000);
        // In remote mode nothing loads before the first fix.
        assertFalse(recorder.has("itemsLoaded"));
        fix(60, 25, 10);
        Host.waitFor(() -> recorder.has("itemsLoaded"));
        assertTrue(recorder.has("addedPlace Near"));
        assertFalse(recorder.has("addedPlace Far"));
        assertTrue(recorder.has("position 60.0,25.0"));
        // Whole numbers come back from Firebase as Longs.
        api("POST", "places", "{\"name\":\"Whole\",\"location\":{\"lat\":60,\"lng\":25}}");
        Host.waitFor(() -> recorder.has("addedPlace Whole"));
        // A search that fails with a server error ends its load, so a later fix loads again.
        Host.rest("PUT", "debug/fail/500/package", null);
        Host.waitFor(() -> {
            // Each retry feeds a fix at Far's location, so the next load, made after the failed
            // one ends, can pick Far up.
            fix(0, 0, 10);
            return recorder.has("addedPlace Far");
        });
    }

    @Test
    public void customInputMovesPositionSetsFloorAndTestsGeofences() throws Exception {
        logIn();
        ProximiioPlace place = place(LAT);
        floor(place, "Ground", 0, true);
        ProximiioDepartment upstairs = department(floor(place, "Upper", 1, false));
        ProximiioInput kiosk = customInput(upstairs);
        geofence("Upper lobby", upstairs);

        // An unknown input id and a null id both produce no position.
        assertFalse(positioned(() -> proximiio.customInputPosition("no such input", LAT, LON, 5)));
        assertFalse(positioned(() -> proximiio.customInputPosition(null, LAT, LON, 5)));
        assertFalse(recorder.has("changedFloor"));
        assertTrue(positioned(() -> proximiio.customInputPosition(kiosk.getID(), LAT, LON, 5)));
        // The floor comes from the input's department, Upper, although the upper floor has no
        // plan.
        assertEquals("changedFloor Upper", recorder.events.get(recorder.events.size() - 3));
        assertTrue(recorder.has("geofenceEnter Upper lobby"));
        // The enter event is typed custom, after the source of the fix.
        assertEquals("[enter custom]", events(1));

        // Native fixes wait for the application's activation time after a custom input fix, also
        // when the client connects again meanwhile.
        assertFalse(positioned(() -> fix(NEAR, LON, 10)));
        Host.reconnect();
        idleFor(currentApplication().getNativeActivationTime());
        // Once the activation time has passed, native fixes are taken again, even after the
        // reconnect.
        assertTrue(positioned(() -> fix(NEAR, LON, 10)));
    }

    @Test
    public void changedNativeAccuracyKeepsFixesComing() throws Exception {
        logIn();
        assertTrue(positioned(() -> fix(LAT, LON, 10)));
        JSONObject application = new JSONArray(api("GET", "applications", null)).getJSONObject(0);
        application.getJSONObject("settings").put("nativeAccuracy", 1);
        // The accuracy is changed over REST and the test waits for the application update to reach
        // the library before the next fix.
        added("updatedApplication", () -> api("PUT", "applications/" + application.getString("id"), application.toString()));
        assertTrue(positioned(() -> fix(NEAR, LON, 10)));
    }

    @Test
    public void indoorAtlasFixesAreSmoothed() throws Exception {
        logIn();
        ProximiioApplication indoorAtlas = added("addedApplication", () -> proximiio.addApplication("IA", false, false, true, "key", "secret",
                true, ProximiioApplication.NativeAccuracy.GPS_HIGH_POWER, null, null, null, null, null, null));
        proximiio.setApplication(indoorAtlas.getID());
        Host.waitFor(() -> recorder.has("activatedApplication IA"));
        ProximiioPlace place = place(LAT);
        added("addedFloor", () -> proximiio.addFloor("Atlas", "plan-1", null, place, 0));

        fix(LAT, LON, 10);
        // The first fix places the visitor on the floor added with a plan id, Atlas.
        assertTrue(recorder.has("changedFloor Atlas"));
        fix(LAT, LON, 10);
        double[] first = recorder.get("position");
        fix(LAT + 0.0001, LON, 10); // 11 m on
        double[] second = recorder.get("position");
        float[] step = new float[1];
        Location.distanceBetween(first[0], first[1], second[0], second[1], step);
        // The fix moves about 11 m, but the reported position moves only between 0.1 and about 2
        // m, so the second position is smoothed and not simply copied.
        assertTrue("moved " + step[0], step[0] > 0.1 && step[0] <= 2.01);
    }

    @Test
    public void destroyInsideGeofenceSendsDisconnectExitAndFlushesQueues() throws Exception {
        logIn();
        geofence("Lobby", department(floor(place(LAT), "Ground", 0, true)));
        fix(LAT, LON, 10);
        assertEquals("[enter native]", events(1));

        // Destroying the library while inside the geofence closes the visit with an exit typed
        // disconnect and sends the queued data.
        proximiio.destroy(true);
        Host.stop();
        assertEquals("[enter native, exit disconnect]", events(2));
        assertEquals(LAT, store("positions", 1).getJSONObject(0).getJSONObject("location").getDouble("lat"), 1e-9);
        // One position delete reaches the backend as well.
        assertEquals(1, store("positionDeletes", 1).length());
    }

    @Test
    public void stillDeviceDropsNativeFixes() throws Exception {
        logIn();
        try {
            activityRecognized(DetectedActivity.STILL);
            // While the device is reported still, native fixes give no position.
            assertFalse(positioned(() -> fix(LAT, LON, 10)));
        } finally {
            // The finally restores a walking state even if the assertion fails.
            activityRecognized(DetectedActivity.WALKING);
        }
        assertTrue(positioned(() -> fix(LAT, LON, 10)));
    }

    /** Play services delivers an activity recognition result to the stabilizer service. */
    private static void activityRecognized(int type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProximiioLocationStabilizer.class)
                .putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_TYPE, type);
        // Runs one start command with the result in the intent, then waits until the service stops
        // itself, which means it has handled the result.
        ProximiioLocationStabilizer stabilizer = Robolectric.buildService(ProximiioLocationStabilizer.class, intent).create().startCommand(0, 1).get();
        Host.waitFor(() -> shadowOf(stabilizer).isStoppedBySelf());
    }

    @Test
    public void floorIsNearestPlacesPlanFloorTowardLevelZero() throws Exception {
        logIn();
        ProximiioPlace office = place(LAT);
        // L0 has no plan. Of the plan floors, L1 and L-1 are both one level from zero, and L1 is
        // the one expected.
        floor(office, "L2", 2, true);
        floor(office, "L-1", -1, true);
        floor(office, "L1", 1, true);
        floor(office, "L0", 0, false);
        floor(place(LAT + 0.002), "Annex", 0, true); // 220 m north
        fix(NEAR, LON, 10);
        assertEquals("L1", recorder.<ProximiioFloor>get("changedFloor").getName());
        fix(LAT + 0.0018, LON, 10); // 200 m from the office, 22 m from the annex
        assertEquals("Annex", recorder.<ProximiioFloor>get("changedFloor").getName());
        fix(LAT + 0.01, LON, 10); // no place within 150 m
        assertNull(recorder.get("changedFloor"));
        // Three changes: L1, Annex, and null when no place is near.
        assertEquals(3, recorder.count("changedFloor"));
    }

    @Test
    public void geofencesAreEnteredAndExitedOnCurrentFloorOnly() throws Exception {
        logIn();
        ProximiioPlace place = place(LAT);
        ProximiioDepartment ground = department(floor(place, "Ground", 0, true));
        ProximiioDepartment upper = department(floor(place, "Upper", 1, false));
        geofence("Ground lobby", ground);
        geofence("Upper lobby", upper);
        // With no department, the geofence holds on every floor; that is why it is entered on the
        // ground floor and not exited on the way up.
        geofence("Anywhere", null);
        ProximiioInput lift = customInput(upper);

        fix(LAT, LON, 10);
        assertTrue(recorder.has("geofenceEnter Ground lobby"));
        assertTrue(recorder.has("geofenceEnter Anywhere"));
        assertFalse(recorder.has("geofenceEnter Upper lobby"));
        // The lift input puts the visitor upstairs at the same spot, which exits the ground lobby
        // and enters the upper one.
        proximiio.customInputPosition(lift.getID(), LAT, LON, 5);
        Host.idle();
        assertTrue(recorder.has("geofenceExit Ground lobby"));
        assertTrue(recorder.has("geofenceEnter Upper lobby"));
        assertFalse(recorder.has("geofenceExit Anywhere"));
    }

    @Test
    public void positionsSyncPastAccuracyThresholdAndQueuesFlushByNetworkInterval() throws Exception {
        logIn();
        ProximiioApplication batched = added("addedApplication", () -> proximiio.addApplication("Batched", false, false, false, null, null,
                true, ProximiioApplication.NativeAccuracy.GPS_HIGH_POWER, null, null, true, 300000, null, null));
        proximiio.setApplication(batched.getID());
        Host.waitFor(() -> recorder.has("activatedApplication Batched"));
        ProximiioDepartment department = department(floor(place(LAT), "Ground", 0, false));
        ProximiioInput kiosk = customInput(department);
        geofence("Lobby", department);
        idleFor(10000); // the edits' realtime window closes (it hands the application over again, flushing the queues)

        proximiio.customInputPosition(kiosk.getID(), LAT, LON, 10); // first fix: always synced
        proximiio.customInputPosition(kiosk.getID(), LAT + 0.000027, LON, 10); // 3 m on, under half of 10 m
        proximiio.customInputPosition(kiosk.getID(), LAT + 0.000054, LON, 10); // 6 m from the synced one
        idleFor(batched.getNativeActivationTime());
        // This native fix is 55 m out, outside the 20 m Lobby, so it adds the native exit that
        // appears below.
        assertTrue(positioned(() -> fix(NEAR, LON, 10))); // native, within a minute of the last sync
        // Events are queued too and are not sent before the interval.
        assertEquals(0, store("events", 0).length());
        idleFor(batched.getNetworkInterval());
        JSONArray positions = store("positions", 2);
        assertEquals(2, positions.length());
        // Two positions were synced: the first fix and the 6 m one. The 3 m fix stayed below half
        // the 10 m accuracy and was skipped.
        assertEquals(LAT + 0.000054, positions.getJSONObject(1).getJSONObject("location").getDouble("lat"), 1e-9);
        assertEquals("[enter custom, exit native]", events(2));

        // Destroyed, the service leaves nothing scheduled: no interval cycle or native start.
        proximiio.destroy(false);
        Host.stop();
        // After destroy, the main looper has no task left scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void badNativeAccuracyIsDroppedRightAfterNativeFix() throws Exception {
        logIn();
        assertTrue(positioned(() -> fix(LAT, LON, 80))); // no native fix before: taken
        // Right after an accepted native fix, an accuracy of 50 is dropped and 49 is taken, so the
        // cut-off lies between them.
        assertFalse(positioned(() -> fix(LAT, LON, 50)));
        assertTrue(positioned(() -> fix(LAT, LON, 49)));
    }
}
