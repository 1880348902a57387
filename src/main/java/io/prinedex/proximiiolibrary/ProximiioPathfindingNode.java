/*
 * A graph vertex holding coordinates, a floor and neighbour IDs, which resolveNeighbours turns
 * into directed neighbour references. It also carries the A* search state g, f and parent, which
 * the pathfinder writes during a search and reset clears afterwards. getDistance caches metres for
 * each pair of nodes and reuses an entry the other node has already computed.
 */
package io.prinedex.proximiiolibrary;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Will hold information for each node in pathfinding graph.
 * It will for example contain parent, F, and G values for A* algorithm.
 *
 * @hide
 */
public class ProximiioPathfindingNode {

    private double lat;
    private double lon;
    private String id;
    private String[] neighbourIDs;
    /**
     * Directed: a node may list B without B listing it back.
     */
    private ArrayList<ProximiioPathfindingNode> neighbours;
    private String floorID;

    private float g;
    private float f;
    private ProximiioPathfindingNode parent;

    /**
     * Not cleared by reset, so cached distances carry over between searches.
     */
    private HashMap<ProximiioPathfindingNode, Float> distances = new HashMap<>();

    protected void addNeighbour(ProximiioPathfindingNode node) {
        neighbours.add(node);
    }

    protected void removeNeighbour(ProximiioPathfindingNode node) {
        neighbours.remove(node);
    }

    protected boolean containsNeighbour(ProximiioPathfindingNode node) {
        return neighbours.contains(node);
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    protected float getG() {
        return g;
    }

    protected float getF() {
        return f;
    }

    protected ProximiioPathfindingNode getParent() {
        return parent;
    }

    public String getID() {
        return id;
    }

    protected void setG(float g) {
        this.g = g;
    }

    protected void setF(float f) {
        this.f = f;
    }

    protected void setParent(ProximiioPathfindingNode parent) {
        this.parent = parent;
    }

    public ArrayList<ProximiioPathfindingNode> getNeighbours() {
        // A copy, so changes to the returned list do not touch the graph's links.
        return new ArrayList<>(neighbours);
    }

    public String[] getNeighbourIDs() {
        return Arrays.copyOf(neighbourIDs, neighbourIDs.length);
    }

    public String getFloorID() {
        return floorID;
    }

    public ProximiioPathfindingNode(double lat, double lon, String id, String[] neighbourIDs, String floorID) {
        neighbours = new ArrayList<>();
        this.lat = lat;
        this.lon = lon;
        this.id = id;
        this.neighbourIDs = neighbourIDs;
        this.floorID = floorID;
    }

    /**
     * For example, the first call to A.getDistance(B) computes the distance with
     * Location.distanceBetween (metres on the WGS84 ellipsoid) and stores it in A's map. A later
     * B.getDistance(A) finds that entry in A's map and copies it into B's map without recomputing.
     */
    public float getDistance(ProximiioPathfindingNode otherNode) {
        if (otherNode == this) return 0;
        Float distance = distances.get(otherNode);
        if (distance == null) {
            distance = otherNode.distances.get(this);
            if (distance == null) {
                float[] results = new float[1];
                Location.distanceBetween(lat, lon, otherNode.lat, otherNode.lon, results);
                distance = results[0];
            }
            distances.put(otherNode, distance);
        }
        return distance;
    }

    /**
     * Clearing first lets the method run again without duplicate links. IDs matching no node are
     * ignored, and every node needs a non-null neighbourIDs array.
     */
    protected static void resolveNeighbours(ArrayList<ProximiioPathfindingNode> nodes) {
        for (ProximiioPathfindingNode node : nodes) {
            node.neighbours.clear();
        }
        for (int i = 0; i < nodes.size(); i++) {
            final ProximiioPathfindingNode currentNode = nodes.get(i);
            for (int j = 0; j < nodes.size(); j++) {
                // Skipping i == j prevents a node from linking to itself even if it lists its own
                // ID.
                if (i == j) continue;
                final ProximiioPathfindingNode otherNode = nodes.get(j);
                for (String neighbourID : currentNode.neighbourIDs) {
                    if (neighbourID.equals(otherNode.id)) {
                        currentNode.neighbours.add(otherNode);
                        // The break adds each other node at most once, even if its ID is listed
                        // twice.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Neighbour links and the distance cache are left as they are.
     */
    protected static void reset(ArrayList<ProximiioPathfindingNode> nodes) {
        for (ProximiioPathfindingNode node : nodes) {
            node.g = 0;
            node.f = 0;
            node.parent = null;
        }
    }

    /**
     * Nodes are equal by id, exact coordinates, floor and neighbour IDs, which the route's own
     * start and end nodes leave null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof ProximiioPathfindingNode) {
            final ProximiioPathfindingNode node = (ProximiioPathfindingNode) obj;
            // Two nodes at the same coordinates but with different IDs are unequal. Null IDs match
            // only each other.
            return (node.getID() != null ? node.getID().equals(id) : id == null) && node.getLat() == lat && node.getLon() == lon && node.getFloorID().equals(floorID) && Arrays.deepEquals(node.neighbourIDs, neighbourIDs);
        } else {
            return false;
        }
    }
}
