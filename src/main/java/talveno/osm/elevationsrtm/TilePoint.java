package talveno.osm.elevationsrtm;

import talveno.osm.Coordinate;

/**
 * A one-degree SRTM tile, named by its south-west corner.
 */
public class TilePoint {
    private final int latitude;
    private final int longitude;

    public TilePoint(int latitude, int longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The tile holding the coordinate: -33.2, 151.7 lies in the tile with corner -34, 151.
     */
    public static TilePoint calculateTilePoint(Coordinate coordinate) {
        return new TilePoint((int) Math.floor(coordinate.getLatitude()), (int) Math.floor(coordinate.getLongitude()));
    }

    public int getLatitude() {
        return latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TilePoint)) {
            return false;
        }
        TilePoint other = (TilePoint) o;
        return latitude == other.latitude && longitude == other.longitude;
    }

    @Override
    public int hashCode() {
        return latitude * 1000 + longitude;
    }

    /**
     * The SRTM tile name, for example S34E151 or N05W074.
     */
    @Override
    public String toString() {
        return String.format("%s%02d%s%03d", latitude < 0 ? "S" : "N", Math.abs(latitude),
                longitude < 0 ? "W" : "E", Math.abs(longitude));
    }
}
