/*
 * Stand-in for the Google Maps renderer's LocationSource, for running this library under
 * Robolectric: a supplier of the fixes the map's my-location layer shows. GoogleMap activates it
 * while that layer is on.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
