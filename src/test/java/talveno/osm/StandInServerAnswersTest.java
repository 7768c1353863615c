/*
 * Starts the local StandInServer on a free port, serving files from stubs/data. Servers.PROPERTY
 * points at it for the whole class, and three fetchers read from it: Overpass map XML, SRTM
 * elevations and a slippy map tile. The property is set before any test runs and cleared after all
 * of them, so every request in between goes to the local server.
 */
package talveno.osm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import talveno.osm.elevation.ElevationData;
import talveno.osm.elevation.ElevationsListener;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.FileSRTMCache;
import talveno.osm.elevationsrtm.MemoryElevationSRTMTileCache;
import talveno.osm.elevationsrtm.SRTM3URLGenerator;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;
import talveno.osm.mapfetch.OSMXMLParser;
import talveno.osm.slippymaps.InternetSlippyTileFetcher;
import talveno.osm.slippymaps.SlippyTileNumber;
import talveno.stubs.StandInServer;

/**
 * The program's own fetchers read what the stand-in server answers through the talveno.servers setting.
 */
class StandInServerAnswersTest {
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port. The real port is read back from getAddress to
        // build the property.
        server = StandInServer.start(0, new File("stubs/data"));
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        // System properties are JVM-wide, so the setting is removed to keep later test classes
        // from reaching a server that is about to stop.
        System.clearProperty(Servers.PROPERTY);
        server.stop(0);
    }

    @Test
    void mapDataElevationsAndTilesComeFromTheStandIn(@TempDir File directory) throws Exception {
        // The XML is turned back into UTF-8 bytes and parsed into a graph. The stub data must
        // contain a street named Loftus Avenue.
        String xml = new OSMOverpassMapDownloader(30000).getXML(new GeoRectangle(-34.06, 151.04, 0.04, 0.03));
        OSMXMLParser parser = new OSMXMLParser();
        parser.addToGraph(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertTrue(parser.getGraph().edgeSet().stream().anyMatch(street -> street.getName().equals("Loftus Avenue")));

        ElevationServiceSRTM srtm = new ElevationServiceSRTM(new MemoryElevationSRTMTileCache(2),
                new FileSRTMCache(directory, 1201), new SRTM3URLGenerator());
        srtm.enableElevationFetching();
        // The download runs apart from the test thread. The latch counts the area callback, and
        // the test waits up to 60 seconds for it.
        CountDownLatch downloaded = new CountDownLatch(1);
        srtm.addElevationDownloadListener(new ElevationsListener() {
            @Override
            public void elevationsDownloaded(GeoRectangle area) {
                downloaded.countDown();
            }

            @Override
            public void elevationsDownloaded(Set<ElevationData> elevations) {
            }
        });
        CoordinateImpl loftus = new CoordinateImpl(-34.045, 151.05);
        srtm.queueAreaDownload(new GeoRectangle(-34.05, 151.04, 0.02, 0.01));
        assertTrue(downloaded.await(60, TimeUnit.SECONDS));
        // The elevation is read only after the area callback. A non-negative value shows data came
        // from the download, since missing data yields negative values in
        // ElevationServiceSRTMTest.
        assertTrue(srtm.getElevation(loftus) >= 0);

        // The fetcher is built with the public OSM tile host, but the property sends the request
        // to the local server. The tile has x 1884, y 1229 at zoom 11, and its image is 256 pixels
        // wide.
        try (InputStream tile = new InternetSlippyTileFetcher("https://tile.openstreetmap.org").getTile(new SlippyTileNumber(1884, 1229, 11))) {
            BufferedImage image = ImageIO.read(tile);
            assertEquals(256, image.getWidth());
        }
    }
}
