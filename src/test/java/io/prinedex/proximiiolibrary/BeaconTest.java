/*
 * Exercises beacon discovery and beacon-based positioning by feeding hand-built BLE advertisements
 * straight into the scan callbacks that the library registers. Each test first calls start, which
 * enables Bluetooth LE, logs in a new account, creates and activates an application, and builds a
 * place, floor and department. Tests then add inputs whose filters decide which advertisements
 * match. Objects made on the backend come back through listener events, so the helpers wait for
 * the named event and take its argument from the shared recorder. Looper time is moved with
 * idleFor to reach the library's timed steps, such as position updates and lost-beacon checks.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /**
     * The filters and the advertisements share these identifiers; tests change single parts of
     * them to build beacons that do not match.
     */
    private static final String UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";
    private static final String NAMESPACE = "EDD1EBEAC04E5DEFA017";
    private static final String INSTANCE = "0BDB87539B67";

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    /**
     * Set by start and used by every helper, so start must run first in each test.
     */
    private Proximiio proximiio;
    private Recorder recorder;

    /** Host with BLE on, logged in, running a new app with both beacon types; returns a department on floor F1. */
    private ProximiioDepartment start(boolean nativePositioning, Boolean trilateration) throws Exception {
        // The feature, adapter state and permissions are set before the library is created by
        // Host.loggedIn below.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recorder = Host.loggedIn(activity);
        proximiio = ProximiioFactory.getProximiio(activity);
        // Only nativePositioning and trilateration vary between tests; a null trilateration leaves
        // the default, which the position test shows to be trilateration.
        proximiio.addApplication("Beacons", true, true, false, null, null, nativePositioning,
                ProximiioApplication.NativeAccuracy.GPS_HIGH_POWER, trilateration, false, true, 5000, false, 2000);
        Host.waitFor(() -> recorder.has("addedApplication Beacons"));
        // The new application counts only once activated; its ID comes from the addedApplication
        // event's argument.
        proximiio.setApplication(((ProximiioApplication) recorder.get("addedApplication")).getID());
        Host.waitFor(() -> recorder.has("activatedApplication Beacons"));
        proximiio.addPlace("Mall", 60.0, 24.0, null, null, null);
        Host.waitFor(() -> recorder.has("addedPlace"));
        // Every test starts on floor F1; a test needing a second floor calls department again.
        return department("F1");
    }

    /**
     * Adds a floor to start's place and a department named "In " plus the floor name, and returns
     * the department once its event arrives; it needs start's addedPlace event.
     */
    private ProximiioDepartment department(String floor) throws Exception {
        proximiio.addFloor(floor, null, null, (ProximiioPlace) recorder.get("addedPlace"), null);
        Host.waitFor(() -> recorder.has("addedFloor " + floor));
        proximiio.addDepartment("In " + floor, (ProximiioFloor) recorder.get("addedFloor"), null, false);
        Host.waitFor(() -> recorder.has("addedDepartment In " + floor));
        return recorder.get("addedDepartment");
    }

    private ProximiioInput input(String name, ProximiioDepartment department, double lon, ProximiioBeaconFilter filter) throws Exception {
        // A filter with a UUID makes an iBeacon input and any other filter an Eddystone one; all
        // inputs sit at latitude 60.0, so only longitude separates them.
        proximiio.addInput(name, department, filter.getUUID() != null ? ProximiioInput.InputType.IBEACON : ProximiioInput.InputType.EDDYSTONE,
                60.0, lon, filter);
        Host.waitFor(() -> recorder.has("addedInput " + name));
        return recorder.get("addedInput");
    }

    private static String iBeacon(String uuid, int major, int minor) {
        // The UUID loses its dashes and major and minor become four hex digits each, so major 1
        // and minor 2 give 00010002.
        return "0201061AFF4C000215" + uuid.replace("-", "") + String.format("%04X%04X", major, minor) + "C5";
    }

    /** Eddystone frame (service data of 0xFEAA) after the flags and the service UUID list. */
    private static String eddystone(String frame) {
        // The length byte is the frame's byte count plus 3: a UID frame of 40 hex digits is 20
        // bytes, which gives 23, written as 17.
        return String.format("0201060303AAFE%02X16AAFE", frame.length() / 2 + 3) + frame;
    }

    private static String uid(String namespace, String instance) {
        // A namespace of 20 hex digits and an instance of 12 make a 40-digit frame; other lengths
        // change the length byte that eddystone writes.
        return eddystone("00EC" + namespace + instance + "0000");
    }

    /** Delivers one advertisement to the callbacks that the library registered on the scanner. */
    private void advertise(int device, int rssi, String hex) {
        // Each pair of hex digits becomes one byte, so the string needs an even number of hex
        // digits.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The device number becomes the last byte of the MAC address, so the same number means the
        // same beacon across calls and its frames can merge.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:00:00:00:00:%02X", device)),
                ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : callbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Runs what the callbacks posted to the main looper, so events are recorded before the
        // next assertion.
        Host.idle();
    }

    private Set<ScanCallback> callbacks() {
        // An empty set means the library currently has no scan running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock ahead, running every delayed task that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Simulates a GPS fix with 10 m accuracy, stamped with the current wall and elapsed-realtime
     * clocks, then idles so the library handles it.
     */
    private static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.idle();
    }

    @Test
    public void iBeaconAndEddystoneFoundAndLost() throws Exception {
        ProximiioDepartment department = start(false, null);
        input("Door", department, 24.0, new ProximiioBeaconFilter(UUID, 1, 1));
        input("Desk", department, 24.001, new ProximiioBeaconFilter(NAMESPACE, INSTANCE));
        // Both inputs share one scanner registration.
        assertEquals(1, callbacks().size());
        advertise(1, -60, iBeacon(UUID, 1, 1));
        advertise(2, -60, uid(NAMESPACE, INSTANCE));
        // Minor 3 matches no filter, so it is reported with false.
        advertise(3, -60, iBeacon(UUID, 1, 3));
        assertTrue(recorder.has("foundBeacon true Door"));
        assertTrue(recorder.has("foundBeacon true Desk"));
        assertEquals(1, recorder.count("foundBeacon false"));
        // 25 s passes the 24 s after which a beacon counts as lost, so all three are lost, the
        // unmatched one with false.
        idleFor(25000);
        assertTrue(recorder.has("lostBeacon true Door"));
        assertTrue(recorder.has("lostBeacon true Desk"));
        assertEquals(1, recorder.count("lostBeacon false"));
    }

    /** Trilateration (the default): the pair's point lies on the line between, at dA / (dA + dB) from A. */
    @Test
    public void twoBeaconsGiveFloorAndPositionNearerTheStronger() throws Exception {
        ProximiioDepartment department = start(false, null);
        input("West", department, 24.0, new ProximiioBeaconFilter(UUID, 1, 1));
        input("East", department, 24.001, new ProximiioBeaconFilter(UUID, 1, 2));
        // West is heard at -60 and East at -75; the stronger signal gives West the smaller
        // distance, which getAccuracy returns.
        advertise(1, -60, iBeacon(UUID, 1, 1));
        ProximiioBeacon west = recorder.get("foundBeacon");
        advertise(2, -75, iBeacon(UUID, 1, 2));
        ProximiioBeacon east = recorder.get("foundBeacon");
        // Four seconds of looper time let the library work out floor and position from both
        // sightings.
        idleFor(4000);
        assertEquals("F1", ((ProximiioFloor) recorder.get("changedFloor")).getName());
        double[] position = recorder.get("position");
        // West's share of the summed distances places the point that fraction of the way from West
        // to East; a share below 0.5 means nearer West.
        double share = west.getAccuracy() / (west.getAccuracy() + east.getAccuracy());
        assertTrue(share < 0.5);
        assertEquals(60.0, position[0], 1e-6);
        // Longitude is 24.0 plus the share times the 0.001 gap, so a share of 0.4 gives 24.0004.
        assertEquals(24.0 + 0.001 * share, position[1], 0.00001);
    }

    @Test
    public void eddystoneTelemetryReachesBackend() throws Exception {
        ProximiioInput desk = input("Desk", start(false, null), 24.0, new ProximiioBeaconFilter(NAMESPACE, INSTANCE));
        advertise(1, -60, uid(NAMESPACE, INSTANCE));
        // TLM: battery 3000 mV, 24.0 °C, 100 frames, 1 s up
        advertise(1, -60, eddystone("20000BB81800000000640000000A"));
        // Five minutes of looper time give the library its chance to send the telemetry to the
        // backend.
        idleFor(300000);
        // Polls the backend's debug store until it holds something with the input's ID.
        Host.waitFor(() -> Host.rest("GET", "debug/store", null).contains(desk.getID()));
        JSONArray telemetries = new JSONObject(Host.rest("GET", "debug/store", null)).getJSONArray("telemetries");
        JSONObject data = null;
        // Keeps the data of the last telemetry entry whose input_id is Desk's.
        for (int i = 0; i < telemetries.length(); i++) {
            if (desk.getID().equals(telemetries.getJSONObject(i).getString("input_id"))) {
                data = telemetries.getJSONObject(i).getJSONObject("data");
            }
        }
        // Voltage and temperature come from the TLM frame; the namespace comes from the UID frame
        // heard first.
        assertEquals(3000, data.getInt("batteryvoltage"));
        assertEquals(24.0, data.getDouble("temperature"), 0.01);
        assertEquals(NAMESPACE, data.getString("namespace"));
    }

    @Test
    public void forcedBluetoothKeepsScanningFarFromBeaconInputs() throws Exception {
        // nativePositioning is true here, so the fix below, far from any beacon input, sets the
        // position by itself.
        input("Door", start(true, null), 24.0, new ProximiioBeaconFilter(UUID, 1, 1));
        idleFor(3000);
        // The fix at 61.0, 25.0 is a degree away from the input at 60.0, 24.0 on both axes, and it
        // is reported as the position unchanged.
        fix(61.0, 25.0);
        assertTrue(recorder.has("position 61.0,25.0"));
        // Far from every beacon input, no scan is registered.
        assertTrue(callbacks().isEmpty());
        // Forcing Bluetooth registers a scan even there, and a later fix does not remove it.
        proximiio.setForceBluetooth(true);
        Host.idle();
        assertEquals(1, callbacks().size());
        fix(61.0, 25.001);
        assertEquals(1, callbacks().size());
        advertise(1, -60, iBeacon(UUID, 1, 1));
        assertTrue(recorder.has("foundBeacon true Door"));
    }

    /** An iBeacon matches on UUID (any case), major and minor; an Eddystone on namespace and instance. */
    @Test
    public void filtersMatchEveryIdentifier() throws Exception {
        ProximiioDepartment department = start(false, null);
        // Lowercase filters still match the uppercase identifiers advertised.
        input("Door", department, 24.0, new ProximiioBeaconFilter(UUID.toLowerCase(), 1, 1));
        input("Desk", department, 24.0, new ProximiioBeaconFilter(NAMESPACE.toLowerCase(), INSTANCE.toLowerCase()));
        // Only devices 1 and 5 carry every identifier. Devices 2 to 4 differ in minor, major or
        // UUID, and 6 and 7 differ in instance or namespace, which makes five unmatched sightings.
        advertise(1, -60, iBeacon(UUID, 1, 1));
        advertise(2, -60, iBeacon(UUID, 1, 2));
        advertise(3, -60, iBeacon(UUID, 2, 1));
        advertise(4, -60, iBeacon("00000000-4FA2-4E98-8024-BC5B71E0893E", 1, 1));
        advertise(5, -60, uid(NAMESPACE, INSTANCE));
        advertise(6, -60, uid(NAMESPACE, "000000000001"));
        advertise(7, -60, uid("00000000000000000001", INSTANCE));
        assertEquals(1, recorder.count("foundBeacon true Door"));
        assertEquals(1, recorder.count("foundBeacon true Desk"));
        assertEquals(5, recorder.count("foundBeacon false"));
    }

    /**
     * Without trilateration the nearest beacon's input is the position; a challenger takes over only
     * when its distance times 1.4 is below the current one's, and then its floor is checked.
     */
    @Test
    public void nearestBeaconChangesOnlyForAClearlyNearerOne() throws Exception {
        // Trilateration is off; Up is on F1 and Down on a new floor F2, 0.001 apart in longitude.
        input("Up", start(false, false), 24.0, new ProximiioBeaconFilter(UUID, 1, 1));
        input("Down", department("F2"), 24.001, new ProximiioBeaconFilter(UUID, 1, 2));
        advertise(1, -60, iBeacon(UUID, 1, 1));
        advertise(2, -75, iBeacon(UUID, 1, 2));
        // Up at -60 is clearly nearer than Down at -75, so it is chosen first and sets floor F1.
        idleFor(4000);
        assertEquals("F1", ((ProximiioFloor) recorder.get("changedFloor")).getName());
        assertEquals(24.0, ((double[]) recorder.get("position"))[1], 0);
        advertise(1, -60, iBeacon(UUID, 1, 1));
        // At -58 against -60, Down is only slightly nearer and fails the 1.4 rule, so Up stays and
        // no second floor change is recorded.
        advertise(2, -58, iBeacon(UUID, 1, 2));
        idleFor(4000);
        assertEquals(24.0, ((double[]) recorder.get("position"))[1], 0);
        assertEquals(1, recorder.count("changedFloor"));
        advertise(1, -60, iBeacon(UUID, 1, 1));
        // At -50, Down is clearly nearer, so it takes over and its floor F2 is reported.
        advertise(2, -50, iBeacon(UUID, 1, 2));
        idleFor(4000);
        assertEquals(24.001, ((double[]) recorder.get("position"))[1], 0);
        assertEquals("F2", ((ProximiioFloor) recorder.get("changedFloor")).getName());
    }

    /** foundBeacon again at most every 4 s of sightings; lostBeacon 24 s after the last sighting. */
    @Test
    public void foundUpdatedAndLostTiming() throws Exception {
        input("Door", start(false, null), 24.0, new ProximiioBeaconFilter(UUID, 1, 1));
        advertise(1, -60, iBeacon(UUID, 1, 1));
        // The second sighting comes within the 4 s, so foundBeacon is raised only once.
        advertise(1, -61, iBeacon(UUID, 1, 1));
        assertEquals(1, recorder.count("foundBeacon true Door"));
        // This wait is real time, not looper time; after it the next sighting raises foundBeacon
        // again.
        Thread.sleep(4100);
        advertise(1, -62, iBeacon(UUID, 1, 1));
        assertEquals(2, recorder.count("foundBeacon true Door"));
        idleFor(20000);
        // This sighting restarts the 24 s count: 20 s later nothing is lost yet, and 5 s more make
        // 25 s, so the beacon is lost once.
        advertise(1, -60, iBeacon(UUID, 1, 1));
        idleFor(20000);
        assertFalse(recorder.has("lostBeacon"));
        idleFor(5000);
        assertEquals(1, recorder.count("lostBeacon true Door"));
    }

    /**
     * An input edited to custom lets its beacon go and stops matching; given a filter again, it
     * matches, a beacon already in range too.
     */
    @Test
    public void inputFilterEditsAreFollowed() throws Exception {
        ProximiioDepartment department = start(false, null);
        ProximiioInput door = input("Door", department, 24.0, new ProximiioBeaconFilter(UUID, 1, 1));
        advertise(1, -60, iBeacon(UUID, 1, 1));
        ProximiioBeacon beacon = recorder.get("foundBeacon");
        // The found beacon is tied to the very input object that the addedInput event gave.
        assertSame(door, beacon.getInput());
        // Turning the input custom with no filter detaches the beacon already found.
        assertTrue(proximiio.editInput("Door", department, ProximiioInput.InputType.CUSTOM, 60.0, 24.0, null, door.getID()));
        Host.waitFor(() -> recorder.has("updatedInput Door"));
        assertNull(beacon.getInput());
        // Minor 2 matches nothing now, so device 2 is found without an input and kept as inRange.
        advertise(2, -60, iBeacon(UUID, 1, 2));
        assertTrue(recorder.has("foundBeacon false"));
        ProximiioBeacon inRange = recorder.get("foundBeacon");
        assertTrue(proximiio.editInput("Door", department, ProximiioInput.InputType.IBEACON, 60.0, 24.0,
                new ProximiioBeaconFilter(UUID, 1, 7), door.getID()));
        Host.waitFor(() -> recorder.count("updatedInput Door") == 2);
        // Once the filter moves to minor 7, a beacon with that minor matches, and its input is
        // still the same Door object.
        advertise(3, -60, iBeacon(UUID, 1, 7));
        assertSame(door, ((ProximiioBeacon) recorder.get("foundBeacon")).getInput());
        // Switching the filter to minor 2 attaches Door to device 2, already in range, without a
        // new advertisement.
        assertTrue(proximiio.editInput("Door", department, ProximiioInput.InputType.IBEACON, 60.0, 24.0,
                new ProximiioBeaconFilter(UUID, 1, 2), door.getID()));
        Host.waitFor(() -> recorder.count("updatedInput Door") == 3);
        assertSame(door, inRange.getInput());
    }

    /**
     * Frames of one Eddystone merge: TLM alone raises nothing, UID finds it, and an EID frame's
     * power gets the same 0 m to 1 m correction as UID's.
     */
    @Test
    public void eddystoneFramesMerge() throws Exception {
        input("Desk", start(false, null), 24.0, new ProximiioBeaconFilter(NAMESPACE, INSTANCE));
        // A TLM frame alone from device 1 raises no event.
        advertise(1, -60, eddystone("20000BB81800000000640000000A"));
        assertFalse(recorder.has("foundBeacon"));
        // The UID frame from the same device finds the beacon, which already carries the voltage
        // from the TLM frame.
        advertise(1, -60, uid(NAMESPACE, INSTANCE));
        ProximiioBeacon beacon = recorder.get("foundBeacon");
        assertEquals(3000, (int) beacon.getBatteryVoltage());
        assertEquals(-20, (int) beacon.getTxPower());
        double distance = beacon.getAccuracy();
        // An EID frame from the same device adds its identifier to the same beacon object and
        // leaves transmit power and distance as the UID frame set them.
        advertise(1, -60, eddystone("30EC0102030405060708"));
        assertEquals("0102030405060708", beacon.getEID());
        assertEquals(-20, (int) beacon.getTxPower());
        assertEquals(distance, beacon.getAccuracy(), 1e-9);
    }
}
