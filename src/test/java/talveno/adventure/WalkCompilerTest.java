package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.osm.CoordinateImpl;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mapfetch.OSMXMLParser;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationLocation;

/** Route editing on the sample data around Loftus, the way WalkCompilerMouseHandler calls the walk compiler. */
class WalkCompilerTest {
    private static ElevationService previousElevationService;

    private StreetMap streetMap;
    private WalkCompiler walkCompiler;

    /** Route measurements ask an elevation service; this one knows no elevations. */
    @BeforeAll
    static void setElevationService() {
        previousElevationService = WalkMeasurements.elevationServicePrimary;
        WalkMeasurements.elevationServicePrimary = (ElevationService) Proxy.newProxyInstance(ElevationService.class.getClassLoader(),
                new Class<?>[] {ElevationService.class}, (proxy, method, args) -> method.getReturnType() == int.class ? -1 : null);
    }

    @AfterAll
    static void restoreElevationService() {
        WalkMeasurements.elevationServicePrimary = previousElevationService;
    }

    @BeforeEach
    void newRoute() throws IOException {
        OSMXMLParser parser = new OSMXMLParser();
        try (InputStream in = new FileInputStream("stubs/data/loftus.osm")) {
            parser.addToGraph(in);
        }
        streetMap = new StreetMap(parser.getGraph(), parser.getAllLocations(), List.of());
        Adventure adventure = new Adventure(streetMap, MobilityType.WALKING, AlgorithmType.QUICKEST, false, new PointsOfInterest(), 16);
        walkCompiler = adventure.addNewRoute("Walk").getWalkCompiler();
    }

    /** The first click picks the nearest street, as the mouse handler does. */
    private void firstClick(double lat, double lng) {
        walkCompiler.setFirstStreet(streetMap.nearestStreet(new CoordinateImpl(lat, lng), walkCompiler.getWaterwayFilter()));
    }

    @Test
    void secondClickAddsTheStreetsBetween() {
        // on Loftus Avenue west of the highway, then on the walking track by its node 113
        firstClick(-34.0400, 151.0460);
        walkCompiler.continueWalk(new CoordinateImpl(-34.0368, 151.0702));

        assertEquals(List.of("106>103", "103>107", "107>108", "108>114"), describe(walkCompiler.getWalk()));
    }

    @Test
    void partialStreetToAJunctionEndsTheWalkThereAndAgainAddsNothing() {
        // Hill Street, then Loftus Avenue up to the highway: the walk ends at node 103
        firstClick(-34.0425, 151.0421);
        walkCompiler.continueWalk(new CoordinateImpl(-34.0400, 151.0460));
        int vertices = streetMap.getGraph().vertexSet().size();
        int streets = streetMap.getGraph().edgeSet().size();

        // Shift+click on node 107, where Loftus Avenue meets Waratah Street
        CoordinateImpl junction = new CoordinateImpl(-34.0400, 151.0580);
        walkCompiler.addPartialStreet(junction);
        Walk walk = walkCompiler.getWalk();
        assertEquals(List.of("109>106", "106>103", "103>107"), describe(walk));
        assertTrue(streetMap.getGraph().containsEdge(walk.getLastStreet()));
        // nothing split: the junction was already a vertex
        assertEquals(vertices, streetMap.getGraph().vertexSet().size());
        assertEquals(streets, streetMap.getGraph().edgeSet().size());
        int versions = walkCompiler.getChangeHistory().getVersions().size();

        walkCompiler.addPartialStreet(junction);
        assertSame(walk, walkCompiler.getWalk());
        assertEquals(versions, walkCompiler.getChangeHistory().getVersions().size());
    }

    /** Regression: after a first Ctrl+click that snapped to a junction, moving the pointer failed on the unset first street. */
    @Test
    void firstFreehandClickOnAJunctionProposesNoRouteYet(@TempDir File cacheRoot) {
        MapPanel mapPanel = new MapPanel(new NavigationLocation(-34.04, 151.058, 15), cacheRoot);
        mapPanel.setSize(800, 600);
        // Ctrl+click on node 108, where Loftus Avenue meets the walking track
        walkCompiler.addFreehandCoordinate(mapPanel, new CoordinateImpl(-34.0400, 151.0650));
        assertFalse(walkCompiler.isFreehand());

        // the pointer over Loftus Avenue, then with Shift held
        for (boolean partial : new boolean[] {false, true}) {
            ProposedRoute proposed = walkCompiler.getProposedRoute(-34.0400, 151.0600, false, partial);
            assertNull(proposed.getProposedRoute());
            assertEquals("Loftus Avenue", proposed.getHighlightedStreet().getName());
        }
    }

    private static List<String> describe(Walk walk) {
        List<String> result = new ArrayList<>();
        for (Street street : walk.getEdgeList()) {
            result.add(street.getStart().getOpenStreetMapID() + ">" + street.getEnd().getOpenStreetMapID());
        }
        return result;
    }
}
