/*
 * Test support shared by every test class. It launches the node backend under stubs/backend once
 * per JVM and publishes its ports as the system properties the library reads. It builds
 * ProximiioService, wires its binder into bindService, and drives Robolectric's paused main
 * looper. The usual order is startServers, then start, listen or loggedIn, then waitFor on
 * recorder events; reconnect and stop act on the service that start created.
 */
package io.prinedex.proximiiolibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the Android host's part under Robolectric: creates ProximiioService and hands its binder
 * to bindService, as the system would. Also starts the stand-in servers of stubs/backend once per
 * JVM and points the library's base URLs at them.
 */
final class Host {
    /**
     * Holds the service from the latest start; reconnect and stop use it, so start must come
     * first.
     */
    static ProximiioService service;
    private static ServiceController<ProximiioService> controller;

    private Host() {
    }

    static synchronized void startServers() throws Exception {
        // The URL property doubles as the started flag, so later calls return here; a URL set
        // beforehand skips the launch as well.
        if (System.getProperty("proximiio.url") != null) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(new File("stubs/backend"))
                .redirectErrorStream(true);
        // Port 0 lets the server choose free ports, which it reports in its ready line.
        builder.environment().put("REST_PORT", "0");
        builder.environment().put("FIREBASE_PORT", "0");
        final Process process = builder.start();
        // Stops the node process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Pattern ready = Pattern.compile("stand-in ready rest=(\\d+) firebase=(\\d+)");
        String line;
        while ((line = reader.readLine()) != null) {
            Matcher matcher = ready.matcher(line);
            if (matcher.find()) {
                String rest = "http://localhost:" + matcher.group(1) + "/";
                System.setProperty("proximiio.url", rest + "core/");
                System.setProperty("proximiio.authUrl", rest + "core_auth/");
                System.setProperty("proximiio.firebaseUrl", "http://localhost:" + matcher.group(2) + "/");
                // Reading the rest of the output on a daemon thread keeps the process from
                // blocking on a full pipe.
                Thread drain = new Thread(() -> reader.lines().forEach(l -> { }));
                drain.setDaemon(true);
                drain.start();
                return;
            }
        }
        throw new IllegalStateException("stand-in servers did not start");
    }

    /**
     * Creates the service, makes bindService hand over its binder, and starts the library; the
     * connection comes when the main looper runs.
     */
    static Proximiio start(Activity activity) {
        // Drops any earlier library instance so that each test starts fresh.
        ProximiioFactory.destroy();
        Application application = RuntimeEnvironment.getApplication();
        // Only create runs, so the service exists but has not been started.
        controller = Robolectric.buildService(ProximiioService.class).create();
        service = controller.get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ProximiioService.class),
                service.onBind(new Intent(application, ProximiioService.class)));
        return ProximiioFactory.getProximiio(activity);
    }

    /** Connects the client to the service again, as the system does when a binding comes back. */
    static void reconnect() {
        Application application = RuntimeEnvironment.getApplication();
        // Every connection bound so far gets a fresh binder from the same service.
        for (ServiceConnection connection : shadowOf(application).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(application, ProximiioService.class),
                    service.onBind(new Intent(application, ProximiioService.class)));
        }
        idle();
    }

    /** Destroys the service once it has stopped itself, as the system does. */
    static void stop() {
        idle();
        // A service that has not stopped itself is left running.
        if (shadowOf(service).isStoppedBySelf()) {
            controller.destroy();
        }
        idle();
    }

    /** Starts the library on the activity, as an app's onCreate does, with a recorder as listener. */
    static Recorder listen(Activity activity) {
        Recorder recorder = new Recorder(false);
        Proximiio proximiio = start(activity);
        proximiio.setActivity(activity);
        proximiio.addListener(recorder);
        // Runs the service connection and anything the listener registration posted.
        idle();
        return recorder;
    }

    /** Starts the library with a recorder, registers a new account and logs in with it. */
    static Recorder loggedIn(Activity activity) throws Exception {
        Recorder recorder = listen(activity);
        Proximiio proximiio = ProximiioFactory.getProximiio(activity);
        // A random address keeps each run's account new, so registration never meets an existing
        // email.
        String email = UUID.randomUUID() + "@example.com";
        proximiio.register(email, "secret", "Ann", "Lee", "Acme", "FI", "tests");
        waitFor(() -> recorder.has("registered"));
        logIn(activity, recorder, email, "secret");
        return recorder;
    }

    /** Logs in and waits until the data is loaded and the library follows realtime events. */
    static void logIn(Activity activity, Recorder recorder, String email, String password) throws Exception {
        ProximiioFactory.getProximiio(activity).setLogin(email, password);
        waitFor(() -> recorder.has("itemsLoaded"));
        // The realtime events seen at start (the default application's creation) are recorded
        // once the library follows them: from then on it hears every change.
        waitFor(() -> ProximiioStorage.getDatabaseEventTimestamp(activity) != null);
    }

    /** Calls the REST stand-in (its debug endpoints, say) and returns the answer's body. */
    static String rest(String method, String path, String body) throws Exception {
        return rest(method, path, body, null);
    }

    /** The same with an account's token, as the organization's web editor calls the backend. */
    static String rest(String method, String path, String body, String token) throws Exception {
        String base = System.getProperty("proximiio.url").replace("/core/", "/");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws on an error status here, so only successful bodies are
        // returned, with their lines joined without separators.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder answer = new StringBuilder();
            reader.lines().forEach(answer::append);
            return answer.toString();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, failing after thirty seconds. The looper's
     * clock stands still, so after twelve seconds it is moved on by ten once: the library retries
     * a request that got no answer after ten. The failure lists the warnings and errors the
     * library logged.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long start = System.currentTimeMillis();
        boolean retried = false;
        while (!condition.call()) {
            long waited = System.currentTimeMillis() - start;
            // The retried flag limits the ten-second jump to once per wait.
            if (!retried && waited > 12000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                retried = true;
            }
            if (waited > 30000) {
                StringBuilder logged = new StringBuilder("timed out");
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    // Keeps warnings and errors, plus anything logged at a higher level.
                    if (item.type >= Log.WARN) {
                        logged.append('\n').append(item.tag).append(": ").append(item.msg);
                    }
                }
                throw new AssertionError(logged.toString());
            }
            // Each round runs due looper work, then sleeps 20 ms of real time so that background
            // threads can answer.
            idle();
            Thread.sleep(20);
        }
        // Runs any work posted by whatever made the condition true.
        idle();
    }
}
