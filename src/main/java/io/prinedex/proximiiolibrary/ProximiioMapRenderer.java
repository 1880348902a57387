/*
 * Draws map items through the Google Maps clustering utility, deciding for each cluster whether it
 * is drawn as one cluster marker or as separate item markers, and colouring each item's marker by
 * its type. The cluster decision reads clusterState and, for USE_APPLICATION, the current
 * application's remote mode. The colours are marker hues. The setters replace the values that
 * later render calls read.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * @hide
 */

class ProximiioMapRenderer extends DefaultClusterRenderer<ProximiioMapItem> {

    private ProximiioApplication currentApplication;
    private ProximiioGoogleMapHelper.ClusterState clusterState;
    /**
     * Hue passed to BitmapDescriptorFactory.defaultMarker, which expects degrees in the range 0 to
     * 360.
     */
    private float inputColor;
    private float geofenceColor;

    protected void setApplication(ProximiioApplication application) {
        currentApplication = application;
    }

    protected void setClusterState(ProximiioGoogleMapHelper.ClusterState state) {
        clusterState = state;
    }

    protected void setInputColor(float color) {
        inputColor = color;
    }

    protected void setGeofenceColor(float color) {
        geofenceColor = color;
    }

    protected ProximiioMapRenderer(Context context, GoogleMap map, ClusterManager<ProximiioMapItem> clusterManager, ProximiioApplication app, float inputColor, float geofenceColor, ProximiioGoogleMapHelper.ClusterState clusterState) {
        super(context, map, clusterManager);
        currentApplication = app;
        this.inputColor = inputColor;
        this.geofenceColor = geofenceColor;
        this.clusterState = clusterState;
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<ProximiioMapItem> cluster) {
        // Switching on a null clusterState throws NullPointerException, so a state must be set
        // before the first render.
        switch (clusterState) {
            case USE_APPLICATION:
                // Needs a non-null application. In remote mode the library's default size test
                // decides; otherwise clusters are always drawn as separate markers.
                if (currentApplication.isRemoteMode()) return super.shouldRenderAsCluster(cluster);
                return false;
            case ALWAYS_CLUSTER:
                return super.shouldRenderAsCluster(cluster);
            case NEVER_CLUSTER:
                return false;
        }
        return false;
    }

    @Override
    protected void onBeforeClusterItemRendered(ProximiioMapItem item, MarkerOptions markerOptions) {
        // Types other than INPUTS and GEOFENCES leave markerOptions untouched, so those items get
        // the default marker with no title.
        switch (item.getType()) {
            case INPUTS:
                markerOptions.title(item.getTitle()).icon(BitmapDescriptorFactory.defaultMarker(inputColor));
                break;
            case GEOFENCES:
                markerOptions.title(item.getTitle()).icon(BitmapDescriptorFactory.defaultMarker(geofenceColor));
                break;
        }
    }
}
