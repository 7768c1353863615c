/*
 * Parses the sample OSM file, then builds a StreetMap and a PointsOfInterest from the parser's
 * results. It checks which tagged nodes and non-graph ways come out as camp sites, drinking taps,
 * fire trails and searchable named places. The expected values are node IDs and a way name from
 * loftus.osm.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.mapfetch.OSMXMLParser;

class PointsOfInterestTest {

    @Test
    void campSitesTapsAndOneDirectionOfEachFireTrailComeFromTheMapData() throws IOException {
        OSMXMLParser parser = new OSMXMLParser();
        try (InputStream in = new FileInputStream("stubs/data/loftus.osm")) {
            // The parser accumulates the graph, locations, points of interest and non-graph ways
            // that the getters below return.
            parser.addToGraph(in);
        }
        // As AdventureLoader builds them when a map data tile is loaded.
        StreetMap streetMap = new StreetMap(parser.getGraph(), parser.getAllLocations(), List.of());
        PointsOfInterest pointsOfInterest = new PointsOfInterest(parser.getPointsOfInterest(), streetMap, parser.getNonGraphWays());

        // What PointsOfInterestPainter and FireTrailPainter draw.
        assertEquals(List.of("203"), ids(pointsOfInterest.getAllMatchingLocations("tourism", "camp_site")));
        assertEquals(List.of("204"), ids(pointsOfInterest.getAllMatchingLocations("amenity", "drinking_water")));
        // A count of one shows that a single direction of the fire trail is returned, not a pair
        // of opposite streets.
        Collection<Street> fireTrails = pointsOfInterest.getFireTrails();
        assertEquals(1, fireTrails.size());
        assertEquals("Loftus Fire Trail", fireTrails.iterator().next().getName());
        // Search lists the named places only: the campground, not the unnamed tap.
        List<String> named = ids(pointsOfInterest.getLocationsWithNames());
        assertTrue(named.contains("203"));
        assertFalse(named.contains("204"));
    }

    /**
     * Maps locations to their OSM IDs in iteration order.
     */
    private static List<String> ids(Collection<Location> locations) {
        List<String> result = new ArrayList<>();
        for (Location location : locations) {
            result.add(location.getOpenStreetMapID());
        }
        return result;
    }
}
