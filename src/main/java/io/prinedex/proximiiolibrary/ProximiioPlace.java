/*
 * Holds a place's coordinates, optional address and venue ID, tags and optional pathfinding nodes,
 * and answers route queries over those nodes. The constructor and update both go through init,
 * which replaces every field, drops the cached pathfinder and sets the inherited description to
 * the address. getPath builds the pathfinder from the nodes the first time it is needed and reuses
 * it until the next init. A place with no nodes returns null from both getPath and
 * getPathfindingNodes.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.ArrayList;

public class ProximiioPlace extends ProximiioNetworkObject {
    private double lat, lon;
    @Nullable private String address, indoorAtlasVenueID;
    private String[] tags;
    @Nullable private ArrayList<ProximiioPathfindingNode> nodes;
    /**
     * Built lazily from nodes by getPath and reset by every init, so it never refers to an older
     * node list.
     */
    @Nullable private ProximiioPathfinding pathfinding;

    @Nullable
    public String getAddress() {
        return address;
    }

    public double getLat () {
        return lat;
    }

    public double getLon () {
        return lon;
    }

    public String[] getTags () {
        return tags;
    }

    @Nullable
    public ProximiioPathfindingResult getPath(double fromLat, double fromLon, double toLat, double toLon, @Nullable String fromIndoorAtlasFloorID, @Nullable String toIndoorAtlasFloorID){
        // Without nodes there is nothing to route over, so the answer is null and no pathfinder is
        // created.
        if (nodes != null){
            if (pathfinding == null) {
                pathfinding = new ProximiioPathfinding(nodes);
            }
            return pathfinding.getPath(fromLat, fromLon, toLat, toLon, fromIndoorAtlasFloorID, toIndoorAtlasFloorID);
        }
        return null;
    }

    @Nullable
    public String getIndoorAtlasVenueID() {
        return indoorAtlasVenueID;
    }

    @Nullable
    public ArrayList<ProximiioPathfindingNode> getPathfindingNodes(){
        if (nodes != null){
            // A new list is returned, so adding or removing items on it leaves the stored node
            // list unchanged; the node objects themselves are shared.
            return new ArrayList<>(nodes);
        }
        return null;
    }

    protected ProximiioPlace(String name, double lat, double lon, String placeID, @Nullable String address, @Nullable String indoorAtlasVenueID, String[] tags, @Nullable ArrayList<ProximiioPathfindingNode>nodes) {
        super(placeID, null, ObjectType.PLACES, name);
        init(lat, lon, address, indoorAtlasVenueID, nodes, tags);
    }

    @Override
    protected boolean update(ProximiioNetworkObject object){
        if (object instanceof ProximiioPlace){
            ProximiioPlace place = (ProximiioPlace)object;
            // Only a place copies its fields across; any other object type goes straight to the
            // inherited update.
            init(place.lat, place.lon, place.address, place.indoorAtlasVenueID, place.nodes, place.tags);
        }
        return super.update(object);
    }

    private void init(double lat, double lon, String address, String indoorAtlasVenueID, ArrayList<ProximiioPathfindingNode> nodes, String[] tags){
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        this.indoorAtlasVenueID = indoorAtlasVenueID;
        this.tags = tags;
        this.nodes = nodes;
        // Forces the next getPath to rebuild from the nodes just set.
        this.pathfinding = null;
        setDescription(address);
    }
}
