/*
 * Stand-in for Google Play services' LocationSettingsStates, for running this library under
 * Robolectric: the host's states that SettingsApi read.
 */
package com.google.android.gms.location;

public class LocationSettingsStates {
    private final boolean locationUsable;
    private final boolean bleUsable;

    LocationSettingsStates(boolean locationUsable, boolean bleUsable) {
        this.locationUsable = locationUsable;
        this.bleUsable = bleUsable;
    }

    /** True when the host's GPS or network location provider is on. */
    public boolean isLocationUsable() {
        return locationUsable;
    }

    /** True when the host has Bluetooth LE and its adapter is on. */
    public boolean isBleUsable() {
        return bleUsable;
    }
}
