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
        ElevationService previous = WalkMeasurements.elevationServicePrimary;
        // Route measurements ask an elevation service; this one knows no elevations.
        WalkMeasurements.elevationServicePrimary = (ElevationService) Proxy.newProxyInstance(ElevationService.class.getClassLoader(),
                new Class<?>[] {ElevationService.class}, (proxy, method, args) -> method.getReturnType() == int.class ? -1 : null);
        try {
            // Loftus Avenue west of the highway to the end, then the walking track
            Route route = adventure.addNewRoute("Walk");
            WalkCompiler walkCompiler = route.getWalkCompiler();
            walkCompiler.setFirstStreet(streetMap.nearestStreet(new CoordinateImpl(-34.0400, 151.0460),
                    walkCompiler.getWaterwayFilter()));
            walkCompiler.continueWalk(new CoordinateImpl(-34.0368, 151.0702));
            LocalDateTime start = LocalDateTime.of(2024, 3, 7, 8, 0);
            route.setStartTime(start);

            List<ItinerarySection> itinerary = route.getItinerary();
            assertEquals(2, itinerary.size());
            assertEquals("Loftus Avenue", itinerary.get(0).getRouteSection().label);
            assertEquals("Loftus Walking Track", itinerary.get(1).getRouteSection().label);
            // walking at 5 km/h on the paved avenue: 12 minutes a kilometre
            double walkingMinutes = itinerary.get(0).getTimeTakenInMinutes();
            assertEquals(lengthInMetres(itinerary.get(0).getRouteSection().streets) * 12 / 1000.0, walkingMinutes, 0.02);
            assertEquals(start, itinerary.get(0).getStartTime());
            assertEquals(start.plusSeconds(Math.round(walkingMinutes * 60)), itinerary.get(1).getStartTime());
            double trackWalkingMinutes = itinerary.get(1).getTimeTakenInMinutes();
            assertEquals(walkingMinutes + trackWalkingMinutes, route.getTotalTime(), 1e-9);

            // The Transport column: as RouteItineraryPanel's table model sets it.
            itinerary.get(0).setMobilityType(MobilityType.MOUNTAIN_BIKE);
            route.updateWalkMeasurements();
            double cyclingMinutes = itinerary.get(0).getTimeTakenInMinutes();
            assertEquals(walkingMinutes / 5, cyclingMinutes, 0.02);
            assertEquals(start.plusSeconds(Math.round(cyclingMinutes * 60)), itinerary.get(1).getStartTime());
            // the track has no choice of its own, so it is cycled too
            assertTrue(itinerary.get(1).getTimeTakenInMinutes() < trackWalkingMinutes);
        } finally {
            WalkMeasurements.elevationServicePrimary = previous;
        }
    }

    private static int lengthInMetres(List<Street> streets) {
        int result = 0;
        for (Street street : streets) {
            result += street.getLengthInMetres();
        }
        return result;
    }
}
