/*
 * Converts between metres and degrees on a sphere of radius 6371 km, where a degree of latitude
 * has a fixed length and a degree of longitude is that length times the cosine of the latitude.
 * Great circle distances use the haversine formula. Segment distances treat degrees as flat x and
 * y, so they come out in squared degrees rather than metres.
 */
package talveno.osm;

/**
 * Conversions between degrees and metres, and distances to line segments.
 */
public class Geography {
    private static final double EARTH_RADIUS_METRES = 6371000;
    /**
     * About 111195 metres: pi times the radius, divided by 180.
     */
    private static final double METRES_PER_DEGREE_LATITUDE = Math.PI * EARTH_RADIUS_METRES / 180;

    public static double convertMetresToDegreesLatitude(double metres) {
        return metres / METRES_PER_DEGREE_LATITUDE;
    }

    public static double convertMetresToDegreesLongitude(double latitude, double metres) {
        // Near the poles the cosine approaches zero, so the result grows without bound.
        return metres / (METRES_PER_DEGREE_LATITUDE * Math.cos(Math.toRadians(latitude)));
    }

    public static double latitudeToMetres(double degrees) {
        return degrees * METRES_PER_DEGREE_LATITUDE;
    }

    public static double longitudeToMetres(double degrees, double latitude) {
        return degrees * METRES_PER_DEGREE_LATITUDE * Math.cos(Math.toRadians(latitude));
    }

    /**
     * Great circle distance.
     */
    public static double distanceInMetres(Coordinate a, Coordinate b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // For nearly opposite points, rounding can push sqrt(h) just above 1, where asin returns
        // NaN, so the value is capped at 1.
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * Squared distance in degrees from p to the segment a-b.
     */
    public static double distToSegmentSquared(Coordinate p, Coordinate a, Coordinate b) {
        double x = p.getLongitude(), y = p.getLatitude();
        double x1 = a.getLongitude(), y1 = a.getLatitude();
        double dx = b.getLongitude() - x1, dy = b.getLatitude() - y1;
        double lengthSquared = dx * dx + dy * dy;
        // t is where p projects onto the segment, as a fraction of its length, clamped to 0..1 so
        // the nearest point stays between a and b. A zero-length segment uses t = 0 and measures
        // to a. With a at (0,0), b at (0,2) in (lng,lat) and p at (1,3), t = 1.5 clamps to 1 and
        // the result is 2.
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / lengthSquared));
        double nearestX = x1 + t * dx - x, nearestY = y1 + t * dy - y;
        return nearestX * nearestX + nearestY * nearestY;
    }

    /**
     * Whichever of a and b lies nearer the target: the object itself.
     */
    public static Coordinate closestLocation(Coordinate target, Coordinate a, Coordinate b) {
        // On a tie, a is returned.
        return distanceInMetres(target, a) <= distanceInMetres(target, b) ? a : b;
    }
}
