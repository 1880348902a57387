/*
 * Defines a listener base class in which every callback has an empty body, so a subclass overrides
 * only the events it needs and silently ignores the rest. The events cover login and registration
 * outcomes, position fixes, beacons found or lost, added, updated and removed notices for places,
 * floors, departments, inputs, geofences and applications, geofence enter and exit, outputs, floor
 * changes and loaded items.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import org.json.JSONObject;

public abstract class ProximiioListener {
    /**
     * Values handed to loginFailed.
     */
    public enum LoginError {
        LOGIN_FAILED,
        NETWORK_ERROR,
        UNKNOWN_ERROR
    }

    /**
     * Values handed to registrationFailed; NETWORK_ERROR and UNKNOWN_ERROR are distinct constants
     * from the LoginError ones of the same name.
     */
    public enum RegistrationError {
        INVALID_EMAIL,
        EMAIL_ALREADY_REGISTERED,
        NETWORK_ERROR,
        UNKNOWN_ERROR
    }

    public void loggedIn(boolean newLogin) {

    }

    public void loginFailed(LoginError loginError) {

    }

    public void registered() {

    }

    public void registrationFailed(RegistrationError registrationError) {

    }

    public void position(double latitude, double longitude, double accuracy) {

    }

    public void foundBeacon(ProximiioBeacon beacon, boolean fromCache) {

    }

    public void lostBeacon(ProximiioBeacon beacon, boolean fromCache) {

    }

    public void addedPlace(ProximiioPlace place) {

    }

    public void updatedPlace(ProximiioPlace place) {

    }

    public void removedPlace(ProximiioPlace place) {

    }

    public void addedFloor(ProximiioFloor floor) {

    }

    public void updatedFloor(ProximiioFloor floor) {

    }

    public void removedFloor(ProximiioFloor floor) {

    }

    public void addedDepartment(ProximiioDepartment department) {

    }

    public void updatedDepartment(ProximiioDepartment department) {

    }

    public void removedDepartment(ProximiioDepartment department) {

    }

    public void addedInput(ProximiioInput input) {

    }

    public void updatedInput(ProximiioInput input) {

    }

    public void removedInput(ProximiioInput input) {

    }

    public void addedGeofence(ProximiioGeofence geofence) {

    }

    public void updatedGeofence(ProximiioGeofence geofence) {

    }

    public void removedGeofence(ProximiioGeofence geofence) {

    }

    public void addedApplication(ProximiioApplication application) {

    }

    public void updatedApplication(ProximiioApplication application) {

    }

    public void removedApplication(ProximiioApplication application) {

    }

    public void geofenceEnter(ProximiioGeofence geofence) {

    }

    /**
     * dwellTime, in whole seconds, may be null, so exit handling must not assume a matching enter
     * time was recorded.
     */
    public void geofenceExit(ProximiioGeofence geofence, @Nullable Long dwellTime) {

    }

    /**
     * The only callback with a result; the default returns false, so a subclass that does not
     * override it always answers false.
     */
    public boolean push(String action) {
        return false;
    }

    /**
     * Two separate overloads, one taking a JSON object and one taking a plain action string;
     * overriding one does not cover the other.
     */
    public void output(JSONObject data) {

    }

    public void output(String action) {

    }

    /**
     * The floor is nullable, so an override must handle a null argument.
     */
    public void changedFloor(@Nullable ProximiioFloor floor) {

    }

    public void itemsLoaded() {

    }

    public void activatedApplication(ProximiioApplication application) {

    }

}
