/*
 * Stand-in for the Google Maps renderer's MarkerOptions, for running this library under
 * Robolectric: what GoogleMap.addMarker makes a Marker from. Anchor and z-index only place pixels,
 * which this stand-in does not draw: they are accepted and not kept.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        return this;
    }
}
