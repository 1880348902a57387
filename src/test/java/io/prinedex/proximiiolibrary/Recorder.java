/*
 * A ProximiioListener for tests that turns each callback into a "name detail" string in events and
 * keeps the last object given to each callback in last. Tests poll has and count by prefix while
 * callbacks may arrive on other threads, so recording and reading share one lock. push answers
 * pushHandled, so a test decides whether the library treats a push as handled. The constructor
 * flag only controls printing.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A listener that records every callback as "name detail" (and prints it when asked), keeping the
 * last object each callback was given.
 */
class Recorder extends ProximiioListener {
    /**
     * Ordered and keeping duplicates, so count can tally repeated callbacks.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Overwritten per name, so it holds the newest object; registered and itemsLoaded store null.
     */
    final Map<String, Object> last = new HashMap<>();
    /**
     * False unless a test sets it; it is answered by push.
     */
    boolean pushHandled;
    private final boolean print;

    Recorder(boolean print) {
        this.print = print;
    }

    /**
     * The detail is joined to the name by string concatenation, so a null detail is written as
     * "null".
     */
    private synchronized void record(String name, Object object, Object detail) {
        events.add(name + " " + detail);
        last.put(name, object);
        if (print) {
            System.out.println(name + " " + detail);
        }
    }

    /**
     * Null-safe, because changedFloor can pass a null floor.
     */
    private static String name(ProximiioNetworkObject object) {
        return object == null ? "null" : object.getName();
    }

    /**
     * Matches by prefix: "position" matches "position 60.17,24.94 5.0". A caller adds a trailing
     * space to tell "output " apart from "outputJSON".
     */
    synchronized boolean has(String event) {
        for (String recorded : events) {
            if (recorded.startsWith(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same prefix rule as has, so count("push") counts every push whatever its title.
     */
    synchronized int count(String event) {
        int count = 0;
        for (String recorded : events) {
            if (recorded.startsWith(event)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unchecked cast: the caller picks the type, as in (JSONObject) get("outputJSON"), and a wrong
     * guess throws ClassCastException where the value is used.
     */
    @SuppressWarnings("unchecked")
    <T> T get(String name) {
        return (T) last.get(name);
    }

    @Override public void loggedIn(boolean newLogin) { record("loggedIn", newLogin, newLogin); }
    @Override public void loginFailed(LoginError loginError) { record("loginFailed", loginError, loginError); }
    @Override public void registered() { record("registered", null, ""); }
    @Override public void registrationFailed(RegistrationError result) { record("registrationFailed", result, result); }
    /**
     * The object is a three-element array (latitude, longitude, accuracy), and the detail reads,
     * for example, "60.17,24.94 5.0".
     */
    @Override public void position(double latitude, double longitude, double accuracy) {
        record("position", new double[]{latitude, longitude, accuracy}, latitude + "," + longitude + " " + accuracy);
    }
    @Override public void foundBeacon(ProximiioBeacon beacon, boolean fromCache) { record("foundBeacon", beacon, fromCache + " " + beacon); }
    @Override public void lostBeacon(ProximiioBeacon beacon, boolean fromCache) { record("lostBeacon", beacon, fromCache + " " + beacon); }
    @Override public void addedPlace(ProximiioPlace place) { record("addedPlace", place, name(place)); }
    @Override public void updatedPlace(ProximiioPlace place) { record("updatedPlace", place, name(place)); }
    @Override public void removedPlace(ProximiioPlace place) { record("removedPlace", place, name(place)); }
    @Override public void addedFloor(ProximiioFloor floor) { record("addedFloor", floor, name(floor)); }
    @Override public void updatedFloor(ProximiioFloor floor) { record("updatedFloor", floor, name(floor)); }
    @Override public void removedFloor(ProximiioFloor floor) { record("removedFloor", floor, name(floor)); }
    @Override public void addedDepartment(ProximiioDepartment department) { record("addedDepartment", department, name(department)); }
    @Override public void updatedDepartment(ProximiioDepartment department) { record("updatedDepartment", department, name(department)); }
    @Override public void removedDepartment(ProximiioDepartment department) { record("removedDepartment", department, name(department)); }
    @Override public void addedInput(ProximiioInput input) { record("addedInput", input, name(input)); }
    @Override public void updatedInput(ProximiioInput input) { record("updatedInput", input, name(input)); }
    @Override public void removedInput(ProximiioInput input) { record("removedInput", input, name(input)); }
    @Override public void addedGeofence(ProximiioGeofence geofence) { record("addedGeofence", geofence, name(geofence)); }
    @Override public void updatedGeofence(ProximiioGeofence geofence) { record("updatedGeofence", geofence, name(geofence)); }
    @Override public void removedGeofence(ProximiioGeofence geofence) { record("removedGeofence", geofence, name(geofence)); }
    @Override public void addedApplication(ProximiioApplication application) { record("addedApplication", application, application.getName()); }
    @Override public void updatedApplication(ProximiioApplication application) { record("updatedApplication", application, application.getName()); }
    @Override public void removedApplication(ProximiioApplication application) { record("removedApplication", application, application.getName()); }
    @Override public void geofenceEnter(ProximiioGeofence geofence) { record("geofenceEnter", geofence, name(geofence)); }
    @Override public void geofenceExit(ProximiioGeofence geofence, @Nullable Long enterTime) { record("geofenceExit", geofence, name(geofence) + " " + enterTime); }
    /**
     * The push is recorded before pushHandled is answered, so it counts whether or not it was
     * handled.
     */
    @Override public boolean push(String action) { record("push", action, action); return pushHandled; }
    /**
     * The two output overloads are recorded under different names, "outputJSON" and "output", so
     * tests can wait for either one.
     */
    @Override public void output(JSONObject data) { record("outputJSON", data, data); }
    @Override public void output(String action) { record("output", action, action); }
    @Override public void changedFloor(@Nullable ProximiioFloor floor) { record("changedFloor", floor, name(floor)); }
    @Override public void itemsLoaded() { record("itemsLoaded", null, ""); }
    @Override public void activatedApplication(ProximiioApplication application) { record("activatedApplication", application, application.getName()); }
}
