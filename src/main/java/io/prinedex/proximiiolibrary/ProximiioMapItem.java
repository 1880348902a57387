/*
 * Holds the data for one clustered map marker: position, title, radius and an object type. The
 * constructor used fixes the type, the three-argument form giving INPUTS with radius 0 and the
 * four-argument form giving GEOFENCES with the given radius; getPosition is what the clustering
 * library reads.
 */
package io.prinedex.proximiiolibrary;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

class ProximiioMapItem implements ClusterItem {
    private LatLng position;
    private ProximiioNetworkObject.ObjectType type;
    private String title;
    /**
     * Stays 0 for inputs unless setRadius is called.
     */
    private double radius;

    protected ProximiioNetworkObject.ObjectType getType() {
        return type;
    }

    protected String getTitle() {
        return title;
    }

    protected double getRadius() {
        return radius;
    }

    /**
     * Changes what getPosition reports from then on.
     */
    protected void setPosition(LatLng position) {
        this.position = position;
    }

    protected void setRadius(double radius) {
        this.radius = radius;
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    protected ProximiioMapItem(double latitude, double longitude, String title) {
        this.position = new LatLng(latitude, longitude);
        this.title = title;
        this.type = ProximiioNetworkObject.ObjectType.INPUTS;
    }

    protected ProximiioMapItem(double latitude, double longitude, double radius, String title) {
        this.position = new LatLng(latitude, longitude);
        this.radius = radius;
        this.title = title;
        this.type = ProximiioNetworkObject.ObjectType.GEOFENCES;
    }


    @Override
    public LatLng getPosition() {
        return position;
    }
}
