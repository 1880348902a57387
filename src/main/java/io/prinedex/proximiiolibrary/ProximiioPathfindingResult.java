package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * Will hold node list and other information which might be needed for navigation.
 *
 */
public class ProximiioPathfindingResult {

    private ArrayList<ProximiioPathfindingNode> path;

    public ArrayList<ProximiioPathfindingNode> getPath() {
        return new ArrayList<>(path);
    }

    protected ProximiioPathfindingResult(ArrayList<ProximiioPathfindingNode> path) {
        this.path = path;
    }

    /**
     * The path needs at least two nodes, and getPath always yields two or more. The last two
     * points are the exact destination and its projection onto the graph, and being within
     * threshold metres of either, on either one's floor, counts as arrival. A two-point path
     * (start and end on one edge) has no projection, so only its end counts. A null floorID skips
     * the floor check.
     */
    public boolean isFinished(double latitude, double longitude, double treshold, @Nullable String floorID) {
        final ProximiioPathfindingNode endNode = path.get(path.size() - 1);
        final ProximiioPathfindingNode oneFromEndNode = path.get(Math.max(path.size() - 2, 1));
        if ((floorID != null && (!endNode.getFloorID().equals(floorID) && !oneFromEndNode.getFloorID().equals(floorID)))) return false;
        if (!isNear(latitude, longitude, endNode.getLat(), endNode.getLon(), treshold) && !isNear(latitude, longitude, oneFromEndNode.getLat(), oneFromEndNode.getLon(), treshold)) return false;
        return true;
    }

    /**
     * The threshold is in metres, and exactly the threshold still counts as near.
     */
    private boolean isNear(double lat1, double lon1, double lat2, double lon2, double treshold) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0] <= treshold;
    }

}
