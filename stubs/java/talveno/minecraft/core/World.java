/*
 * Stand-in for talveno.minecraft.core.World of the author's Terrain3D program (not available): a flat grid of
 * square blocks laid over an area, x counting blocks east of its west edge and y blocks south of its north edge,
 * with the ground height of each block taken from an ElevationRepository.
 */
package talveno.minecraft.core;

public class World {
    private static final double METRES_PER_DEGREE_LATITUDE = 111_320;

    private final GeoRectangle area;
    private final double metresPerBlock;
    private final double metresPerDegreeLongitude;
    private final ElevationRepository elevationRepository;

    public World(GeoRectangle area, double metresPerBlock, ElevationRepository elevationRepository) {
        this.area = area;
        this.metresPerBlock = metresPerBlock;
        this.elevationRepository = elevationRepository;
        double middleLatitude = area.getLatitude() + area.getHeight() / 2;
        this.metresPerDegreeLongitude = METRES_PER_DEGREE_LATITUDE * Math.cos(Math.toRadians(middleLatitude));
    }

    public Point translateGPSToWorldCoordinate(CoordinateImpl coordinate) {
        double east = (coordinate.getLongitude() - area.getLongitude()) * metresPerDegreeLongitude;
        double south = (area.getLatitude() + area.getHeight() - coordinate.getLatitude()) * METRES_PER_DEGREE_LATITUDE;
        return new Point((int) Math.floor(east / metresPerBlock), (int) Math.floor(south / metresPerBlock));
    }

    /**
     * Ground height in blocks at the block's centre; 0 where the repository has no tile.
     */
    public float getWorldHeight(Point point) {
        double longitude = area.getLongitude() + (point.getX() + 0.5) * metresPerBlock / metresPerDegreeLongitude;
        double latitude = area.getLatitude() + area.getHeight() - (point.getY() + 0.5) * metresPerBlock / METRES_PER_DEGREE_LATITUDE;
        try {
            return (float) (elevationRepository.getTerrainHeight(latitude, longitude, true) / metresPerBlock);
        } catch (ElevationRepository.TileNotAvailableYetException e) {
            return 0;
        }
    }
}
