/*
 * Stand-in for Google Play services' fused LocationListener, for running this library under
 * Robolectric: receives the fixes FusedLocationProviderApi takes from the host's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
