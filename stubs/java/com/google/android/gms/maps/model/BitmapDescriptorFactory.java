/*
 * Stand-in for the Google Maps renderer's BitmapDescriptorFactory, for running this library under
 * Robolectric: makes BitmapDescriptors, with no map initialisation needed first. Hues are in
 * degrees, 0 to 360.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0;
    public static final float HUE_BLUE = 240;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, null, 0);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(Float.NaN, bitmap, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(Float.NaN, null, resourceId);
    }
}
