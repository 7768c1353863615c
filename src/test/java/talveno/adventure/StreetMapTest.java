/*
 * Checks StreetMap.nearestStreet on a hand-built graph, with and without a street filter. It also
 * checks DistanceGetter's path and time toward a home point, including from a street cut off from
 * the rest. The helper adds each street in both directions to a directed pseudograph and returns
 * the first direction; lengths are straight-line distances truncated to whole metres.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;
import org.junit.jupiter.api.Test;

import talveno.adventure.abels.DistanceGetter;
import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.Street;

class StreetMapTest {

    /**
     * Both directed edges get the same id, highway tag and length; only the start-to-end edge is
     * returned.
     */
    private static Street addStreet(Graph<Location, Street> graph, Location start, Location end, String id, String highway) {
        Street street = null;
        for (Location[] ends : new Location[][] {{start, end}, {end, start}}) {
            graph.addVertex(ends[0]);
            graph.addVertex(ends[1]);
            Street edge = graph.addEdge(ends[0], ends[1]);
            edge.setId(id);
            edge.setHighwayTag(highway);
            edge.setLengthInMetres((int) start.distance(end));
            // Keeps the edge from the first pass, start to end.
            street = street == null ? edge : street;
        }
        return street;
    }

    private static Location location(String id, double lat, double lng) {
        Location location = new Location(lat, lng);
        location.setID(id);
        return location;
    }

    @Test
    void nearestStreetPrefersAStraightStreetPassingCloserThanAnyNode() {
        Graph<Location, Street> graph = new DirectedWeightedPseudograph<>(Street.class);
        Location west = location("1", -34.0, 151.0);
        Location east = location("2", -34.0, 151.02);
        // About 333 m south of the main street's midpoint (0.003 degrees of latitude).
        Location southOfMiddle = location("3", -34.003, 151.01);
        Location south = location("4", -34.01, 151.01);
        Street mainStreet = addStreet(graph, west, east, "10", "residential");
        Street side = addStreet(graph, southOfMiddle, south, "11", "track");
        StreetMap streetMap = new StreetMap(graph, List.of(west, east, southOfMiddle, south), List.of());

        // The click is about 111 m south of the main street's midpoint and about 222 m north of
        // the side street's nearest node. The main street's nearest node is 0.01 degrees of
        // longitude away, about 920 m at this latitude. So the main street wins only if the
        // distance is measured to the line between its nodes.
        CoordinateImpl click = new CoordinateImpl(-34.001, 151.01);
        Street nearest = streetMap.nearestStreet(click);
        assertEquals(mainStreet.getId(), nearest.getId());
        // The filter leaves only tracks as candidates, so the side street wins despite being
        // farther away.
        Street nearestTrack = streetMap.nearestStreet(click, street -> street.getHighwayTag().equals("track"));
        assertEquals(side.getId(), nearestTrack.getId());
    }

    @Test
    void distanceGetterTimesAStartAtTheHomeStreetEndAndFindsNoRouteFromAnUnjoinedStreet() {
        Graph<Location, Street> graph = new DirectedWeightedPseudograph<>(Street.class);
        Location west = location("1", -34.0, 151.0);
        Location east = location("2", -34.0, 151.02);
        // Joined by a street to each other but not to the first two points.
        Location islandWest = location("3", -34.05, 151.0);
        Location islandEast = location("4", -34.05, 151.02);
        addStreet(graph, west, east, "10", "residential");
        addStreet(graph, islandWest, islandEast, "11", "residential");
        StreetMap streetMap = new StreetMap(graph, List.of(west, east, islandWest, islandEast), List.of());
        // Home is 0.0001 degrees of longitude (about 9 m) east of the main street's east end.
        DistanceGetter distanceGetter = new DistanceGetter(streetMap, new CoordinateImpl(-34.0, 151.0201));

        // 100 m north of the street end nearest home: the route has no streets, only the walk in.
        CoordinateImpl nearHome = new CoordinateImpl(-33.9991, 151.02);
        List<Street> path = distanceGetter.getPathHome(nearHome);
        assertTrue(path.isEmpty(), path.toString());
        DistanceGetter.TimeEntries times = distanceGetter.getTotalTime(path, nearHome);
        assertEquals(6.0, times.totalTime, 0.1); // 100 m at 1 km/h
        // With no streets on the path, all of the total time is walking time.
        assertEquals(times.walkTime, times.totalTime, 0.001);

        // From the unjoined street there is no path home, which is reported as null rather than as
        // an empty list.
        assertNull(distanceGetter.getPathHome(new CoordinateImpl(-34.0501, 151.0)));
    }
}
