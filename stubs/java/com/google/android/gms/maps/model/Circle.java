/*
 * Stand-in for the Google Maps renderer's Circle, for running this library under Robolectric: a
 * circle kept by GoogleMap until remove().
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> shownOn;
    private LatLng center;
    private double radius;
    private int fillColor;
    private boolean visible;

    /** shownOn is the map's list of circles, which remove() takes this one out of. */
    public Circle(CircleOptions options, Collection<Circle> shownOn) {
        this.shownOn = shownOn;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        visible = options.visible;
    }

    public void remove() {
        shownOn.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
