/*
 * Stand-in for the Google Maps renderer's CameraUpdate, for running this library under
 * Robolectric: a change GoogleMap applies to its camera position (at once: nothing is animated).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition applyTo(CameraPosition camera);
}
