/*
 * Answers elevation queries by finding the tile block through the wrapped SRTM service and
 * blending the grid samples around the point. A tile without a block, or a void among the four
 * samples, gets the wrapped service's own answer instead. Download queueing and listeners are
 * handed straight to the wrapped service.
 */
package talveno.osm.elevationsrtm;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

/**
 * Interpolates bilinearly between the four samples around a point, so elevations change smoothly
 * along a street instead of in steps. Tiles, downloads and listeners are those of the wrapped
 * service.
 */
public class ElevationServiceSmoothedSRTM implements ElevationService {
    /**
     * A sample with this value has no data, and any of the four corners holding it would make the
     * blend meaningless.
     */
    private static final int VOID = -32768;
    private final ElevationServiceSRTM elevationServiceSRTM;

    public ElevationServiceSmoothedSRTM(ElevationServiceSRTM elevationServiceSRTM) {
        this.elevationServiceSRTM = elevationServiceSRTM;
    }

    @Override
    public int getElevation(Coordinate coordinate) {
        TilePoint tilePoint = TilePoint.calculateTilePoint(coordinate);
        ElevationBlock block = elevationServiceSRTM.getBlock(tilePoint);
        if (block == null) {
            return elevationServiceSRTM.getMissingTileAnswer(tilePoint);
        }
        // With n samples a side there are n - 1 gaps across the degree; for example, 1201 samples
        // give 1200 intervals.
        int intervals = block.getRowLengthInPoints() - 1;
        double column = (coordinate.getLongitude() - tilePoint.getLongitude()) * intervals;
        // Rows run southward from the tile's north edge at latitude + 1, so for -33.2 in tile -34
        // the row is (-33 + 33.2) * 1200 = 240.
        double row = (tilePoint.getLatitude() + 1 - coordinate.getLatitude()) * intervals;
        // Clamping keeps x + 1 and y + 1 inside the grid: latitude exactly -34.0 gives row 1200,
        // so y becomes 1199 with a south fraction of 1.
        int x = Math.min((int) column, intervals - 1);
        int y = Math.min((int) row, intervals - 1);
        int northWest = block.getElevationAtIndex(x, y);
        int northEast = block.getElevationAtIndex(x + 1, y);
        int southWest = block.getElevationAtIndex(x, y + 1);
        int southEast = block.getElevationAtIndex(x + 1, y + 1);
        if (northWest == VOID || northEast == VOID || southWest == VOID || southEast == VOID) {
            // next to a void only the nearest sample is used
            return elevationServiceSRTM.getElevation(coordinate);
        }
        double east = column - x;
        double south = row - y;
        // The blend runs along the north pair, then the south pair, then between the two by the
        // south fraction; for example, NW 100 and NE 120 at east 0.25 give 105.
        double north = northWest + (northEast - northWest) * east;
        double southEdge = southWest + (southEast - southWest) * east;
        return (int) Math.round(north + (southEdge - north) * south);
    }

    @Override
    public int getElevation(Location location) {
        return getElevation((Coordinate) location);
    }

    @Override
    public void queueAreaDownload(GeoRectangle bounds) {
        elevationServiceSRTM.queueAreaDownload(bounds);
    }

    @Override
    public String getName() {
        return "Smoothed SRTM";
    }

    @Override
    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        elevationServiceSRTM.addElevationDownloadListener(elevationsListener);
    }
}
