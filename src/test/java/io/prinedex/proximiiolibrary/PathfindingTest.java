/*
 * Checks ProximiioPlace.getPath, which routes between two points over a place's pathfinding graph.
 * The first test goes through the backend: it adds a place, sets its nodes with editPlace, then
 * asks the place object the listener received. The second test builds a place locally. route()
 * renders each path node as id@floor x,y in 1e-5-degree units; the points that are not graph nodes
 * have no id.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 18: routes between two points of a place (ProximiioPlace.getPath). */
@RunWith(RobolectricTestRunner.class)
public class PathfindingTest {
    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    /** A node at (x, y) in units of 1e-5 degrees (about 1.1 m near the equator). */
    private static ProximiioPathfindingNode node(String id, double x, double y, String floorID, String... neighbours) {
        // The constructor takes latitude first, so y becomes the latitude and x the longitude.
        return new ProximiioPathfindingNode(y / 1e5, x / 1e5, id, neighbours, floorID);
    }

    private static List<String> route(ProximiioPathfindingResult result) {
        List<String> points = new ArrayList<>();
        for (ProximiioPathfindingNode node : result.getPath()) {
            // Rounding undoes the 1e5 scaling, so each point prints as whole units.
            points.add((node.getID() != null ? node.getID() : "") + "@" + node.getFloorID() + " "
                    + Math.round(node.getLon() * 1e5) + "," + Math.round(node.getLat() * 1e5));
        }
        return points;
    }

    @Test
    public void placeNodesGiveARouteAcrossFloors() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = Host.loggedIn(activity);
        Proximiio proximiio = ProximiioFactory.getProximiio(activity);
        assertTrue(proximiio.addPlace("Yard", 0.0001, 0.0001, null, null, null));
        Host.waitFor(() -> recorder.has("addedPlace"));
        ProximiioPlace place = recorder.get("addedPlace");
        ArrayList<ProximiioPathfindingNode> nodes = new ArrayList<>(List.of(node("a", 0, 0, "f0", "b"),
                node("b", 50, 0, "f0", "a", "c"), node("c", 50, 0, "f1", "b", "d"), node("d", 50, 50, "f1", "c")));
        assertTrue(proximiio.editPlace("Yard", 0.0001, 0.0001, null, null, null, nodes, place.getID()));
        Host.waitFor(() -> recorder.has("updatedPlace"));

        // The route starts at x 10, y 1 and ends at x 51, y 30. It goes from the start to its
        // projection on a-b, through b, up the lift to c, to the end's projection on c-d, then to
        // the end itself.
        ProximiioPathfindingResult result = place.getPath(1e-5, 10e-5, 30e-5, 51e-5, "f0", "f1");
        assertEquals(List.of("@f0 10,1", "@f0 10,0", "b@f0 50,0", "c@f1 50,0", "@f1 50,30", "@f1 51,30"), route(result));
        // With a distance of 2, the start is not at the end, while the end point itself is.
        assertFalse(result.isFinished(1e-5, 10e-5, 2, "f0"));
        assertTrue(result.isFinished(30e-5, 51e-5, 2, "f1"));
        // No node lies on floor f2, so no route can reach it and getPath returns null.
        assertNull(place.getPath(1e-5, 10e-5, 30e-5, 51e-5, "f0", "f2"));
        // A route to where it starts: its start and end nodes are alike.
        ArrayList<ProximiioPathfindingNode> still = place.getPath(1e-5, 10e-5, 1e-5, 10e-5, "f0", "f0").getPath();
        assertEquals(still.get(0), still.get(1));
    }

    @Test
    public void shortestRouteWinsWhereTheFirstOneFoundIsLonger() {
        // A is first reached at a high cost through P; Q then finds the cheaper way S-Q-A-E. A
        // lowered in place stays behind X and the dead end Y in the open list, so the detour's
        // end E (through X) would be taken first.
        ArrayList<ProximiioPathfindingNode> nodes = new ArrayList<>(List.of(node("S", 0, 0, "f", "P", "Q"),
                node("P", 54, 46, "f", "S", "A", "X", "Y"), node("Q", 8, -54, "f", "S", "A"),
                node("A", 27, -52, "f", "P", "Q", "E"), node("X", 24, 51, "f", "P", "E"),
                node("Y", 27, -16, "f", "P"), node("E", 100, 0, "f", "A", "X")));
        // Built locally without the backend, because getPath works on the place's own node list.
        ProximiioPlace place = new ProximiioPlace("Yard", 0, 0, "p", null, null, new String[0], nodes);
        List<String> ids = new ArrayList<>();
        for (ProximiioPathfindingNode node : place.getPath(0, 0, 0, 100e-5, null, null).getPath()) {
            // Start, end and projected points have no id, so only graph nodes are kept.
            if (node.getID() != null) {
                ids.add(node.getID());
            }
        }
        // In node units, S-Q-A-E is about 163 long: 54.6 plus 19.1 plus 89.6. S-P-X-E is about 193
        // and S-P-A about 173.
        assertEquals(List.of("S", "Q", "A"), ids);
    }
}
