package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.ElevationServiceSmoothedSRTM;
import talveno.osm.elevationsrtm.FileSRTMCache;
import talveno.osm.elevationsrtm.MemoryElevationSRTMTileCache;
import talveno.osm.elevationsrtm.SRTM3URLGenerator;

class WalkMeasurementsTest {

    @Test
    void climbAndDescentOfAStreetComeFromTheSRTMTile(@TempDir File directory) throws IOException {
        // tile S34E151 where the sample x columns east of the west edge, y rows south of the north edge, is 2x + 25y
        ByteBuffer tile = ByteBuffer.allocate(2 * 1201 * 1201);
        for (int y = 0; y < 1201; y++) {
            for (int x = 0; x < 1201; x++) {
                tile.putShort((short) (2 * x + 25 * y));
            }
        }
        Files.write(new File(directory, "S34E151.hgt").toPath(), tile.array());
        ElevationServiceSRTM srtm = new ElevationServiceSRTM(new MemoryElevationSRTMTileCache(1),
                new FileSRTMCache(directory, 1201), new SRTM3URLGenerator());

        // from column 100 on row 600 (15200 m) up to between the samples at column 400.5, row 600.2
        // (15806 m smoothed), then down to column 250 on row 600 (15500 m)
        Location start = new Location(-33.5, 151 + 100 / 1200.0);
        Location middle = new Location(-33.5 - 0.2 / 1200.0, 151 + 400.5 / 1200.0);
        Location end = new Location(-33.5, 151 + 250 / 1200.0);
        Street street = new Street();
        street.setStartAndEndLocation(start, end);
        street.setStreetNodes(List.of(middle, end));

        ElevationService previous = WalkMeasurements.elevationServicePrimary;
        WalkMeasurements.elevationServicePrimary = new ElevationServiceSmoothedSRTM(srtm);
        try {
            WalkMeasurements walkMeasurements = new WalkMeasurements(List.of(street));

            assertEquals(606, walkMeasurements.getTotalClimb());
            assertEquals(306, walkMeasurements.getTotalDescent());
        } finally {
            WalkMeasurements.elevationServicePrimary = previous;
        }
    }

    /** Regression: a point of unknown elevation after a known one made a descent of that elevation plus one. */
    @Test
    void unknownElevationMakesNoDescentInTheCyclingDistance() {
        ElevationService previous = WalkMeasurements.elevationServicePrimary;
        // an elevation service that knows no elevations, so only those set on the points count
        WalkMeasurements.elevationServicePrimary = (ElevationService) Proxy.newProxyInstance(ElevationService.class.getClassLoader(),
                new Class<?>[] {ElevationService.class}, (proxy, method, args) -> method.getReturnType() == int.class ? -1 : null);
        try {
            // two streets on the same level 100 m ground, one with the middle point's elevation unknown
            int flat = new WalkMeasurements(List.of(levelStreet(100))).getEquivalentCyclingDistance();
            int withGap = new WalkMeasurements(List.of(levelStreet(-1))).getEquivalentCyclingDistance();

            assertEquals(flat, withGap);
        } finally {
            WalkMeasurements.elevationServicePrimary = previous;
        }
    }

    private static Street levelStreet(int middleElevation) {
        Location start = new Location(-34.04, 151.05);
        Location middle = new Location(-34.04, 151.055);
        Location end = new Location(-34.04, 151.06);
        start.setElevation(100);
        middle.setElevation(middleElevation);
        end.setElevation(100);
        Street street = new Street();
        street.setStartAndEndLocation(start, end);
        street.setStreetNodes(List.of(middle, end));
        return street;
    }
}
