/*
 * Checks the library's data editing. Places, floors, departments, inputs, geofences and
 * applications are created, edited and deleted, and each change is confirmed by a listener event
 * carrying the object's name. A listener added late must receive the whole loaded state replayed
 * in order. Calls with blank names or IDs, missing parents, or an input type that does not fit its
 * filter must return false.
 */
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

import java.util.Arrays;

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

        // A blank name is refused at once with false; valid calls return true, and their result
        // arrives later as an event.
        assertFalse(proximiio.addPlace(" ", 60.1, 24.9, null, null, null));
        assertTrue(proximiio.addPlace("Office", 60.1, 24.9, "Street 1", null, new String[]{"a"}));
        Host.waitFor(() -> recorder.has("addedPlace Office"));
        ProximiioPlace place = recorder.get("addedPlace");
        // Each object made here is the parent of the next, so the event's argument must be taken
        // before the following call.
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

        // A listener added after loading gets the current state replayed: login, both
        // applications, the activated Default, then place, floor, department, input and geofence,
        // and itemsLoaded last.
        Recorder late = new Recorder(false);
        proximiio.addListener(late);
        Host.idle();
        assertEquals(Arrays.asList("loggedIn true", "addedApplication Default", "addedApplication Kiosk",
                "activatedApplication Default", "addedPlace Office", "addedFloor Ground", "addedDepartment Sales",
                "addedInput Door", "addedGeofence Lobby", "itemsLoaded "), late.events);

        ProximiioInput input = recorder.get("addedInput");
        ProximiioGeofence geofence = recorder.get("addedGeofence");
        ProximiioApplication application = recorder.get("addedApplication");
        // Kiosk is activated before it is edited and deleted.
        proximiio.setApplication(application.getID());
        Host.waitFor(() -> recorder.has("activatedApplication Kiosk"));
        assertTrue(proximiio.editPlace("Head office", 60.1, 24.9, null, null, null, null, place.getID()));
        assertTrue(proximiio.editFloor("First", null, null, place, 1, floor.getID()));
        assertTrue(proximiio.editDepartment("Support", floor, null, true, department.getID()));
        assertTrue(proximiio.editInput("Gate", department, ProximiioInput.InputType.CUSTOM, 60.1001, 24.9001, null, input.getID()));
        assertTrue(proximiio.editGeofence("Hall", department, 60.1002, 24.9002, 20.5, null, null, geofence.getID()));
        assertTrue(proximiio.editApplication("Kiosk 2", false, true, false, null, null, true,
                ProximiioApplication.NativeAccuracy.CELLULAR_LOW_POWER, null, null, null, null, null, null, application.getID()));
        // A blank ID is refused in the same way as a blank name.
        assertFalse(proximiio.editPlace("Nameless", 60.1, 24.9, null, null, null, null, " "));
        // All six update events are awaited in one condition, each by its new name.
        Host.waitFor(() -> recorder.has("updatedPlace Head office") && recorder.has("updatedFloor First")
                && recorder.has("updatedDepartment Support") && recorder.has("updatedInput Gate")
                && recorder.has("updatedGeofence Hall") && recorder.has("updatedApplication Kiosk 2"));

        // Deletion runs child first, input and geofence before department, floor and place, and
        // the removal events carry the edited names.
        proximiio.deleteInput(input.getID());
        proximiio.deleteGeofence(geofence.getID());
        proximiio.deleteDepartment(department.getID());
        proximiio.deleteFloor(floor.getID());
        proximiio.deletePlace(place.getID());
        proximiio.deleteApplication(application.getID());
        Host.waitFor(() -> recorder.has("removedInput Gate") && recorder.has("removedGeofence Hall")
                && recorder.has("removedDepartment Support") && recorder.has("removedFloor First")
                && recorder.has("removedPlace Head office") && recorder.has("removedApplication Kiosk 2"));
    }

    @Test
    public void invalidObjectsAreRefusedBeforeSending() {
        // Started without a login or a listener, so only the synchronous return values are
        // checked.
        Proximiio proximiio = Host.start(Robolectric.buildActivity(Activity.class).setup().get());
        // Local objects with their own IDs are enough for the checks on parents.
        ProximiioPlace place = new ProximiioPlace("Office", 60.1, 24.9, "p1", null, null, null, null);
        ProximiioFloor floor = new ProximiioFloor("Ground", null, null, "p1", "f1", null, 0, false);
        // A null place, floor or department makes each add return false.
        assertFalse(proximiio.addFloor("Ground", null, null, null, 0));
        assertFalse(proximiio.addDepartment("Sales", null, null, null));
        // An iBeacon input without a filter and a custom input with a filter are both refused.
        assertFalse(proximiio.addInput("Beacon", null, ProximiioInput.InputType.IBEACON, 60.1, 24.9, null));
        assertFalse(proximiio.addInput("Door", null, ProximiioInput.InputType.CUSTOM, 60.1, 24.9,
                new ProximiioBeaconFilter("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 2)));
        assertFalse(proximiio.addGeofence("Lobby", null, 60.1, 24.9, 0, null, null));
        // An edit with a null ID is refused even with a valid place.
        assertFalse(proximiio.editFloor("Ground", null, null, place, 0, null));
        // Given a parent object, adds return true without a login, so these checks come before any
        // request.
        assertTrue(proximiio.addFloor("Ground", null, null, place, 0));
        assertTrue(proximiio.addDepartment("Sales", floor, null, null));
    }
}
