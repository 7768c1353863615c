/*
 * Stand-in for the coordinate translator of the author's Terrain3D program (not available), returned by
 * ElevationRepository.getCoordinateTranslator(): it names the grid tile that holds a GPS position.
 */
package talveno.minecraft.core;

public class CoordinateTranslator {
    /**
     * Tiles are squares of 0.1 degree: tile (x, y) covers longitudes x/10 to (x+1)/10 and latitudes y/10 to (y+1)/10.
     */
    static final int TILES_PER_DEGREE = 10;

    public Point convertGpsToAsc(CoordinateImpl coordinate) {
        return new Point((int) Math.floor(coordinate.getLongitude() * TILES_PER_DEGREE),
                (int) Math.floor(coordinate.getLatitude() * TILES_PER_DEGREE));
    }
}
