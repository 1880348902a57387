/*
 * Stand-in for the Google Maps renderer's VisibleRegion, for running this library under
 * Robolectric: the part of the map Projection takes to be on screen.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
