/*
 * Drives the account flow end to end against the local backend: a registration, its two refusal
 * cases, a failed login and then a good one. Each step is awaited through the listener events that
 * the recorder collects.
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

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Test
    public void registerThenLogInAfterAWrongPassword() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = Host.listen(activity);
        Proximiio proximiio = ProximiioFactory.getProximiio(activity);
        String email = UUID.randomUUID() + "@example.com";
        proximiio.register(email, "secret", "Ann", "Lee", "Acme", "FI", "tests");
        Host.waitFor(() -> recorder.has("registered"));
        // Registering the same email again makes the backend refuse it.
        proximiio.register(email, "secret", "Ann", "Lee", "Acme", "FI", "tests");
        Host.waitFor(() -> recorder.has("registrationFailed"));
        assertEquals(ProximiioListener.RegistrationError.EMAIL_ALREADY_REGISTERED, recorder.get("registrationFailed"));

        proximiio.register("not-an-address", "secret", "Ann", "Lee", "Acme", "FI", "tests");
        // The earlier failure stays recorded, so the wait needs a count of two; get then returns
        // the newest argument, which is INVALID_EMAIL.
        Host.waitFor(() -> recorder.count("registrationFailed") == 2);
        assertEquals(ProximiioListener.RegistrationError.INVALID_EMAIL, recorder.get("registrationFailed"));

        proximiio.setLogin(email, "wrong");
        Host.waitFor(() -> recorder.has("loginFailed"));
        assertEquals(ProximiioListener.LoginError.LOGIN_FAILED, recorder.get("loginFailed"));
        // A failed login records only loginFailed, never a loggedIn event.
        assertFalse(recorder.has("loggedIn"));

        // Waiting for itemsLoaded is enough, since by then loggedIn with true and an application
        // activation must also be recorded.
        proximiio.setLogin(email, "secret");
        Host.waitFor(() -> recorder.has("itemsLoaded"));
        assertTrue(recorder.has("loggedIn true"));
        assertTrue(recorder.has("activatedApplication"));
    }
}
