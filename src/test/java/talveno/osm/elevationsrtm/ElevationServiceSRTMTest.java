/*
 * Tests ElevationServiceSRTM with a synthetic SRTM3 tile of 1201 by 1201 shorts whose value
 * encodes its column and row. One test stores the tile straight into the disk cache and reads a
 * point. The other serves the tile zipped from a local HTTP server that holds its reply on a
 * latch. That lets the test check the value returned before queuing, while the download is held,
 * and after it, plus the area given to the listener.
 */
package talveno.osm.elevationsrtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.Servers;
import talveno.osm.elevation.ElevationData;
import talveno.osm.elevation.ElevationsListener;

class ElevationServiceSRTMTest {
    /**
     * Samples per side of a one-degree SRTM3 tile, so 1200 steps span one degree.
     */
    private static final int SIZE = 1201;

    /**
     * Every sample is 2x + 25y, so a wrong column or row shows in the value.
     */
    static byte[] createTile() {
        // Two bytes per sample. ByteBuffer writes big-endian by default, row by row with x varying
        // fastest. The largest value is 2 * 1200 + 25 * 1200 = 32400, which still fits in a short.
        ByteBuffer buffer = ByteBuffer.allocate(2 * SIZE * SIZE);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                buffer.putShort((short) (2 * x + 25 * y));
            }
        }
        return buffer.array();
    }

    @Test
    void readsTheSampleAtTheRightIndex(@TempDir File directory) throws IOException {
        FileSRTMCache diskCache = new FileSRTMCache(directory, SIZE);
        // The tile at (-34, 151) covers latitudes -34 to -33. The point -33.25 lies 0.25 degrees
        // below the north edge, giving 0.25 * 1200 = 300 rows. It lies 0.75 degrees east of 151,
        // giving 900 columns, so the value is 1800 + 7500 = 9300.
        diskCache.store(new TilePoint(-34, 151), createTile());
        ElevationServiceSRTM service = new ElevationServiceSRTM(new MemoryElevationSRTMTileCache(2), diskCache, new SRTM3URLGenerator());

        // a quarter of the tile down from the north edge, three quarters across from the west: x 900, y 300
        assertEquals(2 * 900 + 25 * 300, service.getElevation(new CoordinateImpl(-33.25, 151.75)));
    }

    @Test
    void downloadsAMissingTileAndTellsTheListener(@TempDir File directory) throws Exception {
        // The handler waits on this latch, so the test can read elevations while the download is
        // still in progress.
        CountDownLatch serve = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This is the path the SRTM3 URL generator requests for tile S34E151.
        server.createContext("/srtm/version2_1/SRTM3/Australia/S34E151.hgt.zip", exchange -> {
            try {
                serve.await();
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt while waiting is wrapped
                // in one.
                throw new IOException(e);
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                zip.putNextEntry(new ZipEntry("S34E151.hgt"));
                zip.write(createTile());
            }
            // The zip is built in memory first, so its exact length can be sent in the headers.
            exchange.sendResponseHeaders(200, zipped.size());
            try (OutputStream out = exchange.getResponseBody()) {
                zipped.writeTo(out);
            }
        });
        server.start();
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            ElevationServiceSRTM service = new ElevationServiceSRTM(new MemoryElevationSRTMTileCache(2),
                    new FileSRTMCache(directory, SIZE), new SRTM3URLGenerator());
            AtomicReference<GeoRectangle> downloaded = new AtomicReference<>();
            CountDownLatch told = new CountDownLatch(1);
            service.addElevationDownloadListener(new ElevationsListener() {
                @Override
                public void elevationsDownloaded(GeoRectangle areaDownloaded) {
                    downloaded.set(areaDownloaded);
                    told.countDown();
                }

                @Override
                public void elevationsDownloaded(Set<ElevationData> elevationDataDownloaded) {
                }
            });
            service.enableElevationFetching();
            CoordinateImpl point = new CoordinateImpl(-33.25, 151.75);

            // With no tile on disk and nothing queued, the service returns -3000. Once the area is
            // queued but the reply is still held, it returns -2000.
            assertEquals(-3000, service.getElevation(point));
            service.queueAreaDownload(GeoRectangle.getBoundingBoxFromCentre(-33.25, 151.75, 10));
            assertEquals(-2000, service.getElevation(point));
            serve.countDown();

            assertTrue(told.await(20, TimeUnit.SECONDS));
            // The listener gets the whole one-degree tile with its south-west corner at (-34,
            // 151), not the small box that was queued.
            assertEquals(-34.0, downloaded.get().getLatitude());
            assertEquals(151.0, downloaded.get().getLongitude());
            assertEquals(1.0, downloaded.get().getWidth());
            assertEquals(1.0, downloaded.get().getHeight());
            // After the callback, the point reads 9300 from the downloaded tile, matching the
            // disk-cache test.
            assertEquals(2 * 900 + 25 * 300, service.getElevation(point));
        } finally {
            System.clearProperty(Servers.PROPERTY);
            server.stop(0);
        }
    }
}
