/*
 * Drives Proximiio under Robolectric through stop and restart cycles to check what survives them.
 * It covers the saved login, data cached in the local database, server-side changes and realtime
 * events made while no instance ran, and a database left at an old schema version. Every test logs
 * in through Host and changes data, either through the library or directly on the servers with
 * Host.rest. It then calls destroy and Host.stop before starting again. A Recorder attached before
 * trySavedLogin or setAuth collects event strings in arrival order, so the tests assert both which
 * events came and in what sequence.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;


@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Runs once before any test, so all three tests talk to the same set of servers.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    /**
     * Ends the current instance without erasing its saved login, stops Host and returns the
     * Recorder that Host.listen gives. Callers get it this way before calling trySavedLogin so no
     * event of the next start is missed. Passing false matters: the first test shows that
     * destroy(true) makes ProximiioStorage.getToken return null and trySavedLogin fail.
     */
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
        // The second wait makes sure the server has recorded this visitor before the instance is
        // torn down, so the restart does not race the write.
        Host.waitFor(() -> first.has("addedPlace Office"));
        Host.waitFor(() -> Host.rest("GET", "debug/store", null).contains(visitor));

        Recorder second = restart(activity);
        assertTrue(ProximiioFactory.getProximiio(activity).trySavedLogin());
        Host.waitFor(() -> second.has("loggedIn true"));
        // The restarted instance first reports loggedIn false. The place kept in the local
        // database is then announced before the server login completes with loggedIn true, and
        // itemsLoaded must follow as well.
        assertEquals("loggedIn false", second.events.get(0));
        assertTrue(second.events.indexOf("addedPlace Office") < second.events.indexOf("loggedIn true"));
        assertTrue(second.has("itemsLoaded"));

        // The token is read before destroy(true), which erases it, so the same account can be
        // resumed below through setAuth.
        String token = ProximiioStorage.getToken(activity);
        ProximiioFactory.getProximiio(activity).destroy(true);
        Host.stop();
        assertNull(ProximiioStorage.getToken(activity));
        Proximiio again = Host.start(activity);
        // With the token gone there is nothing saved to log in with, so trySavedLogin returns
        // false.
        assertFalse(again.trySavedLogin());
        // The recorder is added before setAuth so it sees the login from its very first event.
        Recorder third = new Recorder(false);
        again.addListener(third);
        again.setAuth(token);
        Host.waitFor(() -> third.has("itemsLoaded"));
        // Without a saved login there is no loggedIn false step: the first event is loggedIn true,
        // and the place still arrives afterwards.
        assertEquals("loggedIn true", third.events.get(0));
        assertTrue(third.has("addedPlace Office"));
    }

    /** Realtime events of the time away apply at the next start, beside events that carry no data. */
    @Test
    public void eventsOfTheTimeAwayApplyAtNextStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.loggedIn(activity);
        String token = ProximiioStorage.getToken(activity);
        // The organization id, read with the stored token from core/current_user, names the path
        // of the realtime store that the notice below is written to.
        String organization = new JSONObject(Host.rest("GET", "core/current_user", null, token)).getJSONObject("organization").getString("id");
        // Shut down with the login kept, so both writes below happen while no instance is running.
        ProximiioFactory.getProximiio(activity).destroy(false);
        Host.stop();

        // A place created directly on the server while the app is away; the next start must
        // announce it.
        Host.rest("POST", "core/places", "{\"name\":\"Annex\",\"location\":{\"lat\":60.2,\"lng\":24.9}}", token);
        // createdAt is the current time in UTC with milliseconds and a literal Z suffix. Locale.US
        // keeps the digits plain whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A realtime event holding only its name, id and creation time, stored under the
        // organization's global path.
        Host.rest("PUT", "debug/firebase/organizations/" + organization + "/global/notice",
                new JSONObject().put("event", "notice").put("id", "notice").put("createdAt", format.format(new Date())).toString());
        // The recorder is attached before trySavedLogin so the Annex event from the time away is
        // not missed.
        Recorder second = Host.listen(activity);
        assertTrue(ProximiioFactory.getProximiio(activity).trySavedLogin());
        Host.waitFor(() -> second.has("addedPlace Annex"));
    }

    /** A database kept from version 6 is brought up to date, and its applications and floors update in place. */
    @Test
    public void upgradedDatabaseUpdatesObjectsInPlace() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder first = Host.loggedIn(activity);
        ProximiioFactory.getProximiio(activity).addPlace("Office", 60.1, 24.9, null, null, null);
        Host.waitFor(() -> first.has("addedPlace Office"));
        // The floor is tied to the value the recorder kept for addedPlace, which is why the place
        // event is awaited first.
        ProximiioFactory.getProximiio(activity).addFloor("Ground", null, null, first.get("addedPlace"), 0);
        Host.waitFor(() -> first.has("addedFloor Ground"));
        // The instance is shut down before its database file is opened directly below.
        ProximiioFactory.getProximiio(activity).destroy(false);
        Host.stop();
        // Opens the library's ProximiioDatabase file read-write, drops one column each from
        // Applications and Geofences and sets the user version to 6. The next start therefore
        // finds a version 6 database.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(activity.getDatabasePath("ProximiioDatabase").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL("ALTER TABLE Applications DROP COLUMN nativeActivationTime");
        database.execSQL("ALTER TABLE Geofences DROP COLUMN offlineOutput");
        database.setVersion(6);
        database.close();

        Recorder second = Host.listen(activity);
        assertTrue(ProximiioFactory.getProximiio(activity).trySavedLogin());
        Host.waitFor(() -> second.has("loggedIn true"));
        String token = ProximiioStorage.getToken(activity);
        // Renames the first application and the first floor on the server, using each object's own
        // id in the PUT path. The running instance must then report them as updated.
        for (String kind : new String[]{"applications", "floors"}) {
            JSONObject object = new JSONArray(Host.rest("GET", "core/" + kind, null, token)).getJSONObject(0).put("name", "Renamed");
            Host.rest("PUT", "core/" + kind + "/" + object.getString("id"), object.toString(), token);
        }
        Host.waitFor(() -> second.has("updatedApplication Renamed") && second.has("updatedFloor Renamed"));

        // After one more restart, exactly one addedApplication and one addedFloor event show that
        // the updates replaced the stored rows instead of adding copies.
        Recorder third = restart(activity);
        assertTrue(ProximiioFactory.getProximiio(activity).trySavedLogin());
        Host.waitFor(() -> third.has("loggedIn true"));
        assertEquals(1, third.count("addedApplication"));
        assertEquals(1, third.count("addedFloor"));
    }
}
