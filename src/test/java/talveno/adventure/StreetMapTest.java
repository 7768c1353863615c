package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;
import org.junit.jupiter.api.Test;

import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.Street;

class StreetMapTest {

    private static Street addStreet(Graph<Location, Street> graph, Location start, Location end, String id, String highway) {
        Street street = null;
        for (Location[] ends : new Location[][] {{start, end}, {end, start}}) {
            graph.addVertex(ends[0]);
            graph.addVertex(ends[1]);
            Street edge = graph.addEdge(ends[0], ends[1]);
            edge.setId(id);
            edge.setHighwayTag(highway);
            edge.setLengthInMetres((int) start.distance(end));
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
        Location southOfMiddle = location("3", -34.003, 151.01);
        Location south = location("4", -34.01, 151.01);
        Street mainStreet = addStreet(graph, west, east, "10", "residential");
        Street side = addStreet(graph, southOfMiddle, south, "11", "track");
        StreetMap streetMap = new StreetMap(graph, List.of(west, east, southOfMiddle, south), List.of());

        CoordinateImpl click = new CoordinateImpl(-34.001, 151.01);
        Street nearest = streetMap.nearestStreet(click);
        assertEquals(mainStreet.getId(), nearest.getId());
        Street nearestTrack = streetMap.nearestStreet(click, street -> street.getHighwayTag().equals("track"));
        assertEquals(side.getId(), nearestTrack.getId());
    }
}
