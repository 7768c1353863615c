/*
 * Fixed reference coordinates, plus rough latitude and longitude boxes for several Australian
 * states. Each state check tests longitude first, then latitude, against one rectangle.
 */
package talveno.adventure;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.mappanel.NavigationLocation;

public class CommonLocations {

    public static final double LOFTUS_LAT = -34.0436;
    public static final double LOFTUS_LNG = 151.048;

    public static final NavigationLocation WHOLE_WORLD =
            new NavigationLocation(60, -120, 3);

    public static final Coordinate HURSTVILLE = new CoordinateImpl(-33.9673, 151.1025);
    public static final Coordinate ST_LEONARDS = new CoordinateImpl(-33.8235, 151.1943);
    public static final Coordinate MUSWELLBROOK = new CoordinateImpl(-32.2615, 150.8859);
    public static final Coordinate MAITLAND = new CoordinateImpl(-32.738, 151.5523);
    public static final Coordinate GOSFORD = new CoordinateImpl(-33.4305, 151.3388);
    public static final Coordinate NEWCASTLE = new CoordinateImpl(-32.9158, 151.7446);
    public static final Coordinate ADAMSTOWN = new CoordinateImpl(-32.934, 151.7202);
    public static final Coordinate OUR_HOUSE = new CoordinateImpl(-34.053274, 151.034458);

    /** Rough bounding boxes around states. */
    public static boolean isInNsw(Coordinate p) {
        // Uses strict comparisons, so a point lying exactly on an edge is outside. The NSW and
        // Queensland boxes overlap: latitude -28.5, longitude 153 passes both checks.
        if (!(p.getLongitude() > 141 && p.getLongitude() < 154))
            return false;
        if (!(p.getLatitude() > -37.5 && p.getLatitude() < -28.2))
            return false;
        return true;
    }

    public static boolean isInTasmania(Coordinate p) {
        // Strict bounds, as in isInNsw. This box does not overlap the Victoria box, whose latitude
        // stops at -39.1982.
        if (!(p.getLongitude() > 143.5 && p.getLongitude() < 149))
            return false;
        if (!(p.getLatitude() > -44 && p.getLatitude() < -39.2))
            return false;
        return true;
    }

    public static boolean isInQueensland(Coordinate p) {
        if (!(p.getLongitude() > 138 && p.getLongitude() < 154))
            return false;
        if (!(p.getLatitude() > -29.2 && p.getLatitude() < -10))
            return false;
        return true;
    }

    public static boolean isInVictoria(Coordinate p) {
        // Rejects only values beyond the limits, so points exactly on an edge count as inside.
        if (p.getLongitude() < 140.9668 || p.getLongitude() > 149.9780) {
            return false;
        }
        if (p.getLatitude() < -39.1982 || p.getLatitude() > -33.9809) {
            return false;
        }
        return true;
    }

    public static boolean isInSouthAustralia(Coordinate p) {
        // The eastern limit 140.9668 equals Victoria's western limit, and both checks include
        // their edges. So a point at longitude 140.9668 and latitude -35 passes both isInVictoria
        // and isInSouthAustralia.
        if (p.getLongitude() > 140.9668 || p.getLongitude() < 129.0018) {
            return false;
        }
        if (p.getLatitude() < -38.0565 || p.getLatitude() > -25.9969) {
            return false;
        }
        return true;
    }
}
