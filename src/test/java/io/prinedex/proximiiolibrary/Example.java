/*
 * Uses the library the way an app would. It starts the library on an activity, registers and logs
 * in an account read from system properties, creates a place and floor, renames the place, deletes
 * the floor and shuts down, printing each listener callback. Each step waits for the event it
 * triggers before the next one runs.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: an app's use of the library, run under Robolectric against the stand-in
 * servers, printing every listener callback. Run with `mvn test -Dtest=Example`; the account comes
 * from -Dexample.email and -Dexample.password (registered first when -Dexample.register=true, the
 * default).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Host.startServers();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Proximiio proximiio = Host.start(activity);

        proximiio.setActivity(activity);
        Recorder listener = new Recorder(true);
        proximiio.addListener(listener);
        String email = System.getProperty("example.email", "demo@example.com");
        String password = System.getProperty("example.password", "demo-password");
        // Registering an existing account fails, so either outcome is awaited and the login below
        // goes ahead either way.
        if (Boolean.parseBoolean(System.getProperty("example.register", "true"))) {
            proximiio.register(email, password, "Demo", "User", "Demo Company", "FI", "example");
            Host.waitFor(() -> listener.has("registered") || listener.has("registrationFailed"));
        }
        proximiio.setLogin(email, password);
        Host.waitFor(() -> listener.has("itemsLoaded") || listener.has("loginFailed"));
        // A refused login ends the run without failing the test.
        if (listener.has("loginFailed")) {
            return;
        }
        // Waits until the library follows realtime events, so the changes below are heard.
        Host.waitFor(() -> ProximiioStorage.getDatabaseEventTimestamp(activity) != null);

        // The application activated at login is set again explicitly, as an app would.
        ProximiioApplication application = listener.get("activatedApplication");
        proximiio.setApplication(application.getID());
        proximiio.addPlace("Example office", 60.1699, 24.9384, "Main street 1", null, new String[]{"example"});
        Host.waitFor(() -> listener.has("addedPlace Example office"));
        ProximiioPlace place = listener.get("addedPlace");
        proximiio.addFloor("Ground floor", null, null, place, 0);
        Host.waitFor(() -> listener.has("addedFloor Ground floor"));
        proximiio.editPlace("Example head office", 60.1699, 24.9384, "Main street 1", null, null, null, place.getID());
        Host.waitFor(() -> listener.has("updatedPlace Example head office"));
        ProximiioFloor floor = listener.get("addedFloor");
        proximiio.deleteFloor(floor.getID());
        Host.waitFor(() -> listener.has("removedFloor Ground floor"));
        // Host.stop then destroys the service if it has stopped itself.
        proximiio.destroy(false);
        Host.stop();
    }
}
