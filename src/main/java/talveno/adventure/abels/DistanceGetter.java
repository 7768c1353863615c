/*
 * Finds a street route from a coordinate to a fixed home coordinate and estimates its travel time.
 * getPathHome snaps the point to the nearest non-waterway street location, runs Dijkstra from each
 * end of that street to the street end nearest home, and keeps whichever direction gives the
 * smaller graph weight plus distance along the street. getTotalLength sums street lengths, while
 * getTotalTime converts each street to minutes at a speed chosen by a grade derived from its
 * highway tag, adds a beeline walk from the start and, when needed, the partial street, and books
 * every minute into drive, ride or walk buckets.
 */
package talveno.adventure.abels;

import java.util.List;

import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;

import talveno.adventure.StreetMap;
import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.Street;

public class DistanceGetter {
    private StreetMap streetMap;
    private Coordinate homeCoordinate;
    /**
     * Grade values act both as case labels in addMinutes and as thresholds in getSpeed, so they
     * must stay distinct and ordered firetrail < dirt road < sealed road; the path grade 10 is
     * below all three and falls to walking.
     */
    private static final int GRADE_FIRETRAIL=20;
    private static final int GRADE_SEALED_ROAD = 40;
    private static final int GRADE_DIRTROAD = 30;

    public DistanceGetter(StreetMap streetMap,Coordinate homeCoordinate){
        this.streetMap=streetMap;
        this.homeCoordinate=homeCoordinate;
    }

    public List<Street> getPathHome(Coordinate coordinate) {
        // Home is snapped to the nearest street end, passing null as the filter, so every route
        // ends at a graph vertex.
        Location home = streetMap.nearestStreetEndLocation(homeCoordinate,null);
        Location location = streetMap.nearestStreetLocation(coordinate,s -> !s.isWaterway());
        Street street = streetMap.nearestStreet(location);
        DijkstraShortestPath<Location, Street> dijkstraShortestPath = new DijkstraShortestPath<>(streetMap.getGraph());
        // Forward case: leave the snapped street through its end vertex, then route to home.
        GraphPath<Location, Street> shortestPath = dijkstraShortestPath.getPath(street.getEnd(), home);
        // Distance from the snapped location along the street to its last location, added to the
        // forward graph weight.
        double partialLength = findPartialLength(street, location);

        // No path in a direction (a street part not joined to home) makes it infinitely long.
        double totalLength = shortestPath == null ? Double.MAX_VALUE : shortestPath.getWeight() + partialLength;
        // The reverse street is looked up by swapped start and end with the same id, so its end is
        // the forward street's start and both exits are tried.
        Street reverseStreet = streetMap.getStreet(street.getEnd(), street.getStart(),street.getId());
        DijkstraShortestPath<Location, Street> reverseDijkstra = new DijkstraShortestPath<>(streetMap.getGraph());
        GraphPath<Location, Street> reversePath = reverseDijkstra.getPath(reverseStreet.getEnd(), home);
        double reversePartialLength = findPartialLength(reverseStreet, location);
        double reverseTotalLength = reversePath == null ? Double.MAX_VALUE : reversePath.getWeight() + reversePartialLength;
        // Strict comparison keeps the forward path on ties; when both searches fail the forward
        // path is null and null is returned. The returned edges never include the partial street
        // itself.
        if (reverseTotalLength < totalLength) {
            shortestPath = reversePath;
        }
        return shortestPath == null ? null : shortestPath.getEdgeList();
    }

    /**
     * Sums distances over the street's locations from the one equal to startLocation to the last;
     * the first step is startLocation to itself, adding 0. For locations A, B, C with start B the
     * result is distance(B, C). If the start is not on the street it logs and returns 0.
     */
    private double findPartialLength(Street street, Location startLocation) {
        double result = 0;
        boolean found = false;
        Location previousLocation = startLocation;
        for (Location location : street.getAllLocations()) {
            if (location.equals(startLocation)) {
                found = true;
            }
            if (!found) {
                continue;
            }
            result += previousLocation.distance(location);
            previousLocation = location;
        }
        if (!found) {
            System.out.println("Location not found in street: " + startLocation + " street " + street);
        }
        return result;
    }

    /**
     * Maps tags to grades: path 10, track 20, any other tag 30 if unpaved else 40.
     */
    private int getHighwayGrade(Street street) {
        switch (street.getHighwayTag()) {
            case "path":
                return 10;
            case "track":
                return GRADE_FIRETRAIL;
            default:
                if (street.isUnpaved()) {
                    return GRADE_DIRTROAD;
                }
                return GRADE_SEALED_ROAD;
        }
    }

    public double getTotalLength(List<Street>streetList){
        // A null list means no route was found, reported as the same infinite length getPathHome
        // uses.
        if (streetList==null){
            return Double.MAX_VALUE;
        }
        double result=0;
        for (Street street:streetList){
            result+=street.getLengthInMetres();
        }
        return result;
    }



    public TimeEntries getTotalTime(List<Street> streetList,Coordinate startCoordinate) {
        TimeEntries result=new TimeEntries();
        // With no route the entries stay all zero and no beeline walk is added.
        if (streetList == null) {
            return result;
        }
        for (Street street : streetList) {
            double length = street.getLengthInMetres();
            double speed = getSpeed(street);
            double minutes = getTimeTaken(length,speed);
            result.totalTime +=minutes;
            addMinutes(result, street, minutes);
        }

        //we need to add in the last bit to get to the start location/ the last bit from the end location to the nearest path.
        Location nearestPathLocation = streetMap.nearestStreetLocation(startCoordinate, s -> !s.isWaterway());
        // Walking at 1 km/h: 500 m gives 500*60/(1*1000) = 30 minutes, booked as walk time.
        double bushbashTime = getTimeTaken(startCoordinate.distanceInMetres(nearestPathLocation),1);//assume you walk in a beeline between your start point and nearest track. So that you may bush bash etc....
        result.walkTime+=bushbashTime;
        result.totalTime +=bushbashTime;

        Street partialStreet = streetMap.nearestStreet(nearestPathLocation);
        Street reverseStreet = streetMap.getStreet(partialStreet.getEnd(), partialStreet.getStart(),partialStreet.getId());
        // If the snapped street, in either direction, is already on the route its full length was
        // counted in the loop, so only otherwise is the partial piece added.
        if (!streetList.contains(partialStreet) && !streetList.contains(reverseStreet)) {
            // An empty route starts, and ends, at the street end nearest home.
            Location routeStart = streetList.isEmpty() ? streetMap.nearestStreetEndLocation(homeCoordinate, null) : streetList.get(0).getStart();
            // Orients the partial street so it ends where the route begins; findPartialLength then
            // measures from the snapped location forward to that joining point.
            if (!partialStreet.getEnd().equals(routeStart)) {
                partialStreet = reverseStreet;
            }
            double length = findPartialLength(partialStreet,nearestPathLocation);
            double speed = getSpeed(partialStreet);
            double minutes = getTimeTaken(length,speed);

            result.totalTime +=minutes;
            addMinutes(result, partialStreet, minutes);
        }
        return result;
    }

    private void addMinutes(TimeEntries result, Street street, double minutes) {
        // Grade 20 counts as ride time, 30 and 40 as drive time, and anything else, such as path
        // at 10, as walk time.
        switch (getHighwayGrade(street)) {
            case GRADE_FIRETRAIL:
                result.rideTime += minutes;
                break;
            case GRADE_DIRTROAD:
            case GRADE_SEALED_ROAD:
                result.driveTime += minutes;
                break;
            default:
                result.walkTime += minutes;
        }
    }


    private double getTimeTaken(double lengthInMetres, double speedInKmh) {
        // Metres and km/h to minutes: 2000 m at 8 km/h gives 2000*60/8000 = 15 minutes.
        return lengthInMetres*60/(speedInKmh*1000);
    }

    private double getSpeed(Street street) {
        // Thresholds from the top: grade 40 and up gives 100 km/h, 30 gives 60, 20 gives 8, and
        // lower grades 3.
        if (getHighwayGrade(street) >= GRADE_SEALED_ROAD) {
            return 100d;
        }
        if (getHighwayGrade(street)>=GRADE_DIRTROAD){
            return 60d;
        }
        if (getHighwayGrade(street)>=GRADE_FIRETRAIL){
            return 8d;
        }
        return 3d;
    }

    /**
     * Minutes per mode; totalTime receives every addition the other three do, so it equals their
     * sum.
     */
    public static class TimeEntries{

        public double driveTime;
        public double rideTime;
        public double walkTime;
        public double totalTime;
    }
}
