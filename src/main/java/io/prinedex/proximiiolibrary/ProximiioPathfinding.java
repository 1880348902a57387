/*
 * Finds a route between two coordinates over a graph of pathfinding nodes, using A* with
 * straight-line metres as the heuristic. Each endpoint is snapped to its closest edge, optionally
 * limited to a floor, and a temporary node is spliced into that edge. After the search the splices
 * are undone and every graph node's g, f and parent are reset, so the shared graph is back in its
 * earlier state. Because this search state lives on the nodes themselves, calls must not overlap.
 * A found path runs from the exact start through the snapped start, the graph nodes and the
 * snapped end to the exact end.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Pathfinding class using A* Algorithm.
 *
 * @hide
 */

class ProximiioPathfinding {

    private ArrayList<ProximiioPathfindingNode> nodes;

    protected ProximiioPathfinding(ArrayList<ProximiioPathfindingNode> nodes) {
        // Links each node to its listed neighbours, rebuilding any existing neighbour lists.
        ProximiioPathfindingNode.resolveNeighbours(nodes);
        this.nodes = nodes;
    }

    @Nullable
    protected ProximiioPathfindingResult getPath(double startLatitude, double startLongitude, double endLatitude, double endLongitude, @Nullable String startFloorID, @Nullable String endFloorID) {
        // An empty graph has no edges to snap to, so no route exists.
        if (nodes.isEmpty()) return null;
        ProximiioPathfindingResult result = null;
        final ProximiioPathfindingNode[] startNodes = getClosestNodes(startLatitude, startLongitude, startFloorID);
        final ProximiioPathfindingNode[] endNodes = getClosestNodes(endLatitude, endLongitude, endFloorID);
        // Null when no edge lies on the requested floor or no node has a neighbour.
        if (startNodes == null || endNodes == null) return result;

        // Find if we find path to same edge
        if (startNodes[0] == endNodes[0] && startNodes[1] == endNodes[1]) {
            // The same directed edge for both ends needs no search: the route is just the two
            // exact points. The same edge in reverse order still goes through the search.
            final ArrayList<ProximiioPathfindingNode> path = new ArrayList<>();
            path.add(new ProximiioPathfindingNode(startLatitude, startLongitude, null, null, startNodes[0].getFloorID()));
            path.add(new ProximiioPathfindingNode(endLatitude, endLongitude, null, null, startNodes[1].getFloorID()));
            return new ProximiioPathfindingResult(path);
        }

        // Each snapped point takes the floor of the first node of its edge.
        final double[] endPoint = closestPointOnLine(endLatitude, endLongitude, endNodes[0], endNodes[1]);
        final double[] startPoint = closestPointOnLine(startLatitude, startLongitude, startNodes[0], startNodes[1]);
        final ProximiioPathfindingNode start = new ProximiioPathfindingNode(startPoint[0], startPoint[1], null, null, startNodes[0].getFloorID());
        final ProximiioPathfindingNode end = new ProximiioPathfindingNode(endPoint[0], endPoint[1], null, null, endNodes[0].getFloorID());

        // The start splice is applied before the end splice, and they are undone in the same
        // order.
        setTemporaryRelations(start, startNodes[0], startNodes[1]);
        setTemporaryRelations(end, endNodes[0], endNodes[1]);
        // The start gets g 0 and f equal to its straight-line distance to the end.
        setNodeValues(start, null, 0, end);

        final HashSet<ProximiioPathfindingNode> closed = new HashSet<>();
        // Kept sorted by ascending f, so remove(0) always takes the cheapest candidate.
        final ArrayList<ProximiioPathfindingNode> open = new ArrayList<>();
        open.add(start);

        while (!open.isEmpty()) {
            // Remove from open
            final ProximiioPathfindingNode currentNode = open.remove(0);
            // Are we done yet?
            if (currentNode == end) {
                // Walks parent links back from the end. For example, with snapped start S, graph
                // nodes A and B, and snapped end E, the path becomes [exact start, S, A, B, E,
                // exact end].
                final ArrayList<ProximiioPathfindingNode> path = getReverseParents(end);
                path.add(0, new ProximiioPathfindingNode(startLatitude, startLongitude, null, null, start.getFloorID()));
                path.add(new ProximiioPathfindingNode(endLatitude, endLongitude, null, null, end.getFloorID()));
                result = new ProximiioPathfindingResult(path);
                break;
            }

            // Add node to closed
            closed.add(currentNode);

            // Go through neighbours
            for (ProximiioPathfindingNode neighbour : currentNode.getNeighbours()) {
                // Skip if already in closed
                if (closed.contains(neighbour)) continue;
                // Calculate new g
                final float g = currentNode.getG() + currentNode.getDistance(neighbour);
                // Not in open yet, or reached more cheaply: a lowered node moves to its new place
                if (!open.contains(neighbour) || g < neighbour.getG()) {
                    // Removed before reinsertion so the node appears once and its position
                    // reflects the lowered f.
                    open.remove(neighbour);
                    // Set node values and parents
                    setNodeValues(neighbour, currentNode, g, end);
                    // Add to correct list position in open
                    boolean inserted = false;
                    // Inserts before the first node whose f is strictly larger, so ties keep
                    // earlier entries first.
                    for (int i = 0; i < open.size(); i++) {
                        final ProximiioPathfindingNode checkNode = open.get(i);
                        if (neighbour.getF() < checkNode.getF()) {
                            open.add(i, neighbour);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) open.add(neighbour);
                }
            }
        }
        // Setup graph again
        undoTemporaryRelations(start, startNodes[0], startNodes[1]);
        // Runs whether or not a path was found. The reset clears search values only on graph
        // nodes, because the temporary nodes are discarded.
        undoTemporaryRelations(end, endNodes[0], endNodes[1]);
        ProximiioPathfindingNode.reset(nodes);
        return result;
    }

    /**
     * f is g plus the straight-line metres to the end, the A* estimate.
     */
    private void setNodeValues(ProximiioPathfindingNode currentNode, ProximiioPathfindingNode parent, float g, ProximiioPathfindingNode end) {
        currentNode.setParent(parent);
        currentNode.setG(g);
        currentNode.setF(g + currentNode.getDistance(end));
    }

    private ArrayList<ProximiioPathfindingNode> getReverseParents(ProximiioPathfindingNode node) {
        final ArrayList<ProximiioPathfindingNode> path = new ArrayList<>();
        ProximiioPathfindingNode currentNode = node;
        // The start node has a null parent, which ends the walk.
        while (currentNode != null) {
            path.add(0, currentNode);
            currentNode = currentNode.getParent();
        }
        return path;
    }

    /**
     * Keeps the edge's direction. For example, if only A lists B, A then lists N instead of B and
     * N lists B. If both list each other, both directions are rerouted through N.
     */
    private void setTemporaryRelations(ProximiioPathfindingNode node, ProximiioPathfindingNode one, ProximiioPathfindingNode two) {
        if (one.containsNeighbour(two)) {
            one.addNeighbour(node);
            one.removeNeighbour(two);
            node.addNeighbour(two);
        }
        if (two.containsNeighbour(one)) {
            two.addNeighbour(node);
            two.removeNeighbour(one);
            node.addNeighbour(one);
        }
    }

    /**
     * Reverses the splice by checking N's outgoing links: N to B restores A to B, and N to A
     * restores B to A.
     */
    private void undoTemporaryRelations(ProximiioPathfindingNode node, ProximiioPathfindingNode one, ProximiioPathfindingNode two) {
        if (node.containsNeighbour(two)) {
            one.addNeighbour(two);
            node.removeNeighbour(two);
            one.removeNeighbour(node);
        }
        if (node.containsNeighbour(one)) {
            two.addNeighbour(one);
            node.removeNeighbour(one);
            two.removeNeighbour(node);
        }
    }

    @Nullable
    private ProximiioPathfindingNode[] getClosestNodes(double latitude, double longitude, @Nullable String floorID) {
        // Scans every directed edge, and on equal distance the first edge found wins.
        double dist = Double.POSITIVE_INFINITY;
        ProximiioPathfindingNode closestOneNode = null;
        ProximiioPathfindingNode closestTwoNode = null;
        for (ProximiioPathfindingNode oneNode : nodes) {
            // A null floor matches any floor. Otherwise both ends of an edge must be on the floor,
            // so edges between floors are skipped.
            if (floorID != null && !oneNode.getFloorID().equals(floorID)) continue;
            for (ProximiioPathfindingNode twoNode : oneNode.getNeighbours()) {
                if (floorID != null && !twoNode.getFloorID().equals(floorID)) continue;
                final double currentDist = distanceToLine(latitude, longitude, oneNode, twoNode);
                if (currentDist < dist) {
                    dist = currentDist;
                    closestOneNode = oneNode;
                    closestTwoNode = twoNode;
                }
            }
        }
        return closestOneNode != null && closestTwoNode != null ? new ProximiioPathfindingNode[]{closestOneNode, closestTwoNode} : null;
    }

    /**
     * Projects onto the chord between the nodes on a sphere of radius 6371, clamping t to [0, 1].
     * For example, t = 0.5 gives the chord midpoint, and fromCartesian lifts it back to the
     * surface. Coincident nodes give lengthSquare 0, so t = -1 and the first node is returned.
     */
    private double[] closestPointOnLine(double lat, double lon, ProximiioPathfindingNode oneNode, ProximiioPathfindingNode twoNode) {
        final double[] one = ProximiioMath.toCartesian(oneNode.getLat(), oneNode.getLon());
        final double[] two = ProximiioMath.toCartesian(twoNode.getLat(), twoNode.getLon());
        final double[] point = ProximiioMath.toCartesian(lat, lon);

        final double x = point[0] - one[0];
        final double y = point[1] - one[1];
        final double z = point[2] - one[2];

        final double u = two[0] - one[0];
        final double v = two[1] - one[1];
        final double w = two[2] - one[2];

        final double dot = x * u + y * v + z * w;
        final double lengthSquare = u * u + v * v + w * w;
        final double t = lengthSquare != 0 ? dot / lengthSquare : -1;

        final double newX;
        final double newY;
        final double newZ;

        if (t < 0) {
            newX = one[0];
            newY = one[1];
            newZ = one[2];
        } else if (t > 1) {
            newX = two[0];
            newY = two[1];
            newZ = two[2];
        } else {
            newX = one[0] + t * u;
            newY = one[1] + t * v;
            newZ = one[2] + t * w;
        }
        return ProximiioMath.fromCartesian(newX, newY, newZ);
    }

    /**
     * Plain distance in degrees, treating latitude and longitude as flat axes. It is used only to
     * rank edges against each other.
     */
    private double distanceToLine(double latitude, double longitude, ProximiioPathfindingNode oneNode, ProximiioPathfindingNode twoNode) {
        final double[] point = closestPointOnLine(latitude, longitude, oneNode, twoNode);
        final double dx = latitude - point[0];
        final double dy = longitude - point[1];
        return Math.sqrt(dx * dx + dy * dy);
    }

}
