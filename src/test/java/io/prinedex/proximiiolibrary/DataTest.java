package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Test
    public void createEditDeleteComeBackThroughEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = Host.loggedIn(activity);
        Proximiio proximiio = ProximiioFactory.getProximiio(activity);

        assertFalse(proximiio.addPlace(" ", 60.1, 24.9, null, null, null));
        assertTrue(proximiio.addPlace("Office", 60.1, 24.9, "Street 1", null, new String[]{"a"}));
        Host.waitFor(() -> recorder.has("addedPlace Office"));
        ProximiioPlace place = recorder.get("addedPlace");
        assertTrue(proximiio.addFloor("Ground", null, null, place, 0));
        Host.waitFor(() -> recorder.has("addedFloor Ground"));
        ProximiioFloor floor = recorder.get("addedFloor");
        assertTrue(proximiio.addDepartment("Sales", floor, new String[0], null));
        Host.waitFor(() -> recorder.has("addedDepartment Sales"));
        ProximiioDepartment department = recorder.get("addedDepartment");
        assertTrue(proximiio.addInput("Door", department, ProximiioInput.InputType.CUSTOM, 60.1001, 24.9001, null));
        Host.waitFor(() -> recorder.has("addedInput Door"));
        assertTrue(proximiio.addGeofence("Lobby", department, 60.1002, 24.9002, 15.5, null, null));
        Host.waitFor(() -> recorder.has("addedGeofence Lobby"));
        assertTrue(proximiio.addApplication("Kiosk", false, true, false, null, null, true,
                ProximiioApplication.NativeAccuracy.CELLULAR_LOW_POWER, null, null, null, null, null, null));
        Host.waitFor(() -> recorder.has("addedApplication Kiosk"));

        assertTrue(proximiio.editPlace("Head office", 60.1, 24.9, null, null, null, null, place.getID()));
        Host.waitFor(() -> recorder.has("updatedPlace Head office"));
        ProximiioGeofence geofence = recorder.get("addedGeofence");
        proximiio.deleteGeofence(geofence.getID());
        Host.waitFor(() -> recorder.has("removedGeofence Lobby"));
    }
}
