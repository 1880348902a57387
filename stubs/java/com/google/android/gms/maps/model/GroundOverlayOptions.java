/*
 * Stand-in for the Google Maps renderer's GroundOverlayOptions, for running this library under
 * Robolectric: what GoogleMap.addGroundOverlay makes a GroundOverlay from: an image laid on the
 * ground centred on a position, its size in metres. Given a width alone, the height keeps a
 * bitmap's proportions (a resource image, never loaded here, is taken as square). z-index is
 * accepted and not kept.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLng position;
    float width;
    float height = Float.NaN;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions position(LatLng position, float width) {
        return position(position, width, Float.NaN);
    }

    /**
     * Takes a negative width or height, which Google Maps rejects with IllegalArgumentException.
     */
    public GroundOverlayOptions position(LatLng position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        return this;
    }
}
