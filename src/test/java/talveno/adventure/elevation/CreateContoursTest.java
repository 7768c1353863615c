package talveno.adventure.elevation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;
import talveno.osm.slippymaps.SlippyTileNumber;

class CreateContoursTest {

    @Test
    void drawsAContourLineAcrossTheSlopeEvery20Metres() {
        SlippyTileNumber tile = new SlippyTileNumber(15000, 9000, 14);
        GeoRectangle bounds = tile.getBounds().asGeoRectangle();
        // rises 1 m per pixel row southwards, from 0 at the north edge to 255
        ElevationService slope = new ElevationService() {
            @Override
            public int getElevation(Coordinate coordinate) {
                return (int) Math.round((bounds.getMaxY() - coordinate.getLatitude()) / bounds.getHeight() * 256);
            }

            @Override
            public int getElevation(Location location) {
                return getElevation((Coordinate) location);
            }

            @Override
            public void queueAreaDownload(GeoRectangle area) {
            }

            @Override
            public String getName() {
                return "slope";
            }

            @Override
            public void addElevationDownloadListener(ElevationsListener elevationsListener) {
            }
        };

        BufferedImage image = new CreateContours().createContours(tile, slope);

        for (int row = 20; row <= 220; row += 20) {
            for (int x : new int[]{2, 128, 253}) {
                assertTrue(alpha(image, x, row) > 0, "line at row " + row + ", x " + x);
                assertEquals(0, alpha(image, x, row - 10), "nothing at row " + (row - 10) + ", x " + x);
            }
        }
    }

    private static int alpha(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) >>> 24;
    }
}
