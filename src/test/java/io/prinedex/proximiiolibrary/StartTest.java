/*
 * Checks that a login against a backend nobody listens on reaches the listener as NETWORK_ERROR.
 * Before any test runs, the class setup points the proximiio.url and proximiio.authUrl system
 * properties at a free local port. The test then builds an instance, logs in with setLogin and
 * waits for loginFailed.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void unreachableBackend() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing the socket right away
        // leaves nothing listening there, so connections to it fail.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The core and auth base URLs both point at the same dead port, so whichever one the login
        // uses fails.
        System.setProperty("proximiio.url", "http://localhost:" + port + "/core/");
        System.setProperty("proximiio.authUrl", "http://localhost:" + port + "/core_auth/");
    }

    @Test
    public void listenerHearsLoginFailureFromUnreachableBackend() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Proximiio proximiio = Host.start(activity);
        final List<ProximiioListener.LoginError> errors = new ArrayList<>();
        proximiio.addListener(new ProximiioListener() {
            @Override
            public void loginFailed(LoginError loginError) {
                errors.add(loginError);
            }
        });
        proximiio.setLogin("visitor@example.com", "secret");
        // waitFor returns as soon as any error has arrived, and only the first one is checked.
        Host.waitFor(() -> !errors.isEmpty());
        assertEquals(ProximiioListener.LoginError.NETWORK_ERROR, errors.get(0));
    }
}
