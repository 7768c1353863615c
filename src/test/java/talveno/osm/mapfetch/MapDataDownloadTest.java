/*
 * Serves the junction.osm resource from a local Overpass interpreter endpoint and downloads one
 * zoom-11 tile through OSMOverpassMapDownloader. The XML is stored in a FileOSMTileCache, read
 * back into OSMXMLParser, and routed across as a StreetMap. The test checks the bbox sent in the
 * query, the final progress value, that ways are split into streets at junctions, and which ways
 * and points of interest stay outside the graph.
 */
package talveno.osm.mapfetch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.adventure.StreetMap;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Servers;
import talveno.osm.Street;
import talveno.osm.slippymaps.SlippyTileNumber;

class MapDataDownloadTest {
    /**
     * JUnit supplies a fresh temporary folder for the tile cache.
     */
    @TempDir
    File cacheFolder;

    @Test
    void downloadedTileIsRoutedAlongItsStreets() throws Exception {
        byte[] osm = getClass().getResourceAsStream("junction.osm").readAllBytes();
        List<String> queries = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/interpreter", exchange -> {
            // Each query string is kept so the bbox sent can be checked after the server has
            // stopped.
            queries.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, osm.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(osm);
            }
        });
        server.start();
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        // This is the zoom-11 tile containing (-34.05, 151.05). Its bounds become the box that is
        // downloaded and cached.
        SlippyTileNumber tile = SlippyTileNumber.getSlippyTileFromLatLng(-34.05, 151.05, 11);
        GeoRectangle box = tile.getBounds().asGeoRectangle();
        List<Double> progress = new ArrayList<>();
        OSMXMLParser parser = new OSMXMLParser();
        try {
            OSMOverpassMapDownloader downloader = new OSMOverpassMapDownloader(5000);
            downloader.setProgressListener(progress::add);
            FileOSMTileCache cache = new FileOSMTileCache(cacheFolder);
            // The XML goes into the disk cache and is parsed from the cached stream, so the parse
            // also covers the cache round trip.
            cache.addTile(tile, downloader.getXML(box));
            try (InputStream in = cache.getOSMDataAsStream(tile)) {
                parser.addToGraph(in);
            }
        } finally {
            // Cleared in finally so a failed download leaves no redirect for other tests.
            System.clearProperty(Servers.PROPERTY);
            server.stop(0);
        }
        // The bbox lists the south latitude and west longitude, then max Y and max X, and closes
        // with a bracket. The query itself is the failure message, so a mismatch shows what was
        // sent.
        assertTrue(queries.get(0).contains("bbox:" + box.getLatitude() + "," + box.getLongitude() + ","
                + box.getMaxY() + "," + box.getMaxX() + "]"), queries.get(0));
        assertEquals(100.0, progress.get(progress.size() - 1));

        // Each way section between junctions is a street each way; the park is not in the graph.
        StreetMap streetMap = new StreetMap(parser.getGraph(), parser.getAllLocations(), List.of(tile));
        // Six edges means three way sections between junctions, each turned into one street per
        // direction.
        assertEquals(6, streetMap.getGraph().edgeSet().size());
        // node builds Locations at (0, 0) that carry only an ID. Dijkstra still finds the graph's
        // vertices with them, so an ID-bearing Location matches by its ID.
        GraphPath<Location, Street> route = DijkstraShortestPath.findPathBetween(streetMap.getGraph(), node("3"), node("5"));
        List<String> streets = new ArrayList<>();
        List<String> nodes = new ArrayList<>(List.of("3"));
        for (Street street : route.getEdgeList()) {
            streets.add(street.getId());
            // Each street lists its locations from its start. Skipping the first avoids repeating
            // the previous street's end, so the list reads 3, 2, 4, 5.
            street.getAllLocations().stream().skip(1).forEach(location -> nodes.add(location.getOpenStreetMapID()));
        }
        assertEquals(List.of("10", "11"), streets);
        assertEquals(List.of("3", "2", "4", "5"), nodes);
        assertEquals("Corner Park", parser.getNonGraphWays().get(0).getName());
        assertEquals("Corner Tap", parser.getPointsOfInterest().get(0).getTagValue("name"));
    }

    /**
     * Builds a Location used only as a lookup key, matched through its OpenStreetMap ID.
     */
    private static Location node(String id) {
        Location location = new Location(0, 0);
        location.setID(id);
        return location;
    }
}
