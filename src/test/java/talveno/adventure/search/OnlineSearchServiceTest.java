package talveno.adventure.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import talveno.osm.GeoRectangle;
import talveno.osm.Servers;
import talveno.stubs.StandInServer;

class OnlineSearchServiceTest {
    @Test
    void searchFindsTheSamplePlaceWithItsBoundingBox() throws Exception {
        // Port 0 picks a free port, read back with getAddress().getPort().
        HttpServer server = StandInServer.start(0, new File("stubs/data"));
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // The space goes out as "+", the match ignores case.
            List<SearchResult> results = new OnlineSearchService().search("fire TRAIL");

            assertEquals(1, results.size());
            assertEquals("Loftus Fire Trail, Sutherland Shire, New South Wales, Australia", results.get(0).getName());
            GeoRectangle box = results.get(0).getViewWindow();
            // The view window's latitude and longitude are its low corner and getMaxY and getMaxX
            // its high one: latitude -34.062 to -34.05, longitude 151.05 to 151.068, each to
            // within 1e-9.
            assertEquals(-34.062, box.getLatitude(), 1e-9);
            assertEquals(151.05, box.getLongitude(), 1e-9);
            assertEquals(-34.05, box.getMaxY(), 1e-9);
            assertEquals(151.068, box.getMaxX(), 1e-9);
        } finally {
            System.clearProperty(Servers.PROPERTY);
            server.stop(0);
        }
    }
}
