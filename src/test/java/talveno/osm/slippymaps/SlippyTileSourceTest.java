/*
 * Runs a local HTTP server that answers /tile/5/11/7 with a blank 256 by 256 PNG and gives 404
 * elsewhere, with Servers.PROPERTY pointing tile requests at it. The first load through
 * SlippyTileSource fetches the tile, stores it in DiskSlippyFileCache and notifies the listener. A
 * second source on the same cache reads from disk without a request. A missing tile gives null and
 * a failure event.
 */
package talveno.osm.slippymaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.osm.Servers;
import talveno.osm.mappanel.TileDownloadListener;

class SlippyTileSourceTest {
    @TempDir
    File cacheDir;

    @Test
    void fetchesThroughTheServerSettingThenReadsFromDisk() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
        List<String> paths = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context receives every path, and each one is recorded to count requests.
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            boolean known = exchange.getRequestURI().getPath().equals("/tile/5/11/7");
            // A length of -1 tells HttpServer the 404 reply has no body.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? png.size() : -1);
            if (known) {
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            List<String> events = new ArrayList<>();
            TileDownloadListener listener = new TileDownloadListener() {
                @Override
                public void tileDownloaded(SlippyTileNumber tile) {
                    events.add("ok " + tile);
                }

                @Override
                public void downloadFailed(SlippyTileNumber tile) {
                    events.add("failed " + tile);
                }
            };
            DiskSlippyFileCache cache = new DiskSlippyFileCache(cacheDir);
            SlippyTileSource source = new SlippyTileSource("Test", cache, 10,
                    new InternetSlippyTileFetcher("https://tiles.example.org/tile/{z}/{y}/{x}"), listener, 17);
            // x 7, y 11, zoom 5 gives the request path /tile/5/11/7, and the tile prints as
            // 5/7/11.
            SlippyTileNumber tile = new SlippyTileNumber(7, 11, 5);

            assertNotNull(source.loadTile(tile, false));
            // A positive date added shows the fetched tile was written to the disk cache.
            assertTrue(cache.getDateAdded(tile) > 0);
            // A second source on the same folder finds the tile on disk without asking the server
            SlippyTileSource again = new SlippyTileSource("Test", cache, 10,
                    new InternetSlippyTileFetcher("https://tiles.example.org/tile/{z}/{y}/{x}"), null, 17);
            // The second source has a null listener, so only the first source's listener produces
            // events.
            assertNotNull(again.loadTile(tile, false));
            assertNull(source.loadTile(new SlippyTileNumber(8, 11, 5), false));

            // Only two requests reach the server, so the second source's load was served from
            // disk.
            assertEquals(List.of("/tile/5/11/7", "/tile/5/11/8"), paths);
            assertEquals(List.of("ok 5/7/11", "failed 5/8/11"), events);
        } finally {
            System.clearProperty(Servers.PROPERTY);
            server.stop(0);
        }
    }
}
