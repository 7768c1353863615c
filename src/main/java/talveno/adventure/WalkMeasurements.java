/*
 * Measures a route given as a list of streets: ground length, total climb and descent,
 * effort-weighted walking and cycling distances, and summed driving time. The list constructor
 * computes all of these once, and the getters then read them back. Each elevation comes from the
 * location itself, then from the primary and then the fallback static elevation service, and a
 * negative value means unknown. Cycling length splits each street into runs of steady rise or fall
 * and adjusts each run for its rise, while walking length adds a fixed penalty per metre climbed.
 * Several public static helpers cost a single street or a street list with a terrain multiplier
 * chosen by the caller.
 */
package talveno.adventure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ClimbAdjuster;
import talveno.osm.elevation.ElevationService;

public class WalkMeasurements {

    /**
     * Each metre climbed adds this many metres to a street's walking length, so a 12 m climb adds
     * 120 m.
     */
    public static final int WALKING_METRES_PER_METRE_ELEVATION = 10;
    private static final double UNPAVED_TERRAIN_EFFORT_MULTIPLIER = 1.5;
    /**
     * Used for waterways, and only when the highway tag is not path, which is checked first.
     */
    private static final double WATERWAY_MULTIPLIER_WALKING = 4.0;
    /**
     * Road classes whose nominal driving speed is 80 when paved and 50 when not.
     */
    private static List<String> HIGHWAYTAGS = Arrays.asList("trunk", "trunk_link", "primary",
            "primary_link", "secondary", "secondary_link", "unclassified");
    /**
     * Highway tags given a nominal driving speed of 0; a track with motor_vehicle=yes is matched
     * earlier and gets 8.
     */
    private static List<String> NO_VEHICLE_TAGS = Arrays.asList("path", "track",
            "footway", "cycleway");

    private int distanceAlongGround;
    private int totalClimb;
    private int totalDescent;
    private int equivalentWalkingDistance;
    private int equivalentCyclingDistance;
    private double drivingTime;
    /**
     * Stays false when the first street's start has no known elevation, and totalClimb and
     * totalDescent are then left at zero.
     */
    private boolean climbCalculated;

    /**
     * Shared by all instances and static helpers. The primary must be set before the list
     * constructor or calculateEquivalentCyclingDistance runs, or a NullPointerException is thrown.
     */
    static ElevationService elevationServicePrimary;
    static ElevationService elevationServiceFallback;
    private static ClimbAdjuster climbAdjuster = new ClimbAdjuster();

    public WalkMeasurements(Walk walk) {
        this(walk.getEdgeList());
    }

    /**
     * Fills every measurement at once; an empty list throws IndexOutOfBoundsException from the
     * climb calculation.
     */
    public WalkMeasurements(List<Street> streets) {
        distanceAlongGround = calculateDistanceAlongGround(streets);
        calculateTotalClimbAndDescent(streets);

        equivalentWalkingDistance = calculateEquivalentWalkingDistance(streets);
        equivalentCyclingDistance = WalkMeasurements.calculateEquivalentCyclingDistance(
                QuickestTerrainMultiplier.MOUNTAIN_BIKE, streets);

        drivingTime = calculateTotalDrivingTime(streets);
    }

    private double calculateTotalDrivingTime(Collection<Street> streets) {
        double result = 0;
        for (Street street : streets) {
            result += calculateDrivingTime(street);
        }

        return result;

    }

    /**
     * Leaves every measurement at zero and climbCalculated false.
     */
    public WalkMeasurements() {
    }

    /**
     * MobilityType.WALKING selects the walking distance; any other value, null included, selects
     * the cycling distance.
     */
    public double getEquivalentDistance(MobilityType mobilityType) {
        return mobilityType == MobilityType.WALKING ? getEquivalentWalkingDistance() : getEquivalentCyclingDistance();
    }

    public int getDistanceAlongGround() {
        return distanceAlongGround;
    }

    public int getTotalClimb() {
        return totalClimb;
    }

    public int getTotalDescent() {
        return totalDescent;
    }

    public int getEquivalentWalkingDistance() {
        return equivalentWalkingDistance;
    }

    public int getEquivalentCyclingDistance() {
        return equivalentCyclingDistance;
    }

    public double getDrivingTime() {
        return drivingTime;
    }

    /**
     * Requires the primary elevation service even for an empty collection.
     */
    public static int calculateEquivalentCyclingDistance(TerrainMultiplier terrainMultiplier,
            Collection<Street> streets) {

        if (elevationServicePrimary == null) {
            throw new NullPointerException("elevationServicePrimary");
        }
        int result = 0;
        for (Street street : streets) {
            // Because result is an int, each += drops the fraction of the running total: two
            // streets of 2.7 give 2, then 4, not 5.
            result += getCycleLengthOfStreet(street, climbAdjuster) * terrainMultiplier
                    .getTerrainMultiplier(street);
        }
        // An empty collection, or a total that truncates below 1, yields 1, so the result is
        // always at least 1.
        if (result < 1) {
            result = 1;
        }
        return result;
    }


    /**
     * Adds, for each run of steady rise or fall, its flat length plus the ClimbAdjuster's
     * adjustment for that run's net rise.
     */
    private static double getCycleLengthOfStreet(Street street, ClimbAdjuster climbAdjuster) {

        // With no known start elevation the plain street length is used, without any climb
        // adjustment.
        if (WalkMeasurements.getElevation(street.getStart()) < 0) {
            return street.getLengthInMetres();
        }

        List<List<Location>> segments = WalkMeasurements.getJoinedSegments(street);

        double result = 0.0;

        for (List<Location> segment : segments) {
            double flatLength = WalkMeasurements.getFlatLength(segment);
            int rise = WalkMeasurements.getRise(segment);
            double segmentTotal = flatLength + climbAdjuster.getDistanceAdjustment(flatLength, rise);
            result += segmentTotal;
        }
        return result;
    }

    /**
     * Splits the street's locations into consecutive runs in one elevation direction, each sharing
     * its boundary location with the next. Elevations 10,12,15,13,13,16 give [10,12,15],
     * [15,13,13] and [13,16]: flat steps join the current run, and only a change of sign splits
     * it.
     */
    private static List<List<Location>> getJoinedSegments(Street street) {

        List<List<Location>> result = new ArrayList<>();
        List<Location> currentSegment = null;
        Integer previousSigNum = null;
        for (Location location : street.getAllLocations()) {
            if (currentSegment == null) {
                currentSegment = new ArrayList<>();
                currentSegment.add(location);
                continue;
            }
            Location previousLocation = currentSegment.get(currentSegment.size() - 1);
            int climb = WalkMeasurements.getElevation(location) - WalkMeasurements.getElevation(previousLocation);
            int climbSign = Integer.signum(climb);

            // The first step only records its direction; a flat first step records 0, so the next
            // rise or fall starts a new run.
            if (previousSigNum == null) {
                currentSegment.add(location);
                previousSigNum = climbSign;
                continue;
            }

            // A location with unknown elevation never splits a run, and previousSigNum changes
            // only when a run is split.
            boolean endSegment = WalkMeasurements.getElevation(location) >= 0 && climbSign != 0
                                 && climbSign != previousSigNum;

            if (endSegment) {
                result.add(currentSegment);
                currentSegment = new ArrayList<>();
                // The turning point ends the old run and starts the new one, so no step between
                // locations is lost.
                currentSegment.add(previousLocation);
                previousSigNum = climbSign;
            }
            currentSegment.add(location);
        }

        result.add(currentSegment);

        // The last run must end at the street's end, or an IllegalStateException reports both
        // locations.
        List<Location> lastSegment = result.get(result.size() - 1);
        Location lastLocation = lastSegment.get(lastSegment.size() - 1);

        if (!lastLocation.equals(street.getEnd())) {
            throw new IllegalStateException("Last Location does not match. LastLocation="
                                            + lastLocation + " should be " + street.getEnd());
        }

        return result;
    }

    /**
     * Sums the distances between consecutive locations, in the units Location.distance returns; a
     * single location gives 0.
     */
    private static double getFlatLength(Collection<Location> segment) {
        double result = 0.0;
        Location previousLocation = null;
        for (Location location : segment) {
            if (previousLocation == null) {
                //do nothing - skip first location
            } else {
                result += location.distance(previousLocation);
            }
            previousLocation = location;
        }
        return result;
    }

    /**
     * Net signed rise, negative for a descending run: [15,13,13] gives -2. A location with
     * negative elevation is skipped and does not move the base of the next step.
     */
    private static int getRise(Collection<Location> segment) {
        int result = 0;
        // -1 marks that no known elevation has been seen yet, so the first known one only sets the
        // base.
        int previousElevation = -1;
        for (Location location : segment) {
            if (WalkMeasurements.getElevation(location) < 0) {
                continue;
            }
            if (previousElevation < 0) {
                //do nothing - skip first location
            } else {
                int nextElevation = WalkMeasurements.getElevation(location);
                result += (nextElevation - previousElevation);
            }
            previousElevation = WalkMeasurements.getElevation(location);
        }
        return result;
    }

    /**
     * Tries the location's own elevation, then the primary service, then the fallback, each only
     * while the value is still negative.
     */
    private static int getElevation(Location location) {
        int result = location.getElevation();
        if (result < 0 && elevationServicePrimary != null) {
            result = elevationServicePrimary.getElevation(location);
        }
        if (result < 0 && elevationServiceFallback != null) {
            result = elevationServiceFallback.getElevation(location);
        }
        return result;
    }

    /**
     * The int += drops the running total's fraction after each street.
     */
    private int calculateEquivalentWalkingDistance(Collection<Street> streets) {
        int result = 0;
        for (Street street : streets) {
            result += WalkMeasurements.getStreetWalkingLength(QuickestTerrainMultiplier.WALKING, street);
        }
        return result;
    }

    /**
     * Multiplier times length plus 10 m per metre climbed: a 200 m street with multiplier 1.5 and
     * 12 m of climb gives 300 + 120 = 420.
     */
    public static double getStreetWalkingLength(TerrainMultiplier terrainMultiplier, Street street) {
        int climb = getTotalClimbInStreet(street);
        return terrainMultiplier.getTerrainMultiplier(street) * street.getLengthInMetres()
               + (climb * WALKING_METRES_PER_METRE_ELEVATION);
    }

    /**
     * Adds only rises between consecutive known elevations, skipping unknown ones: 100,105,103,110
     * gives 5 + 7 = 12. An unknown start elevation gives 0.
     */
    private static int getTotalClimbInStreet(Street street) {
        if (WalkMeasurements.getElevation(street.getStart()) < 0) {
            return 0;
        }
        int result = 0;
        int previousElevation = WalkMeasurements.getElevation(street.getStart());
        for (Location location : street.getAllLocations()) {
            int locationElevation = WalkMeasurements.getElevation(location);
            if (locationElevation < 0) {
                continue;
            }

            int climb = locationElevation - previousElevation;
            if (climb > 0) {
                result += climb;
            }
            previousElevation = locationElevation;
        }
        return result;
    }

    /**
     * The path test comes first, so a waterway tagged path gets 1.5, not 4.0.
     */
    public static double getWalkingTerrainMultiplier(Street street) {
        if (street.getHighwayTag().equals("path")) {
            return UNPAVED_TERRAIN_EFFORT_MULTIPLIER;
        } else if (street.isWaterway()) {
            return WATERWAY_MULTIPLIER_WALKING;
        } else {
            return 1.0;
        }
    }

    /**
     * Treats every location of every street as one continuous profile, so steps across street
     * boundaries count too. Falls are added to descent as positive numbers: 100, 120, 90 gives
     * climb 20 and descent 30. Unknown elevations are skipped and do not move the base.
     */
    private void calculateTotalClimbAndDescent(List<Street> streets) {
        int climb = 0;
        int descent = 0;

        int currentElevation = WalkMeasurements.getElevation(streets.get(0).getStart());
        if (currentElevation < 0) {
            climbCalculated = false;
            return;
        }
        for (Street street : streets) {
            for (Location location : street.getAllLocations()) {
                int locationElevation = WalkMeasurements.getElevation(location);
                if (locationElevation < 0) {
                    continue;
                }

                int difference = locationElevation - currentElevation;
                if (difference >= 0) {
                    climb += difference;
                } else {
                    descent -= difference;
                }

                currentElevation = locationElevation;
            }
        }

        totalClimb = climb;
        totalDescent = descent;
        climbCalculated = true;
    }

    private int calculateDistanceAlongGround(Collection<Street> streets) {
        int result = 0;
        for (Street street : streets) {
            result += street.getLengthInMetres();
        }
        return result;
    }

    public boolean isClimbCalculated() {
        return climbCalculated;
    }

    /**
     * Length divided by speed and by 1000: 5000 m at 50 gives 0.1. A zero maximum speed falls back
     * to the nominal speed for the highway tag.
     */
    public static double calculateDrivingTime(Street street) {
        int speed = street.getMaximumDrivingSpeed();
        if (speed == 0) {
            speed = getNominalDrivingSpeed(street);
        }
        // A speed that is still zero, as for footways and waterways, becomes 0.1 to avoid dividing
        // by zero, which makes such streets very costly: 100 m gives 1.0.
        double doubleSpeed = speed == 0 ? 0.1 : speed;
        return street.getLengthInMetres() / doubleSpeed / 1000.0;
    }

    /**
     * Checks run in order and the first match wins; a tag that matches nothing and is not a
     * waterway gets 60.
     */
    private static int getNominalDrivingSpeed(Street street) {
        String highwayTag = street.getHighwayTag();
        if (highwayTag.equals("residential")) {
            return 50;
        } else if (highwayTag.equals("service")) {
            return 30;
        } else if (highwayTag.equals("tertiary")) {
            return 60;
        } else if (highwayTag.equals("motorway")) {
            return 110;
        } else if (HIGHWAYTAGS.contains(highwayTag)) {
            return street.isPaved() ? 80 : 50;
        } else if (highwayTag.equals("track")
                   && street.getTags().getOrDefault("motor_vehicle", "no")
                    .equals("yes")) {
            // A track needs an explicit motor_vehicle=yes. Without the tag it defaults to no and
            // falls through to the 0 for no-vehicle tags.
            return 8;
        } else if (NO_VEHICLE_TAGS.contains(highwayTag)) {
            return 0;
        } else if (street.isWaterway()) {
            return 0;
        }
        return 60;
    }
}
