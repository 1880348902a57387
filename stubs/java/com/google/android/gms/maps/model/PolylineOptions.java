/*
 * Stand-in for the Google Maps renderer's PolylineOptions, for running this library under
 * Robolectric: what GoogleMap.addPolyline makes a Polyline from. Clickability and z-index are
 * accepted and not kept: nothing is drawn or tapped here.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** In screen pixels. */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        return this;
    }
}
