package talveno.adventure.elevation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.ToIntFunction;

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
        ElevationService slope = service(coordinate -> (int) Math.round((bounds.getMaxY() - coordinate.getLatitude()) / bounds.getHeight() * 256));

        BufferedImage image = new CreateContours().createContours(tile, slope);

        for (int row = 20; row <= 220; row += 20) {
            for (int x : new int[]{2, 128, 253}) {
                assertTrue(alpha(image, x, row) > 0, "line at row " + row + ", x " + x);
                assertEquals(0, alpha(image, x, row - 10), "nothing at row " + (row - 10) + ", x " + x);
            }
        }
    }

    /** Regression: unknown heights (-3000) were taken as heights, drawing every level along the edge of the known data. */
    @Test
    void unknownHeightsMakeNoLevelsAndNoLines() {
        SlippyTileNumber tile = new SlippyTileNumber(15000, 9000, 14);
        GeoRectangle bounds = tile.getBounds().asGeoRectangle();
        // the western half unknown; the eastern half rises 1 m per pixel row southwards from 100
        ElevationService halfSlope = service(coordinate -> coordinate.getLongitude() < bounds.getLongitude() + bounds.getWidth() / 2 ? -3000
                : 100 + (int) Math.round((bounds.getMaxY() - coordinate.getLatitude()) / bounds.getHeight() * 256));

        BufferedImage image = new CreateContours().createContours(tile, halfSlope);

        for (int row = 20; row <= 220; row += 20) {
            assertTrue(alpha(image, 200, row) > 0, "line at row " + row);
            for (int x = 0; x < 256; x++) {
                assertEquals(0, alpha(image, x, row - 10), "nothing at row " + (row - 10) + ", x " + x);
            }
        }
    }

    private static ElevationService service(ToIntFunction<Coordinate> heights) {
        return new ElevationService() {
            @Override
            public int getElevation(Coordinate coordinate) {
                return heights.applyAsInt(coordinate);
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
                return "heights";
            }

            @Override
            public void addElevationDownloadListener(ElevationsListener elevationsListener) {
            }
        };
    }

    private static int alpha(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) >>> 24;
    }
}
