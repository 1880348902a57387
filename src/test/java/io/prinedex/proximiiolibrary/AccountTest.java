package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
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

    private Recorder startWithListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Proximiio proximiio = Host.start(activity);
        Recorder recorder = new Recorder(false);
        proximiio.addListener(recorder);
        Host.idle();
        return recorder;
    }

    @Test
    public void registerThenLogIn() throws Exception {
        Recorder recorder = startWithListener();
        Proximiio proximiio = ProximiioFactory.getProximiio(Robolectric.buildActivity(Activity.class).get());
        String email = UUID.randomUUID() + "@example.com";
        proximiio.register(email, "secret", "Ann", "Lee", "Acme", "FI", "tests");
        Host.waitFor(() -> recorder.has("registered"));
        proximiio.register(email, "secret", "Ann", "Lee", "Acme", "FI", "tests");
        Host.waitFor(() -> recorder.has("registrationFailed"));
        assertEquals(ProximiioListener.RegistrationError.EMAIL_ALREADY_REGISTERED, recorder.get("registrationFailed"));

        proximiio.register("not-an-address", "secret", "Ann", "Lee", "Acme", "FI", "tests");
        Host.waitFor(() -> recorder.count("registrationFailed") == 2);
        assertEquals(ProximiioListener.RegistrationError.INVALID_EMAIL, recorder.get("registrationFailed"));

        proximiio.setLogin(email, "secret");
        Host.waitFor(() -> recorder.has("itemsLoaded"));
        assertTrue(recorder.has("loggedIn true"));
        assertTrue(recorder.has("activatedApplication"));
    }
}
