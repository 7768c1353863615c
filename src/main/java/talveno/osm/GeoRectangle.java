/*
 * Stores an axis-aligned area as its south-west corner plus a width in degrees of longitude and a
 * height in degrees of latitude, and derives the north and east edges through getMaxY and getMaxX.
 * The static factories build a rectangle from points, from other rectangles, or from a centre and
 * a side in metres that Geography converts to degrees. The containment and intersection tests
 * count the edges as inside.
 */
package talveno.osm;

import java.util.List;

/**
 * An area between two latitudes and two longitudes, in degrees.
 */
public class GeoRectangle {
    /**
     * The south edge, as passed to the constructor; longitude is the west edge.
     */
    private final double latitude;
    private final double longitude;
    /**
     * Degrees of longitude eastward from the west edge; the constructor does not check the sign.
     */
    private final double width;
    private final double height;

    /**
     * The south-west corner, then the width in degrees of longitude and the height in degrees of latitude.
     */
    public GeoRectangle(double southLatitude, double westLongitude, double width, double height) {
        this.latitude = southLatitude;
        this.longitude = westLongitude;
        this.width = width;
        this.height = height;
    }

    public static GeoRectangle getBoundingBox(List<Location> locations) {
        // Because each edge starts at an extreme, the first location sets all four edges. An empty
        // list keeps them, giving south and west of Double.MAX_VALUE and a negative width and
        // height. Points (51.0, -0.2) and (51.4, 0.1) give south 51.0, west -0.2, a width of about
        // 0.3 and a height of 0.4.
        double south = Double.MAX_VALUE, west = Double.MAX_VALUE, north = -Double.MAX_VALUE, east = -Double.MAX_VALUE;
        for (Location location : locations) {
            south = Math.min(south, location.getLatitude());
            north = Math.max(north, location.getLatitude());
            west = Math.min(west, location.getLongitude());
            east = Math.max(east, location.getLongitude());
        }
        return new GeoRectangle(south, west, east - west, north - south);
    }

    /**
     * The box with these two points as opposite corners, in either order.
     */
    public static GeoRectangle getBoundingBox(Coordinate a, Coordinate b) {
        double south = Math.min(a.getLatitude(), b.getLatitude());
        double west = Math.min(a.getLongitude(), b.getLongitude());
        return new GeoRectangle(south, west, Math.abs(a.getLongitude() - b.getLongitude()),
                Math.abs(a.getLatitude() - b.getLatitude()));
    }

    public static GeoRectangle getBoundingBoxFromGeoRectangles(List<GeoRectangle> rectangles) {
        double south = Double.MAX_VALUE, west = Double.MAX_VALUE, north = -Double.MAX_VALUE, east = -Double.MAX_VALUE;
        for (GeoRectangle rectangle : rectangles) {
            south = Math.min(south, rectangle.getLatitude());
            // Each rectangle adds its derived north and east edges, so the result covers every
            // input rectangle whole and not only their south-west corners.
            north = Math.max(north, rectangle.getMaxY());
            west = Math.min(west, rectangle.getLongitude());
            east = Math.max(east, rectangle.getMaxX());
        }
        return new GeoRectangle(south, west, east - west, north - south);
    }

    /**
     * A square of the given side in metres around a centre.
     */
    public static GeoRectangle getBoundingBoxFromCentre(double latitude, double longitude, int widthInMetres) {
        // A degree of latitude is a fixed length, but a degree of longitude shrinks with the
        // cosine of the latitude, so at latitude 60 the width in degrees is twice the height.
        double height = Geography.convertMetresToDegreesLatitude(widthInMetres);
        double width = Geography.convertMetresToDegreesLongitude(latitude, widthInMetres);
        // Half of each span is taken off so that getCentreCoordinate returns the given point.
        return new GeoRectangle(latitude - height / 2, longitude - width / 2, width, height);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getMaxY() {
        return latitude + height;
    }

    public double getMaxX() {
        return longitude + width;
    }

    public boolean contains(Coordinate coordinate) {
        // Every comparison is inclusive, so a point on a shared border lies in both neighbouring
        // rectangles.
        return coordinate.getLatitude() >= latitude && coordinate.getLatitude() <= getMaxY()
                && coordinate.getLongitude() >= longitude && coordinate.getLongitude() <= getMaxX();
    }

    public boolean intersects(GeoRectangle other) {
        // Rectangles that only touch along an edge or at a corner count as intersecting, because
        // the comparisons are inclusive.
        return other.longitude <= getMaxX() && other.getMaxX() >= longitude
                && other.latitude <= getMaxY() && other.getMaxY() >= latitude;
    }

    public Coordinate getTopLeft() {
        // Top means north, so this corner lies on the derived north edge and the west edge.
        return new CoordinateImpl(getMaxY(), longitude);
    }

    public Coordinate getTopRight() {
        return new CoordinateImpl(getMaxY(), getMaxX());
    }

    public Coordinate getBottomLeft() {
        return new CoordinateImpl(latitude, longitude);
    }

    public Coordinate getBottomRight() {
        return new CoordinateImpl(latitude, getMaxX());
    }

    public Coordinate getCentreCoordinate() {
        return new CoordinateImpl(latitude + height / 2, longitude + width / 2);
    }

    @Override
    public String toString() {
        return "GeoRectangle[south=" + latitude + ", west=" + longitude + ", north=" + getMaxY() + ", east=" + getMaxX() + "]";
    }
}
