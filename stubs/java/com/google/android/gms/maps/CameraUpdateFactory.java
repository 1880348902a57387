/*
 * Stand-in for the Google Maps renderer's CameraUpdateFactory, for running this library under
 * Robolectric: builds the camera changes GoogleMap applies. What an update does not name keeps its
 * current value.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Usable before any map exists, unlike Google Maps, whose factory throws until the maps library
 * has been initialised.
 */
public class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition applyTo(CameraPosition camera) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition applyTo(CameraPosition camera) {
                return new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition applyTo(CameraPosition camera) {
                return new CameraPosition(target, zoom, camera.tilt, camera.bearing);
            }
        };
    }
}
