/*
 * Builds a route on the sample Loftus data and checks how its itinerary sections chain their start
 * times, how a per-section transport choice changes durations, and that undo drops the section
 * just added. A second test builds two streets by hand to check the elevation summary of each
 * route section. The first test swaps the shared static WalkMeasurements.elevationServicePrimary
 * for a proxy and restores it in finally, because other tests read the same field.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mapfetch.OSMXMLParser;

/** What the Itinerary tab (RouteItineraryPanel) shows and changes, through the route it reads. */
class RouteItineraryTest {

    @Test
    void sectionsStartWhenTheOneBeforeEndsAndTheTransportChoiceChangesTheirTimes() throws IOException {
        OSMXMLParser parser = new OSMXMLParser();
        try (InputStream in = new FileInputStream("stubs/data/loftus.osm")) {
            parser.addToGraph(in);
        }
        StreetMap streetMap = new StreetMap(parser.getGraph(), parser.getAllLocations(), List.of());
        Adventure adventure = new Adventure(streetMap, MobilityType.WALKING, AlgorithmType.QUICKEST, false, new PointsOfInterest(), 16);
        // Kept so the finally block can restore the shared static field.
        ElevationService previous = WalkMeasurements.elevationServicePrimary;
        // Route measurements ask an elevation service; this one knows no elevations.
        WalkMeasurements.elevationServicePrimary = (ElevationService) Proxy.newProxyInstance(ElevationService.class.getClassLoader(),
                new Class<?>[] {ElevationService.class}, (proxy, method, args) -> method.getReturnType() == int.class ? -1 : null);
        try {
            // Loftus Avenue west of the highway to the end, then the walking track
            Route route = adventure.addNewRoute("Walk");
            WalkCompiler walkCompiler = route.getWalkCompiler();
            // As on a first click, the nearest street is chosen while honouring the compiler's
            // waterway filter.
            walkCompiler.setFirstStreet(streetMap.nearestStreet(new CoordinateImpl(-34.0400, 151.0460),
                    walkCompiler.getWaterwayFilter()));
            // The second click extends the walk onto the walking track, which yields the two named
            // sections asserted below.
            walkCompiler.continueWalk(new CoordinateImpl(-34.0368, 151.0702));
            LocalDateTime start = LocalDateTime.of(2024, 3, 7, 8, 0);
            // Set after the walk is built; the sections' start times asserted below derive from
            // it.
            route.setStartTime(start);

            List<ItinerarySection> itinerary = route.getItinerary();
            assertEquals(2, itinerary.size());
            assertEquals("Loftus Avenue", itinerary.get(0).getRouteSection().label);
            assertEquals("Loftus Walking Track", itinerary.get(1).getRouteSection().label);
            // walking at 5 km/h on the paved avenue: 12 minutes a kilometre
            double walkingMinutes = itinerary.get(0).getTimeTakenInMinutes();
            // At 12 minutes a kilometre, a 1000 m section takes 12 minutes. The 0.02-minute
            // tolerance allows for the helper summing whole-metre street lengths.
            assertEquals(lengthInMetres(itinerary.get(0).getRouteSection().streets) * 12 / 1000.0, walkingMinutes, 0.02);
            assertEquals(start, itinerary.get(0).getStartTime());
            // The second section starts when the first ends, rounded to whole seconds: for
            // example, 7.5 minutes is 450 s, giving 08:07:30.
            assertEquals(start.plusSeconds(Math.round(walkingMinutes * 60)), itinerary.get(1).getStartTime());
            double trackWalkingMinutes = itinerary.get(1).getTimeTakenInMinutes();
            // The route total is the sum of the two section times.
            assertEquals(walkingMinutes + trackWalkingMinutes, route.getTotalTime(), 1e-9);

            // The Transport column: as RouteItineraryPanel's table model sets it.
            itinerary.get(0).setMobilityType(MobilityType.MOUNTAIN_BIKE);
            // The times asserted below are read after the route has been re-measured.
            route.updateWalkMeasurements();
            double cyclingMinutes = itinerary.get(0).getTimeTakenInMinutes();
            // Mountain biking is taken as five times walking speed, so a 12-minute walking section
            // becomes 2.4 minutes.
            assertEquals(walkingMinutes / 5, cyclingMinutes, 0.02);
            assertEquals(start.plusSeconds(Math.round(cyclingMinutes * 60)), itinerary.get(1).getStartTime());
            // the track has no choice of its own, so it is cycled too
            assertTrue(itinerary.get(1).getTimeTakenInMinutes() < trackWalkingMinutes);

            // back along the track to Loftus Avenue, then Edit > Undo: the third section goes again
            walkCompiler.continueWalk(new CoordinateImpl(-34.0400, 151.0600));
            // The walk back along the track adds a third section.
            assertEquals(3, route.getItinerary().size());
            walkCompiler.undo();
            assertEquals(2, route.getItinerary().size());
            // After undo, the total still uses the cycling time for the first section, so the
            // transport choice outlives the undo.
            assertEquals(cyclingMinutes + itinerary.get(1).getTimeTakenInMinutes(), route.getTotalTime(), 1e-9);
        } finally {
            WalkMeasurements.elevationServicePrimary = previous;
        }
    }

    /** Regression: a missing first elevation counted as a climb from -1, and the last section ended at the height of its start. */
    @Test
    void sectionsClimbFromTheFirstKnownElevationAndEndAtTheLastPoint() {
        // Ridge Road's first point has elevation -1 (unknown), so its climb counts only from 100
        // to 120, which is 20. Creek Track starts at Ridge Road's end point (120) and drops to 90,
        // a descent of 30.
        Street ridge = street("Ridge Road", location(0, -1), location(1, 100), location(2, 120));
        Street creek = street("Creek Track", ridge.getEnd(), location(3, 90));

        // Two streets with different names become two sections, in order.
        List<RouteSection> sections = new RouteSectionGenerator().getRouteSections(List.of(ridge, creek));

        assertEquals(20, sections.get(0).totalClimb);
        assertEquals(100, sections.get(0).minimumElevation);
        assertEquals(120, sections.get(0).endElevation);
        assertEquals(120, sections.get(1).startElevation);
        assertEquals(30, sections.get(1).totalDescent);
        assertEquals(90, sections.get(1).endElevation);
    }

    /**
     * Each step moves 0.001 degrees east along one latitude; the elevation is set directly on the
     * location.
     */
    private static Location location(int step, int elevation) {
        Location location = new Location(-34.04, 151.05 + step * 0.001);
        location.setElevation(elevation);
        return location;
    }

    /**
     * The first and last locations become the street's ends. The node list omits the start but
     * includes the end.
     */
    private static Street street(String name, Location... locations) {
        Street street = new Street();
        street.setName(name);
        street.setStartAndEndLocation(locations[0], locations[locations.length - 1]);
        street.setStreetNodes(List.of(locations).subList(1, locations.length));
        return street;
    }

    /**
     * Sums whole-metre street lengths to give the expected walking time above.
     */
    private static int lengthInMetres(List<Street> streets) {
        int result = 0;
        for (Street street : streets) {
            result += street.getLengthInMetres();
        }
        return result;
    }
}
