/*
 * Stand-in for Google Play services' LocationSettingsStatusCodes, for running this library under
 * Robolectric: the status codes SettingsApi answers with.
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
