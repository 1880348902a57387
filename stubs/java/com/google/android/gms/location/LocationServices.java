/*
 * Stand-in for Google Play services' LocationServices, for running this library under
 * Robolectric: the fused location and settings stand-ins, which work on the host's LocationManager
 * and Bluetooth.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
