package talveno.adventure.abels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jgrapht.graph.DirectedWeightedPseudograph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.adventure.PointsOfInterest;
import talveno.adventure.StreetMap;
import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.Servers;
import talveno.osm.Street;

class AbelFinderTest {

    @Test
    void findsPeaksWithProminence() {
        // Two cones on a 40 x 21 grid: 500 m at (10,10) and 405 m at (30,10), 20 m lower per cell;
        // the saddle between them is 260 m.
        int[][] grid = new int[40][21];
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 21; y++) {
                int distanceToA = Math.max(Math.abs(x - 10), Math.abs(y - 10));
                int distanceToB = Math.max(Math.abs(x - 30), Math.abs(y - 10));
                grid[x][y] = Math.max(0, Math.max(500 - 20 * distanceToA, 405 - 20 * distanceToB));
            }
        }
        ElevationData elevationData = new ElevationData(grid, -33.0, 150.0, 1200);
        // Named through the map data's points of interest, as "Calculate Abels..." does.
        Location alpha = new Location(-33.0084, 150.0084);
        alpha.addTag("natural", "peak");
        alpha.addTag("name", "Mount Alpha");
        StreetMap streetMap = new StreetMap(new DirectedWeightedPseudograph<>(Street.class), List.of(), List.of());
        AbelNamer namer = new AbelNamer(new PointsOfInterest(List.of(alpha), streetMap, List.of()));

        AbelFinder finder = new AbelFinder(elevationData, namer);
        finder.setMinimumElevation(100);
        finder.setMinimumProminence(100);
        List<Abel> abels = finder.findAbels();

        assertEquals(2, abels.size());
        assertEquals("Mount Alpha", abels.get(0).getName());
        assertEquals(500, abels.get(0).getElevation());
        // Nothing higher within the 500 m search limit: the highest step tried.
        assertEquals(490, abels.get(0).getProminence());
        assertEquals("Unknown", abels.get(1).getName());
        assertEquals(405, abels.get(1).getElevation());
        // 405 - 260 = 145, reported as the next 10 m step.
        assertEquals(150, abels.get(1).getProminence());
    }

    @Test
    void findsPeaksBelowTheDefaultProminenceAndRechecksThem() {
        // Cones of 500 m at (10,10) and 480 m at (24,10), 20 m lower per cell: the saddle between
        // them is 360 m, so the lower peak stands 120 m clear.
        int[][] grid = new int[40][21];
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 21; y++) {
                int distanceToA = Math.max(Math.abs(x - 10), Math.abs(y - 10));
                int distanceToB = Math.max(Math.abs(x - 24), Math.abs(y - 10));
                grid[x][y] = Math.max(0, Math.max(500 - 20 * distanceToA, 480 - 20 * distanceToB));
            }
        }
        ElevationData elevationData = new ElevationData(grid, -33.0, 150.0, 1200);
        AbelFinder finder = new AbelFinder(elevationData, null);
        finder.setMinimumElevation(100);
        finder.setMinimumProminence(100);
        List<Abel> abels = finder.findAbels();

        assertEquals(2, abels.size());
        assertEquals(500, abels.get(0).getElevation());
        assertEquals(480, abels.get(1).getElevation());

        // A fresh finder rechecks them at 130 m: the lower peak reaches higher ground over the saddle.
        AbelFinder rechecker = new AbelFinder(elevationData, null);
        rechecker.setMinimumElevation(100);
        rechecker.setMinimumProminence(130);
        List<Abel> rechecked = rechecker.recheckAbels(abels);
        assertEquals(1, rechecked.size());
        assertEquals(500, rechecked.get(0).getElevation());
    }

    @Test
    void aCutOffPeakDownloadLeavesNoPeakFile(@TempDir Path dir) throws Exception {
        // The answer breaks off after its first chunk.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write("<osm><node id=\"1\"".getBytes(StandardCharsets.UTF_8));
            body.flush();
            throw new IOException("cut off");
        });
        server.start();
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            AbelCalculator calculator = new AbelCalculator(AbelRunner.createSRTM3ElevationService(dir.toFile()), dir.toFile(), 1);
            assertThrows(IOException.class, () -> calculator.createAbelFinder(new CoordinateImpl(-34.04, 151.05), 5, false, null));
            try (var files = Files.list(dir.resolve("peaks"))) {
                assertEquals(0, files.count());
            }
        } finally {
            System.clearProperty(Servers.PROPERTY);
            server.stop(0);
        }
    }
}
