/*
 * Checks how ProximiioGoogleMapHelper draws onto a GoogleMap whose getters give back what was
 * drawn: camera, location layer, heat circles, floor plans, markers, clusters and route lines.
 * Each test seeds a fresh backend account over REST, logs the library in and puts the visitor on
 * the ground floor with a custom-input fix. It then builds a helper whose listener appends every
 * floor change to shown. The tests drive the helper by calling its map, camera and sensor
 * callbacks directly, then read the map's contents back as strings through at, name, resource and
 * visible. seed must run before fix, because fix needs the recorder and the input ids that seed
 * sets up.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

/** Job 17: ProximiioGoogleMapHelper on the stand-in GoogleMap, which keeps what is drawn. */
@RunWith(RobolectricTestRunner.class)
public class MapHelperTest {
    /**
     * JUnit makes a new instance for each test method, so the activity, map and all the lists and
     * arrays below start empty in every test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final GoogleMap map = new GoogleMap();
    /**
     * One entry per changedFloor call, with null when the helper reports no floor; last() reads
     * the newest entry.
     */
    private final List<String> shown = new ArrayList<>(); // floors told to the helper's listener
    private Proximiio proximiio;
    private Recorder recorder;
    private String token;
    /**
     * Indexed by level plus one, although seed creates them in the reverse order. department[i] in
     * seed also belongs to floor[i].
     */
    private final String[] floor = new String[3]; // basement (-1, no plan), ground (0), upper (1)
    private final String[] input = new String[2]; // custom inputs on ground and upper
    private String geofence;
    /**
     * Filled by the library's addedDepartment callbacks as the account loads, keyed D0 to D2, so
     * that the edit calls can be passed the library's own department objects.
     */
    private final Map<String, ProximiioDepartment> departments = new HashMap<>();

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    /**
     * org.json reads the single-quoted, partly unquoted text leniently, and toString sends it on
     * as strict JSON. The call returns the id the backend gave the new object.
     */
    private String post(String kind, String json) throws Exception {
        return new JSONObject(Host.rest("POST", "core/" + kind, new JSONObject(json).toString(), token)).getString("id");
    }

    /**
     * The node shape the place's pathfinding list expects. Neighbours are listed on both ends of
     * each edge in seed.
     */
    private static JSONObject node(String id, double lat, double lon, String floorID, String... neighbours) throws Exception {
        return new JSONObject().put("id", id).put("lat", lat).put("lon", lon).put("floorID", floorID)
                .put("neighbourIDs", new JSONArray(neighbours));
    }

    /**
     * Creates on the backend (the library's API cannot send floor anchors) a new account whose
     * place at (60, 24) has floors made in the order upper (1), ground (0), basement (-1, no plan),
     * one department each, custom inputs on ground and upper, a 5 m geofence on ground and the
     * route graph a-b-c on ground, lift c-d, d-e on upper, lift e-f back to the ground wing f-g,
     * and `near` more inputs beside In0;
     * then the library logs in with it.
     */
    private void seed(int near) throws Exception {
        // A random address gives each seed its own account, so one test's places, inputs and
        // geofences never appear in another test.
        String email = UUID.randomUUID() + "@example.com";
        Host.rest("POST", "core_auth/registration", "email=" + email + "&password=pw");
        token = new JSONObject(Host.rest("POST", "core_auth/login", "email=" + email + "&password=pw")).getString("token");
        String place = post("places", "{name:'Hall',location:{lat:60,lng:24}}");
        // Appended inside each floor's JSON. The image URL comes from the proximiio.url property
        // with /core/ swapped for /images/floor.png. The four anchors lie 0.0005 degrees of
        // latitude and 0.001 of longitude either side of (60, 24), so the plan is centred on the
        // place.
        String plan = ",floorplan_image_url:'" + System.getProperty("proximiio.url").replace("/core/", "/images/floor.png")
                + "',anchors:[{lat:59.9995,lng:23.999},{lat:59.9995,lng:24.001},{lat:60.0005,lng:23.999},{lat:60.0005,lng:24.001}]";
        // Creating the floors in an order that differs from their levels lets the stepping tests
        // show that the helper walks floors by level.
        floor[2] = post("floors", "{name:'Upper',level:1,place_id:'" + place + "'" + plan + "}");
        floor[1] = post("floors", "{name:'Ground',level:0,place_id:'" + place + "'" + plan + "}");
        // No plan suffix, so the basement has neither an image nor anchors;
        // floorPlanOfTheShownFloorOnly relies on this.
        floor[0] = post("floors", "{name:'Basement',level:-1,place_id:'" + place + "'}");
        String[] department = new String[3];
        for (int i = 0; i < 3; i++) {
            department[i] = post("departments", "{name:'D" + i + "',floor_id:'" + floor[i] + "',place_id:'" + place + "'}");
        }
        // In0 lies 0.0001 degrees north of the place centre on the ground floor, and In1 is close
        // by on the upper floor.
        input[0] = post("inputs", "{name:'In0',type:'custom',department_id:'" + department[1] + "',data:{marker:{lat:60.0001,lng:24}}}");
        input[1] = post("inputs", "{name:'In1',type:'custom',department_id:'" + department[2] + "',data:{marker:{lat:60.0001,lng:24.0001}}}");
        for (int i = 0; i < near; i++) {
            // The longitude is built by concatenating text: i = 0 gives 24.00001 and i = 3 gives
            // 24.00004. The values only keep rising while i + 1 is a single digit, so near is
            // meant to stay below 10.
            post("inputs", "{name:'C" + i + "',type:'custom',department_id:'" + department[1] + "',data:{marker:{lat:60.0001,lng:24.0000" + (i + 1) + "}}}");
        }
        // A 5 m circle 0.0002 degrees north of the centre; its marker is titled Fence.
        geofence = post("geofences", "{name:'Fence',department_id:'" + department[1] + "',area:{lat:60.0002,lng:24},radius:5}");
        // On the ground floor, a (60, 23.9995) runs east to b (60, 24.0005), then north to c. The
        // lift c-d keeps c's coordinates but changes floor. The upper corridor d-e runs west to
        // 23.9995. The lift e-f returns to the ground floor, and the f-g wing runs east to
        // 23.9999.
        JSONArray nodes = new JSONArray().put(node("a", 60, 23.9995, floor[1], "b")).put(node("b", 60, 24.0005, floor[1], "a", "c"))
                .put(node("c", 60.0003, 24.0005, floor[1], "b", "d")).put(node("d", 60.0003, 24.0005, floor[2], "c", "e"))
                .put(node("e", 60.0003, 23.9995, floor[2], "d", "f")).put(node("f", 60.0003, 23.9995, floor[1], "e", "g"))
                .put(node("g", 60.0003, 23.9999, floor[1], "f"));
        // The update sends the name and location again alongside the pathfinding nodes.
        Host.rest("PUT", "core/places/" + place, new JSONObject("{name:'Hall',location:{lat:60,lng:24}}")
                .put("pathfinding", nodes).toString(), token);

        recorder = Host.listen(activity);
        proximiio = ProximiioFactory.getProximiio(activity);
        // Registered before logging in, so the departments loaded at login are caught.
        proximiio.addListener(new ProximiioListener() {
            @Override
            public void addedDepartment(ProximiioDepartment added) {
                departments.put(added.getName(), added);
            }
        });
        Host.logIn(activity, recorder, email, "pw");
    }

    /** Seeds, places the visitor on the ground floor at (60, 24) and builds a helper. */
    private ProximiioGoogleMapHelper helper(ProximiioGoogleMapHelper.Builder builder) throws Exception {
        // Tests that need extra inputs or ids before building the helper call seed themselves; the
        // rest are seeded here.
        if (proximiio == null) {
            seed(0);
        }
        // Gives the helper a position on the ground floor at the place centre before it is built.
        // Building then reports Ground to the listener, which is why shown always starts with
        // Ground.
        fix(0, 60, 24);
        ProximiioGoogleMapHelper helper = builder.listener(new ProximiioGoogleMapHelper.Listener() {
            @Override
            public void changedFloor(ProximiioFloor floor) {
                shown.add(floor == null ? null : floor.getName());
            }
        }).build();
        // Runs the posted main-looper work, so the helper's first camera move and drawing are done
        // before the test asserts.
        Host.idle();
        return helper;
    }

    private ProximiioGoogleMapHelper.Builder builder() {
        return new ProximiioGoogleMapHelper.Builder(activity, map);
    }

    /** A custom-input fix: input 0 puts the visitor on the ground floor, input 1 upstairs. */
    private void fix(int inputIndex, double lat, double lon) throws Exception {
        // Counting first means only a new position callback ends the wait, not one left over from
        // an earlier fix.
        int count = recorder.count("position");
        // The accuracy of 3 is what reappears as the 3.0 radius of the heat circles.
        proximiio.customInputPosition(input[inputIndex], lat, lon, 3);
        Host.waitFor(() -> recorder.count("position") > count);
    }

    private void expectMarkers(String... titles) throws Exception {
        TreeSet<String> expected = new TreeSet<>(List.of(titles));
        // The fixed rounds give the background cluster renderer time to post its markers back to
        // the main looper before polling starts.
        for (int i = 0; i < 10; i++) { // clusters render on a background thread
            Host.idle();
            Thread.sleep(30);
        }
        try {
            Host.waitFor(() -> markers().equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, markers());
        }
    }

    private List<String> arrows() {
        List<String> seen = new ArrayList<>();
        for (GroundOverlay overlay : map.getGroundOverlays()) {
            // Only images made from drawable resources count, which are the floor-change arrows of
            // a route. The floor plan shows as a bitmap and is left out.
            if (overlay.isVisible() && overlay.getImage().toString().startsWith("resource")) {
                seen.add(overlay.getImage() + " " + at(overlay.getPosition()));
            }
        }
        return seen;
    }

    private String last() {
        return shown.get(shown.size() - 1);
    }

    /**
     * Five decimals tell apart the 0.00001-degree steps the tests use and hide floating-point
     * noise.
     */
    private static String at(LatLng point) {
        return String.format("%.5f,%.5f", point.latitude, point.longitude);
    }

    /**
     * The same text the map's images give for drawable resources, so it can be compared with
     * arrows() entries and with marker names.
     */
    private static String resource(int id) {
        return "resource 0x" + Integer.toHexString(id);
    }

    /** Markers by title, the untitled (floor indicator, clusters) by icon. */
    private static String name(Marker marker) {
        return marker.getTitle() != null ? marker.getTitle() : marker.getIcon().toString();
    }

    private TreeSet<String> markers() {
        // A sorted set makes the comparison ignore drawing order, and it merges markers that share
        // a name.
        TreeSet<String> names = new TreeSet<>();
        map.getMarkers().forEach(marker -> names.add(name(marker)));
        return names;
    }

    private Marker marker(String name) {
        // Takes the first match and throws AssertionError when there is none, so a bare call works
        // as an assertion that the marker is on the map.
        return map.getMarkers().stream().filter(marker -> name.equals(name(marker))).findFirst()
                .orElseThrow(() -> new AssertionError(name + " not on the map"));
    }

    /**
     * With true, lists the points of every visible polyline in the map's order. With false, lists
     * each visible circle as centre and radius. Hidden shapes are skipped either way.
     */
    private List<String> visible(boolean polylines) {
        List<String> seen = new ArrayList<>();
        if (polylines) {
            for (Polyline polyline : map.getPolylines()) {
                if (polyline.isVisible()) {
                    for (LatLng point : polyline.getPoints()) {
                        seen.add(at(point));
                    }
                }
            }
        } else {
            for (Circle circle : map.getCircles()) {
                if (circle.isVisible()) {
                    seen.add(at(circle.getCenter()) + " " + circle.getRadius());
                }
            }
        }
        return seen;
    }

    @Test
    public void positionsMoveCameraFeedLocationLayerAndLeaveHeatCircles() throws Exception {
        helper(builder());
        // The first fix centres the camera at zoom 19.5.
        assertEquals("60.00000,24.00000", at(map.getCameraPosition().target));
        assertEquals(19.5f, map.getCameraPosition().zoom, 0);
        fix(0, 60.00001, 24);
        fix(0, 60.00002, 24);
        assertEquals("60.00002,24.00000", at(map.getCameraPosition().target));
        assertEquals(60.00002, map.getMyLocation().getLatitude(), 1e-9);
        // After positions at 60, 60.00001 and 60.00002, the newest goes to the location layer and
        // only the two earlier ones remain as heat circles.
        assertEquals(List.of("60.00000,24.00000 3.0", "60.00001,24.00000 3.0"), visible(false));
    }

    @Test
    public void heatMapKeepsTheNewestCirclesOfTheShownFloor() throws Exception {
        ProximiioGoogleMapHelper helper = helper(builder().heatMapEntries(2));
        for (int i = 1; i <= 3; i++) {
            // With the seeding fix, there are four positions from 60 to 60.00003. The newest is
            // not a circle and the limit of 2 drops 60, which leaves 60.00001 and 60.00002.
            fix(0, 60 + i * 0.00001, 24);
        }
        assertEquals(List.of("60.00001,24.00000 3.0", "60.00002,24.00000 3.0"), visible(false));
        // Lowering the limit trims the oldest circle at once, without waiting for a new fix.
        helper.setMaxHeatMapEntries(1);
        assertEquals(List.of("60.00002,24.00000 3.0"), visible(false));
        helper.floorUp();
        assertEquals(1, map.getCircles().size());
        // Moving to another floor hides the circle but keeps it: the map still holds one, and none
        // is visible.
        assertEquals(List.of(), visible(false));
    }

    @Test
    public void floorPlanOfTheShownFloorOnly() throws Exception {
        ProximiioGoogleMapHelper helper = helper(builder());
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s, advancing the main looper 100 ms at a time so Picasso's batched
        // image result is delivered.
        while (map.getGroundOverlays().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Picasso batches its results for 200 ms
            Thread.sleep(20);
        }
        assertEquals(1, map.getGroundOverlays().size());
        GroundOverlay plan = map.getGroundOverlays().get(0);
        assertEquals("bitmap 4x4", plan.getImage().toString());
        assertEquals("60.00000,24.00000", at(plan.getPosition()));
        assertEquals(111.6, plan.getWidth(), 0.5); // 0.002 degrees of longitude at latitude 60
        // The anchors span 59.9995 to 60.0005, which is 0.001 degrees of latitude.
        assertEquals(111.4, plan.getHeight(), 0.5);
        helper.floorDown();
        assertEquals("Basement", last());
        // The basement has no plan, and the ground plan is removed from the map rather than
        // hidden.
        assertEquals(List.of(), map.getGroundOverlays());
    }

    @Test
    public void markersOfTheShownFloorFollowTheirObjects() throws Exception {
        ProximiioGoogleMapHelper helper = helper(builder());
        // Only ground-floor objects show: In1 is upstairs.
        expectMarkers("Fence", "In0");
        // Clicking a geofence's marker draws its circle, here with the 5 m radius.
        helper.onMarkerClick(marker("Fence"));
        assertEquals(List.of("60.00020,24.00000 5.0"), visible(false));
        proximiio.editGeofence("Fence", departments.get("D1"), 60.0002, 24, 8, null, null, geofence);
        Host.waitFor(() -> recorder.has("updatedGeofence"));
        // The edited radius redraws the circle that is already shown.
        assertEquals(List.of("60.00020,24.00000 8.0"), visible(false));
        // A second click on the same marker hides the circle again.
        helper.onMarkerClick(marker("Fence"));
        assertEquals(List.of(), visible(false));
        // "none" matches no floor id, so markers are not filtered by floor and the upstairs In1
        // appears too.
        helper.setFloorID("none"); // no floor shown: every marker
        expectMarkers("Fence", "In0", "In1");
        proximiio.deleteInput(input[0]);
        proximiio.deleteGeofence(geofence);
        Host.waitFor(() -> recorder.has("removedInput") && recorder.has("removedGeofence"));
        expectMarkers("In1");
        helper.setExcludeMarkers(null); // redraws the markers
        expectMarkers("In1");
    }

    @Test
    public void markersPassIncludeExcludeAndTheShownFloor() throws Exception {
        seed(0);
        // The geofence id in the exclude list keeps Fence off the map.
        ProximiioGoogleMapHelper helper = helper(builder().excludeMarkers(new String[]{geofence}));
        expectMarkers("In0");
        // Moving In0 to the upper floor's department takes it off the ground-floor view.
        proximiio.editInput("In0", departments.get("D2"), ProximiioInput.InputType.CUSTOM, 60.0001, 24, null, input[0]);
        Host.waitFor(() -> recorder.has("updatedInput"));
        expectMarkers();
        helper.floorUp();
        // Upstairs, the markers of that floor show along with a down arrow, because the visitor is
        // on the floor below.
        expectMarkers("In0", "In1", resource(R.drawable.arrow_down_black));
        helper.setIncludeMarkers(new String[]{input[1]});
        // The include list narrows the markers to In1, but the floor indicator stays.
        expectMarkers("In1", resource(R.drawable.arrow_down_black));
    }

    @Test
    public void floorsStepByLevelWithTheRealFloorIndicated() throws Exception {
        ProximiioGoogleMapHelper helper = helper(builder());
        helper.floorUp();
        helper.floorUp();
        // The second floorUp, past the top floor, adds nothing to shown.
        assertEquals(List.of("Ground", "Upper"), shown);
        Marker indicator = marker(resource(R.drawable.arrow_down_black));
        // The indicator sits at the visitor's position, not at any object.
        assertEquals("60.00000,24.00000", at(indicator.getPosition()));
        helper.floorDown();
        helper.floorDown();
        assertEquals(List.of("Ground", "Upper", "Ground", "Basement"), shown);
        // From the basement the visitor's floor is above, so the arrow points up.
        marker(resource(R.drawable.arrow_up_black));
        helper.floorUp();
        // Back on the visitor's own floor, the indicator is gone and the ground markers return.
        expectMarkers("Fence", "In0");
    }

    @Test
    public void fixedFloorStepsThroughEachFloorOnce() throws Exception {
        seed(0);
        ProximiioGoogleMapHelper helper = helper(builder().floorID(floor[1]));
        helper.floorDown();
        helper.floorDown();
        helper.floorUp();
        // The first Ground is reported at build time. The second floorDown finds no floor below
        // the basement and reports nothing.
        assertEquals(List.of("Ground", "Basement", "Ground"), shown);
    }

    @Test
    public void clickRoutesAcrossFloorsUntilClickedAgainOrArrived() throws Exception {
        ProximiioGoogleMapHelper helper = helper(builder());
        helper.floorUp();
        // The visitor is on the ground floor and the click is upstairs near e, so the route needs
        // one line for each floor section, and only the upper one is visible.
        helper.onMapClick(new LatLng(60.0003, 23.9996));
        assertEquals(2, map.getPolylines().size());
        // The upper line starts at d, where the lift arrives, and runs to the click's projection
        // on d-e. The click lies on that edge, so it appears twice.
        assertEquals(List.of("60.00030,24.00050", "60.00030,23.99960", "60.00030,23.99960"), visible(true));
        // The arrow marks the lift at d, where the route continues downstairs.
        assertEquals(List.of(resource(R.drawable.arrow_down_black) + " 60.00030,24.00050"), arrows());
        helper.floorDown();
        // On the ground floor the line runs from the visitor at (60, 24), which already lies on
        // a-b so its projection repeats it, through b to c.
        assertEquals(List.of("60.00000,24.00000", "60.00000,24.00000", "60.00000,24.00050", "60.00030,24.00050"), visible(true));
        assertEquals(List.of(resource(R.drawable.arrow_up_black) + " 60.00030,24.00050"), arrows());
        // Clicking the same destination again clears the lines and the arrows.
        helper.onMapClick(new LatLng(60.0003, 23.9996));
        assertEquals(List.of(), map.getPolylines());
        assertEquals(List.of(), arrows());
        helper.floorUp();
        helper.onMapClick(new LatLng(60.0003, 23.9996));
        // A fix at the destination counts as arriving and removes the route.
        fix(1, 60.0003, 23.9996);
        assertEquals(List.of(), map.getPolylines());
        // start and end on the same edge: the route stays until the visitor gets there
        helper.onMapClick(new LatLng(60.0003, 24.0004));
        fix(1, 60.0003, 23.9996);
        // The visitor and the target are both on edge d-e, so the route is just those two points.
        assertEquals(List.of("60.00030,23.99960", "60.00030,24.00040"), visible(true));
        fix(1, 60.0003, 24.0004);
        assertEquals(List.of(), map.getPolylines());
    }

    @Test
    public void routeThatReentersAFloorLeavesWithTheSecondClick() throws Exception {
        ProximiioGoogleMapHelper helper = helper(builder());
        // Starting from the ground floor, the path rises at c-d and comes back down at e-f into
        // the f-g wing, giving three lines, two of them on the shown floor.
        helper.onMapClick(new LatLng(60.0003, 23.9996)); // ground -> upper -> ground
        assertEquals(3, map.getPolylines().size());
        // The first ground section runs from the visitor through b to c. The second starts at f,
        // reaches the click's projection on f-g and ends at the click.
        assertEquals(List.of("60.00000,24.00000", "60.00000,24.00000", "60.00000,24.00050", "60.00030,24.00050", "60.00030,23.99950",
                "60.00030,23.99960", "60.00030,23.99960"), visible(true));
        // The second click clears every section, including the line for the floor that is entered
        // twice.
        helper.onMapClick(new LatLng(60.0003, 23.9996));
        assertEquals(List.of(), map.getPolylines());
    }

    @Test
    public void nearbyMarkersClusterAsTheClusterStateSays() throws Exception {
        seed(4);
        ProximiioGoogleMapHelper helper = helper(builder()); // USE_APPLICATION: the application is not in remote mode
        expectMarkers("C0", "C1", "C2", "C3", "Fence", "In0");
        // The five ground inputs, In0 and C0 to C3, sit within 0.00004 degrees of each other, so
        // forced clustering merges them into one marker.
        helper.setClusterMarkers(ProximiioGoogleMapHelper.ClusterState.ALWAYS_CLUSTER);
        // the five inputs' count icon, beside Fence
        Host.waitFor(() -> markers().size() == 2 && markers().first().equals("Fence") && markers().last().startsWith("bitmap"));
        helper.setClusterMarkers(ProximiioGoogleMapHelper.ClusterState.NEVER_CLUSTER);
        expectMarkers("C0", "C1", "C2", "C3", "Fence", "In0");
    }

    @Test
    public void gestureStopsFollowingAndTheLocationButtonResumesIt() throws Exception {
        ProximiioGoogleMapHelper helper = helper(builder());
        // A user gesture stops the camera following the visitor.
        helper.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        fix(0, 60.00001, 24);
        assertEquals("60.00000,24.00000", at(map.getCameraPosition().target));
        // Returning false lets the map run its default my-location action, and the helper resumes
        // following: the next fix moves the camera again.
        assertFalse(helper.onMyLocationButtonClick());
        fix(0, 60.00002, 24);
        assertEquals("60.00002,24.00000", at(map.getCameraPosition().target));
    }

    @Test
    public void headingTurnsTheCamera() throws Exception {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The rotation-vector sensor is added so the helper has a heading source.
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation);
        ProximiioGoogleMapHelper helper = helper(builder().autoRotateAndFollow(true));
        assertTrue(helper.isAutoRotateAndFollow());
        // Azimuth 90 degrees (east) is a turn of -90 degrees about the vertical axis.
        float half = (float) Math.sin(Math.PI / 4);
        // The values are the quaternion x, y, z, w for that turn. Only the sensor and the values
        // matter here; the timestamp is arbitrary.
        helper.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{0, 0, -half, half})
                .setTimestamp(1).build());
        fix(0, 60.00001, 24);
        // The expected bearing is the magnetic azimuth of 90 plus the declination at the fix's
        // place and time, from GeomagneticField.
        float declination = new GeomagneticField(60.00001f, 24f, 0f, System.currentTimeMillis()).getDeclination();
        assertEquals(90 + declination, map.getCameraPosition().bearing, 0.5);
    }
}
