package talveno.osm;

/**
 * A point on the earth in degrees, latitude first.
 */
public interface Coordinate {
    double getLatitude();

    double getLongitude();

    double distanceInMetres(Coordinate other);
}
