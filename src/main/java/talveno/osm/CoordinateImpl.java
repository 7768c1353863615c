/*
 * Holds one latitude and longitude pair that only the constructors set, since there are no
 * setters, and measures distance with Geography's great circle formula; toString writes the same
 * "lat,lng" form that fromCommaString reads.
 */
package talveno.osm;

/**
 * A plain latitude and longitude.
 */
public class CoordinateImpl implements Coordinate {
    private double latitude;
    private double longitude;

    public CoordinateImpl(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public CoordinateImpl(Coordinate coordinate) {
        this(coordinate.getLatitude(), coordinate.getLongitude());
    }

    /**
     * Reads "lat,lng".
     */
    public static CoordinateImpl fromCommaString(String commaString) {
        // "51.5, -0.1" gives 51.5 and -0.1 after trimming; text without a comma makes parts[1]
        // throw ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException.
        String[] parts = commaString.split(",");
        return new CoordinateImpl(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double distanceInMetres(Coordinate other) {
        return Geography.distanceInMetres(this, other);
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
