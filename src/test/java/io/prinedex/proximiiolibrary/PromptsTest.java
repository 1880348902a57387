/*
 * Robolectric tests checking that the library only delivers positions once both of its prompts are
 * satisfied: the fine-location permission request and the location-settings resolution. Each test
 * builds an activity, logs in through Host and gets the library instance for that activity. It
 * then reads the prompt the library raised from the activity's shadow and answers it through
 * onRequestPermissionsResult or onActivityResult. The helper positioned injects a GPS fix and
 * compares the Recorder's "position" count before and after, so one recorder can be probed several
 * times in a test.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    /**
     * The only permission these tests expect to be asked for, answered or granted on the shadow
     * application.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    @BeforeClass
    public static void servers() throws Exception {
        // Static and annotated @BeforeClass, so it runs once before every test in the class.
        Host.startServers();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Feeds one GPS fix and tells whether it came back as a position. */
    private static boolean positioned(Recorder recorder) {
        // Counting first lets repeated probes on one recorder see only new positions: a count of 2
        // before and 3 after answers true, while 2 and 2 answers false.
        int before = recorder.count("position");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60.17);
        location.setLongitude(24.94);
        location.setAccuracy(10);
        // The shadow hands this fix to the listeners registered on the GPS provider.
        shadowOf(locationManager()).simulateLocation(location);
        Host.idle();
        return recorder.count("position") > before;
    }

    @Test
    public void permissionPromptGatesPositioning() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = Host.loggedIn(activity);
        Proximiio proximiio = ProximiioFactory.getProximiio(activity);
        // The request the library made once the activity was attached; its first permission must
        // be FINE.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(FINE, asked.requestedPermissions[0]);
        // Before the request is answered, a fix must not come back as a position.
        assertFalse(positioned(recorder));

        // A denial must keep positioning gated, just as an unanswered request does.
        proximiio.onRequestPermissionsResult(asked.requestCode, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle();
        assertFalse(positioned(recorder));
        // After a denial, checkPermissions must ask again; assertNotSame shows the last recorded
        // request is a new object, not the first one still standing.
        proximiio.checkPermissions();
        Host.idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(asked, again);

        // The shadow must report the permission as held as well as the result saying GRANTED, so
        // the grant comes before the result is passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        proximiio.onRequestPermissionsResult(again.requestCode, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertTrue(positioned(recorder));
    }

    @Test
    public void locationSettingsPrompt() throws Exception {
        // With the permission already held and both GPS and network providers off, the library
        // should go past the permission step and raise the settings prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = Host.loggedIn(activity);
        Proximiio proximiio = ProximiioFactory.getProximiio(activity);
        // The settings resolution the library launched through an intent sender.
        ShadowActivity.IntentSenderRequest asked = shadowOf(activity).getLastIntentSenderRequest();
        assertFalse(positioned(recorder));

        // A cancelled settings dialog, followed by checkPermissions, must raise a fresh
        // intent-sender request.
        proximiio.onActivityResult(asked.requestCode, Activity.RESULT_CANCELED, null);
        proximiio.checkPermissions();
        Host.idle();
        assertNotSame(asked, shadowOf(activity).getLastIntentSenderRequest());

        // Turning GPS on is enough to let positions through, with no activity result passed in.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Host.idle();
        assertTrue(positioned(recorder));
    }

    /** A provider switched on and off again before permission is granted still leaves the prompt to come. */
    @Test
    public void locationSettingsPromptAfterProviderSwitchedBeforePermission() throws Exception {
        // No permission is granted yet, and both providers are off before the activity exists.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.loggedIn(activity);
        // GPS goes on and off again while the permission request is still open; the library must
        // not treat that brief switch as settled.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Host.idle();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.idle();

        // The grant is made on the shadow before the result is passed in, as in the test above;
        // afterwards some intent-sender request must exist.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        ProximiioFactory.getProximiio(activity).onRequestPermissionsResult(asked.requestCode, new String[]{FINE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
