/*
 * Stand-in for the Google Maps renderer's Projection, for running this library under Robolectric.
 * There is no screen: the map is taken to be a view 512 units square (at zoom z the world is
 * 256 * 2^z units wide), so the visible region spans 720 / 2^z degrees of longitude around the
 * camera target, and that span times cos(latitude) of latitude. Tilt and bearing are left out.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /**
     * Only latLngBounds is filled, unlike Google Maps, whose visible region also gives its four
     * corner points.
     */
    public VisibleRegion getVisibleRegion() {
        double lngSpan = 720 / Math.pow(2, camera.zoom);
        double latSpan = lngSpan * Math.cos(Math.toRadians(camera.target.latitude));
        double south = Math.max(-90, camera.target.latitude - latSpan / 2);
        double north = Math.min(90, camera.target.latitude + latSpan / 2);
        double west = -180;
        double east = 180;
        if (lngSpan < 360) {
            west = wrap(camera.target.longitude - lngSpan / 2);
            east = wrap(camera.target.longitude + lngSpan / 2);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private static double wrap(double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
