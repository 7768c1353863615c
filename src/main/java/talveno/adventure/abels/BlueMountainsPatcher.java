/*
 * Replaces out-of-range heights inside a small fixed latitude and longitude box with 600, writing
 * straight into the array that getElevations returns.
 */
package talveno.adventure.abels;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;

public class BlueMountainsPatcher implements ElevationPatcher {

    @Override
    public void applyPatch(ElevationData elevationData) {
        Coordinate topLeft = new CoordinateImpl(-33.5550, 150.2980);
        Coordinate bottomRight = new CoordinateImpl(-33.5646, 150.3051);
        for (int x=0; x<elevationData.getElevations().length; x++) {
            for (int y=0; y<elevationData.getElevations()[0].length; y++) {
                Coordinate coordinate = elevationData.getCoordinateAtIndex(x, y);
                // Both bounds are strict: latitude must lie between -33.5646 and -33.5550 and
                // longitude between 150.2980 and 150.3051. topLeft has the larger latitude because
                // these latitudes are southern.
                if (coordinate.getLatitude() < topLeft.getLatitude() && coordinate.getLatitude() >bottomRight.getLatitude() &&
                    coordinate.getLongitude() > topLeft.getLongitude() && coordinate.getLongitude() < bottomRight.getLongitude()) {
                    // inside the bounding box
                    int elevation = elevationData.getElevation(new XY(x, y));
                    // Only heights above 800 or below -100 are replaced; other cells in the box
                    // keep their values.
                    if (elevation > 800 || elevation < -100) {
                        elevationData.getElevations()[x][y] = 600;
                        System.out.println("Patched " + coordinate + " from " + elevation + " to 600");

                    }
                }
            }
        }
    }
}
