/*
 * Checks SearchService over an adventure built from the sample loftus.osm file. search() parses
 * the file into a street map, adds either the parsed points of interest or an empty set, places
 * the adventure in a fresh AdventureSource and returns the result names in order. With points of
 * interest, places, paths and streets named Kangaroo are found; without them, a Loftus street is
 * still found.
 */
package talveno.adventure.search;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.eventbus.EventBus;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.adventure.AlgorithmType;
import talveno.adventure.MobilityType;
import talveno.adventure.PointsOfInterest;
import talveno.adventure.StreetMap;
import talveno.osm.mapfetch.OSMXMLParser;

class SearchServiceTest {

    private static List<String> search(boolean withPointsOfInterest, String searchString) throws Exception {
        OSMXMLParser parser = new OSMXMLParser();
        try (InputStream in = new FileInputStream("stubs/data/loftus.osm")) {
            // The whole file is parsed before the stream closes; graph, locations, points of
            // interest and other ways are read from the parser afterwards.
            parser.addToGraph(in);
        }
        // The street map is built from the parsed graph and locations with an empty third list.
        StreetMap streetMap = new StreetMap(parser.getGraph(), parser.getAllLocations(), List.of());
        // TileAdder builds the adventure with no points of interest until it is loaded again.
        PointsOfInterest pointsOfInterest = withPointsOfInterest
                ? new PointsOfInterest(parser.getPointsOfInterest(), streetMap, parser.getNonGraphWays())
                : new PointsOfInterest();
        AdventureSource adventureSource = new AdventureSource(new EventBus());
        adventureSource.setAdventure(new Adventure(streetMap, MobilityType.WALKING, AlgorithmType.QUICKEST, false, pointsOfInterest, 11));
        List<String> names = new ArrayList<>();
        // The search reads the adventure through the source, so it is set on the source first.
        for (SearchResult result : new SearchService(adventureSource).search(searchString)) {
            names.add(result.getName());
        }
        return names;
    }

    @Test
    void findsPlacesAndStreetsOfTheLoadedData() throws Exception {
        List<String> names = search(true, "Kangaroo");
        // containsAll ignores order and any other results; the message lists every name found.
        assertTrue(names.containsAll(List.of("Kangaroo Creek Campground", "Kangaroo Creek Path", "Kangaroo Creek")), names.toString());
        // A freshly added tile has no points of interest yet: its streets are still found.
        assertTrue(search(false, "loftus").contains("Loftus Avenue"));
    }
}
