/*
 * Sums the absolute change of heading, in whole degrees, between successive distinct locations
 * passed to addLocation; getTotalTurn reads the running sum.
 */
package talveno.randomwalk.selection;

import talveno.osm.Location;

public class TurnCalculator {
    private Location previousLocation;
    /**
     * Starts at 0, so the first movement's heading is compared with 0 degrees, the direction of
     * increasing longitude.
     */
    private int previousAngle;
    private int totalTurn;


    public TurnCalculator(Location startLocation) {
        previousLocation = startLocation;
    }

    /**
     * Add the next location in the walk. Might not be anything different to the previous location if the user is standing still.
     */
    public void addLocation(Location location, boolean log) {
        // Null and repeated locations are skipped without touching previousLocation or
        // previousAngle, so standing still adds no turn.
        if (location == null) {
            return;
        }
        if (location.equals(previousLocation)) {
            return;
        }
        int nextAngle = calculateAngle(location, previousLocation);
        int difference = Math.abs(nextAngle - previousAngle);
        // Takes the shorter way round: going from 170 to -170, the raw difference 340 becomes 20.
        if (difference > 180) {
            difference = 360 - difference;
        }
        totalTurn += difference;
        if (log) {
            System.out.println("turn = " + difference);
        }
        previousAngle = nextAngle;
        previousLocation = location;
    }


    public int getTotalTurn() {
        return totalTurn;
    }

    /**
     * atan2 of the latitude delta over the longitude delta, converted to degrees and truncated
     * toward zero, giving values from -180 to 180.
     */
    private int calculateAngle(Location location, Location previousLocation) {
        return (int) (Math.atan2(location.getLatitude() - previousLocation.getLatitude(),
                    location.getLongitude() - previousLocation.getLongitude()) * 180.0 / Math.PI);
    }
}
