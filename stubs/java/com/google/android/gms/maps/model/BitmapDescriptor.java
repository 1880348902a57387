/*
 * Stand-in for the Google Maps renderer's BitmapDescriptor, for running this library under
 * Robolectric: names an image for a marker or overlay (a tinted default pin, a bitmap or a
 * drawable resource), which toString() tells. Nothing is drawn, so the image is never loaded.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final float hue;
    final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(float hue, Bitmap bitmap, int resourceId) {
        this.hue = hue;
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        if (bitmap != null) {
            return "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight();
        }
        if (resourceId != 0) {
            return "resource 0x" + Integer.toHexString(resourceId);
        }
        return "default marker hue " + hue;
    }
}
