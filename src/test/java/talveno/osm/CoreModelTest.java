/*
 * Exercises the core map model: Location equality and hashing, Street edges in a JGraphT
 * DirectedWeightedPseudograph, Walk staying unchanged under addToWalk, and GeoRectangle corners
 * and overlap. The helper location sets an ID after construction. The helper addStreet adds both
 * endpoints and lets the graph create the Street from its edge class.
 */
package talveno.osm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;
import org.junit.jupiter.api.Test;

class CoreModelTest {

    /**
     * Two calls with the same ID and coordinates give equal Locations, which the first test relies
     * on to find a vertex by a fresh copy.
     */
    private static Location location(String id, double lat, double lng) {
        Location location = new Location(lat, lng);
        location.setID(id);
        return location;
    }

    /**
     * addVertex leaves an existing vertex alone, so streets sharing an endpoint can be chained.
     * addEdge returns the Street the graph created.
     */
    private static Street addStreet(Graph<Location, Street> graph, Location start, Location end) {
        graph.addVertex(start);
        graph.addVertex(end);
        return graph.addEdge(start, end);
    }

    @Test
    void locationParsedAgainFindsItsOldSelfInTheGraph() {
        Graph<Location, Street> graph = new DirectedWeightedPseudograph<>(Street.class);
        Location a = location("1", -34.04, 151.05);
        Location b = location("2", -34.05, 151.06);
        Street street = addStreet(graph, a, b);
        // Elevation, tag and street are changed after the vertex is in the graph. The lookups
        // below still succeed, so these fields take no part in equality or hashing.
        a.setElevation(120);
        a.addTag("name", "Top");
        a.setStreet(street);

        Location parsedAgain = location("1", -34.04, 151.05);
        assertTrue(graph.containsVertex(parsedAgain));
        assertSame(street, graph.getEdge(parsedAgain, location("2", -34.05, 151.06)));
        assertEquals(Set.of(a), Set.of(parsedAgain));
        // Without IDs, two Locations differing only in longitude are unequal, so coordinates count
        // in equality.
        assertNotEquals(new Location(-34.04, 151.05), new Location(-34.04, 151.06));
    }

    @Test
    void streetWeightTravelsIntoAnotherGraph() {
        Graph<Location, Street> graph = new DirectedWeightedPseudograph<>(Street.class);
        Location a = location("1", -34.04, 151.05);
        Location b = location("2", -34.05, 151.06);
        Street street = addStreet(graph, a, b);
        graph.setEdgeWeight(street, 42.5);

        Graph<Location, Street> copy = new DirectedWeightedPseudograph<>(Street.class);
        copy.addVertex(a);
        copy.addVertex(b);
        // The same Street object is put into a second graph without setting a weight there.
        // Reading 42.5 back shows the weight travels with the edge object.
        copy.addEdge(a, b, street);
        assertEquals(42.5, copy.getEdgeWeight(street));
        assertSame(a, street.getStart());
        assertEquals(List.of(a, b), street.getAllLocations());
    }

    @Test
    void addToWalkLeavesTheReceiverUnchanged() {
        Graph<Location, Street> graph = new DirectedWeightedPseudograph<>(Street.class);
        Location a = location("1", -34.04, 151.05);
        Location b = location("2", -34.05, 151.05);
        Location c = location("3", -34.06, 151.05);
        Street ab = addStreet(graph, a, b);
        Street bc = addStreet(graph, b, c);
        graph.setEdgeWeight(ab, 10);
        graph.setEdgeWeight(bc, 5);

        Walk first = new Walk(graph, ab);
        // addToWalk returns a new Walk with bc appended, weight 10 + 5 = 15. The asserts on first
        // show it keeps one edge, weight 10, ending at b.
        Walk longer = first.addToWalk(graph, c, bc, 5);
        assertEquals(List.of(ab), first.getEdgeList());
        assertEquals(10, first.getWeight());
        assertSame(b, first.getEndVertex());
        assertEquals(List.of(ab, bc), longer.getEdgeList());
        assertEquals(15, longer.getWeight());
        assertEquals(List.of(a, b, c), longer.getAllLocations());

        // Starting from an empty walk with a null start, adding ab yields a start of a, the source
        // of the edge.
        Walk fromEmpty = new Walk(graph, List.of(), null, 0).addToWalk(graph, b, ab, 10);
        assertSame(a, fromEmpty.getStartVertex());
    }

    @Test
    void geoRectangleCornersAndContainment() {
        // The corners are passed north-east then south-west. The box's origin is the south-west
        // corner (-34.2, 150.9), and it spans 0.2 degrees each way up to -34.0 and 151.1.
        GeoRectangle box = GeoRectangle.getBoundingBox(new CoordinateImpl(-34.0, 151.1), new CoordinateImpl(-34.2, 150.9));
        assertEquals(-34.2, box.getLatitude(), 1e-9);
        assertEquals(150.9, box.getLongitude(), 1e-9);
        assertEquals(-34.0, box.getTopLeft().getLatitude(), 1e-9);
        assertEquals(151.1, box.getBottomRight().getLongitude(), 1e-9);
        assertTrue(box.contains(new CoordinateImpl(-34.1, 151.0)));
        assertFalse(box.contains(new CoordinateImpl(-33.9, 151.0)));
        // The first rectangle starts inside the box. The second starts at -33.9, north of the
        // box's top at -34.0, and extends further north, so it does not overlap.
        assertTrue(box.intersects(new GeoRectangle(-34.05, 151.05, 1, 1)));
        assertFalse(box.intersects(new GeoRectangle(-33.9, 151.05, 1, 1)));
    }
}
