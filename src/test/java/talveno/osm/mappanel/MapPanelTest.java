/*
 * Builds an 800 by 600 MapPanel over a temporary cache root and checks pixel and coordinate
 * conversion at three zooms, and the slippy tile holding Sydney. It also checks that press, drag
 * and release pans the map and notifies navigation listeners without reporting a click. Finally it
 * checks that a popup-trigger press reaches press listeners and records its coordinate. Mouse
 * events go through dispatchEvent, so they pass through the panel's own handlers.
 */
package talveno.osm.mappanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.slippymaps.SlippyTileNumber;

class MapPanelTest {
    @TempDir
    File cacheRoot;

    private MapPanel createPanel(NavigationLocation start) {
        MapPanel mapPanel = new MapPanel(start, cacheRoot);
        // The panel is never shown, so its size is set by hand. The centre pixel (400, 300)
        // follows from this size.
        mapPanel.setSize(800, 600);
        return mapPanel;
    }

    @Test
    void pixelAndCoordinateConvertBothWays() {
        Coordinate sydney = new CoordinateImpl(-33.8688, 151.2093);
        for (int zoom : new int[]{3, 10, 17}) {
            MapPanel mapPanel = createPanel(new NavigationLocation(0, 0, zoom));
            // After centring on Sydney, its pixel is the panel's middle within one pixel. Pixel
            // (123, 456) must round-trip exactly at zooms 3, 10 and 17.
            mapPanel.scrollToCentreCoordinate(sydney, zoom);
            Point centre = mapPanel.getPixelPoint(sydney);
            assertEquals(400, centre.getX(), 1);
            assertEquals(300, centre.getY(), 1);
            Coordinate back = mapPanel.getCoordinate(123, 456);
            Point point = mapPanel.getPixelPoint(back);
            assertEquals(123, point.getX());
            assertEquals(456, point.getY());
        }
    }

    @Test
    void tileOfSydney() {
        SlippyTileNumber tile = SlippyTileNumber.getSlippyTileFromLatLng(-33.8688, 151.2093, 10);
        // Sydney's longitude gives (151.2093 + 180) / 360 * 1024 ≈ 942.1, so column 942 at zoom
        // 10.
        assertEquals(new SlippyTileNumber(942, 614, 10), tile);
        assertTrue(tile.getBounds().asGeoRectangle().contains(new CoordinateImpl(-33.8688, 151.2093)));
    }

    @Test
    void dragPansAndIsNotAClick() {
        MapPanel mapPanel = createPanel(new NavigationLocation(-33.8, 151.0, 12));
        List<NavigationLocation> heard = new ArrayList<>();
        mapPanel.addNavigationListener(heard::add);
        List<Double> clicks = new ArrayList<>();
        mapPanel.addMapPanelMouseListener(new MapPanelMouseAdapter() {
            @Override
            public void mouseClicked(double lat, double lng, MouseEvent e) {
                clicks.add(lat);
            }
        });
        // The map point under the press is recorded before the drag. After moving the mouse 50
        // right and 20 down, that point must lie under (150, 120).
        Coordinate grabbed = mapPanel.getCoordinate(100, 100);

        mouse(mapPanel, MouseEvent.MOUSE_PRESSED, 100, 100);
        mouse(mapPanel, MouseEvent.MOUSE_DRAGGED, 150, 120);
        mouse(mapPanel, MouseEvent.MOUSE_RELEASED, 150, 120);
        // Swing sends a click after the release, and this click must not reach mouseClicked
        // listeners once the mouse has been dragged.
        mouse(mapPanel, MouseEvent.MOUSE_CLICKED, 150, 120);

        Point now = mapPanel.getPixelPoint(grabbed);
        assertEquals(150, now.getX());
        assertEquals(120, now.getY());
        assertFalse(heard.isEmpty());
        // The last navigation event must equal the panel's current location after the pan.
        assertEquals(mapPanel.getNavigationLocation(), heard.get(heard.size() - 1));
        assertTrue(clicks.isEmpty());
    }

    @Test
    void pressThatOpensThePopupReachesTheListenersAndNamesThePoint() {
        MapPanel mapPanel = createPanel(new NavigationLocation(-33.8, 151.0, 12));
        List<Double> pressedLatitudes = new ArrayList<>();
        mapPanel.addMapPanelMouseListener(new MapPanelMouseAdapter() {
            @Override
            public void mousePressed(double lat, double lng, MouseEvent e) {
                pressedLatitudes.add(lat);
            }
        });
        // Swing asks for the popup's place with the press that opens it, and passes the press on to no listener.
        mapPanel.getPopupLocation(new MouseEvent(mapPanel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, 200, 50, 1, true, MouseEvent.BUTTON3));

        // The expected coordinate comes from the same pixel (200, 50). The press listener must
        // have received its latitude exactly once, and the stored trigger coordinate must carry
        // its longitude.
        Coordinate expected = mapPanel.getCoordinate(200, 50);
        assertEquals(List.of(expected.getLatitude()), pressedLatitudes);
        assertEquals(expected.getLongitude(), mapPanel.getPopupMenuTriggerCoordinate().getLongitude(), 1e-9);
    }

    private static void mouse(MapPanel mapPanel, int id, int x, int y) {
        // Press and drag carry BUTTON1_DOWN_MASK because the button is held. Release and click
        // carry none because it is up by then.
        int modifiers = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        mapPanel.dispatchEvent(new MouseEvent(mapPanel, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1));
    }
}
