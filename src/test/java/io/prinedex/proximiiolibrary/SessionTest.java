package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    private static Recorder restart(Activity activity) {
        ProximiioFactory.getProximiio(activity).destroy(false);
        Host.stop();
        return Host.listen(activity);
    }

    @Test
    public void savedLoginStartsFromDatabaseThenTokenAfterErase() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder first = Host.loggedIn(activity);
        Proximiio proximiio = ProximiioFactory.getProximiio(activity);
        String visitor = proximiio.getVisitorID();
        proximiio.addPlace("Office", 60.1, 24.9, null, null, null);
        Host.waitFor(() -> first.has("addedPlace Office"));
        Host.waitFor(() -> Host.rest("GET", "debug/store", null).contains(visitor));

        Recorder second = restart(activity);
        assertTrue(ProximiioFactory.getProximiio(activity).trySavedLogin());
        Host.waitFor(() -> second.has("loggedIn true"));
        assertEquals("loggedIn false", second.events.get(0));
        assertTrue(second.events.indexOf("addedPlace Office") < second.events.indexOf("loggedIn true"));
        assertTrue(second.has("itemsLoaded"));

        String token = ProximiioStorage.getToken(activity);
        ProximiioFactory.getProximiio(activity).destroy(true);
        Host.stop();
        assertNull(ProximiioStorage.getToken(activity));
        Proximiio again = Host.start(activity);
        assertFalse(again.trySavedLogin());
        Recorder third = new Recorder(false);
        again.addListener(third);
        again.setAuth(token);
        Host.waitFor(() -> third.has("itemsLoaded"));
        assertEquals("loggedIn true", third.events.get(0));
        assertTrue(third.has("addedPlace Office"));
    }
}
