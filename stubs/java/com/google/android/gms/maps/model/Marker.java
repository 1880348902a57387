/*
 * Stand-in for the Google Maps renderer's Marker, for running this library under Robolectric: a
 * pin kept by GoogleMap until remove(). Each marker has its own id, and equals only itself.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private static int count;

    private final String id = "m" + count++;
    private final Collection<Marker> shownOn;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    /** shownOn is the map's list of markers, which remove() takes this one out of. */
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        this.shownOn = shownOn;
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public void remove() {
        shownOn.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Marker && ((Marker) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
