/*
 * Stand-in for the Google Maps renderer's GroundOverlay, for running this library under
 * Robolectric: an image on the ground kept by GoogleMap until remove().
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<GroundOverlay> shownOn;
    private final BitmapDescriptor image;
    private final LatLng position;
    private final float width;
    private final float height;
    private boolean visible = true;

    /** shownOn is the map's list of overlays, which remove() takes this one out of. */
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> shownOn) {
        this.shownOn = shownOn;
        image = options.image;
        position = options.position;
        width = options.width;
        if (!Float.isNaN(options.height)) {
            height = options.height;
        } else if (image != null && image.bitmap != null) {
            height = width * image.bitmap.getHeight() / image.bitmap.getWidth();
        } else {
            height = width;
        }
    }

    public void remove() {
        shownOn.remove(this);
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLng getPosition() {
        return position;
    }

    /** In metres. */
    public float getWidth() {
        return width;
    }

    /** In metres. */
    public float getHeight() {
        return height;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
