/*
 * Finds grid cells from which no higher cell can be reached without dropping more than a set
 * prominence, and reports them as Abels with a name, prominence and area. findAbels builds a
 * per-cell status grid, then repeatedly takes the highest cell still UNKNOWN and runs a
 * depth-first search from it that is bounded by the prominence drop. The cell is recorded as an
 * Abel when that search meets no higher cell. Each Abel is named from a nearby mapped peak and
 * given a stepped prominence estimate by a copied finder, and the terrain around it is
 * flood-filled out of contention. The status and exploration grids and the lowest-point and area
 * fields are shared state that each search overwrites, so calls on one instance must not overlap.
 */
package talveno.adventure.abels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import talveno.osm.Coordinate;
import talveno.osm.Geography;
import talveno.osm.Location;

/**
 * Finds and calculates Abels and their prominence
 *
 */

public class AbelFinder {

    /**
     * Name given to results produced by calculateProminence.
     */
    public final static String PROMINENCE = "Prominence";

    /**
     * Codes held in the status grid; a freshly allocated int grid starts every cell at UNKNOWN.
     */
    private static final int UNKNOWN = 0, ABEL = 1, NOT_ABEL = 2;
    private final static int DEFAULT_MINIMUM_ELEVATION = 1100; // metres
    private final static int DEFAULT_MINIMUM_DIFFERENCE = 150; // metres
    /**
     * Distance in metres within which a newly found Abel counts as the same peak as the previous
     * one and is skipped.
     */
    private static final double SAME_PEAK_CUTOFF = 500;

    private int minimumElevation = DEFAULT_MINIMUM_ELEVATION;
    private int minimumProminence = DEFAULT_MINIMUM_DIFFERENCE;
    /**
     * Zero or less means findAbels returns any number of Abels.
     */
    private int maximumResults;
    private ElevationData elevationData;

    private AbelNamer abelNamer;
    private transient AbelCalculationListener calculationListener;

    // elevation of each point in the grid
    private transient int[][] elevations;
    // whether a point has already been found to be not an Abel or an Abel
    private transient int[][] status;
    // whether a point has been visited while considering a particular point
    private transient boolean[][] currentExploration;
    /**
     * Centre for the optional distance filter; while it is null, resetAbelStatus applies no
     * distance limit.
     */
    private Coordinate maximumDistanceFrom;
    /**
     * In kilometres, as given to setMaximumDistance; resetAbelStatus multiplies it by 1000 to
     * compare it with distances in metres.
     */
    private int maximumDistance;
    /**
     * Area in hectares of the lower cells reached by the latest findHigherPoint run, overwritten
     * by every search.
     */
    private transient int currentStartpointArea;

    public ElevationData getElevationData() {
        return elevationData;
    }

    /**
     * Only the elevation grid is set here; the status and exploration grids are allocated by the
     * public search methods, so one of those must run before findHigherPoint can work.
     */
    public AbelFinder(ElevationData elevationData, AbelNamer abelNamer) {
        this.elevationData = elevationData;
        this.elevations = elevationData.getElevations();
        this.abelNamer = abelNamer;
    }

    /**
     * Copies the settings but not the listener or any grids in progress. A copy can therefore run
     * its own searches without disturbing this finder's status, and a new copy reports to no
     * listener.
     */
    public AbelFinder(AbelFinder abelFinder) {
        this(abelFinder.elevationData, abelFinder.abelNamer);
        minimumElevation = abelFinder.minimumElevation;
        minimumProminence = abelFinder.minimumProminence;
        maximumResults = abelFinder.maximumResults;
        maximumDistanceFrom = abelFinder.maximumDistanceFrom;
        maximumDistance = abelFinder.maximumDistance;
    }

    public void setMinimumElevation(int minimumElevation) {
        this.minimumElevation = minimumElevation;
    }

    public void setMinimumProminence(int minimumProminence) {
        this.minimumProminence = minimumProminence;
    }

    public void setMaximumResults(int maximumResults) {
        this.maximumResults = maximumResults;
    }

    public void setCalculationListener(AbelCalculationListener listener) {
        calculationListener = listener;
    }

    public int[][] getElevations() {
        return elevations;
    }

    /**
     * Keeps only the Abels whose own cell still has no reachable higher cell under the current
     * minimum prominence and filters. The status grid must be built first because findHigherPoint
     * writes into it.
     */
    public List<Abel> recheckAbels(List<Abel> existingAbels) {
        List<Abel> result = new ArrayList<Abel>();
        currentExploration = new boolean[elevations.length][elevations[0].length];
        resetAbelStatus();
        for (Abel abel : existingAbels) {
            if (findHigherPoint(abel.getPoint()) == null) {
                // If the Abel is still present, set its (caclulated) minimum prominence to the current value
                abel.setProminence(minimumProminence);
                result.add(abel);
            }
        }
        return result;
    }

    /**
     * Builds a fresh status grid. Cells below the minimum elevation, or farther than the maximum
     * distance from its centre, start as NOT_ABEL, and all others start as UNKNOWN. For example,
     * with a 20 km limit a cell 20,500 m away is excluded.
     */
    private void resetAbelStatus() {
        status = new int[elevations.length][elevations[0].length];
        for (int x = 0; x < elevations.length; x++) {
            for (int y = 0; y < elevations[0].length; y++) {
                if (elevations[x][y] < minimumElevation) {
                    status[x][y] = NOT_ABEL;
                } else if (maximumDistanceFrom != null) {
                    Coordinate coordinate = elevationData.getCoordinateAtIndex(x, y);
                    double distance = coordinate.distanceInMetres(maximumDistanceFrom);
                    if (distance > maximumDistance * 1000) {
                        status[x][y] = NOT_ABEL;
                    }
                }
            }
        }
    }

    /**
     * Returns Abels in the order found, which is highest grid elevation first, since each start
     * point is the highest cell still UNKNOWN.
     */
    public List<Abel> findAbels() {
        System.out.println("Finding abels");

        long startTime = System.currentTimeMillis();
        currentExploration = new boolean[elevations.length][elevations[0].length];
        resetAbelStatus();

        List<Abel> foundAbels = new ArrayList<Abel>();
        XY startPoint = findHighestUnknownAbel();
        int i = 0;
        Coordinate lastAbel = null;
        // The loop ends when no UNKNOWN cell is left or the result limit is reached. Cells that a
        // search proves lower than its start are marked NOT_ABEL so they are never tried again.
        while (startPoint != null) {
            if (i % 1000 == 0) {
                System.out.println("Exploring " + startPoint + " elevation = " + elevations[startPoint.x][startPoint.y]);
            }
            i++;
            Coordinate higherPoint = findHigherCoordinate(startPoint);
            boolean isAbel = higherPoint == null;
            if (isAbel) {
                status[startPoint.x][startPoint.y] = ABEL;
                Coordinate originalCoordinate = elevationData.getCoordinateAtIndex(startPoint.x, startPoint.y);
                // A peak within 500 m of the previous one is marked ABEL but not recorded, and no
                // area is cleared around it.
                if (lastAbel != null && !(originalCoordinate.distanceInMetres(lastAbel) > SAME_PEAK_CUTOFF)) {
                    System.out.println("Skipping peak at same location " + originalCoordinate);
                } else {
                    String name = "Unknown";
                    int elevation = elevations[startPoint.x][startPoint.y];
                    Coordinate coordinate = originalCoordinate;

                    // A nearby mapped peak supplies the name and position, and its elevation
                    // replaces the grid value only when it is positive.
                    Location peak = abelNamer != null ? abelNamer.getNearbyPeak(originalCoordinate): null;
                    if (peak != null) {
                        name = peak.getTagString("name");
                        coordinate = peak;
                        if (peak.getElevation() > 0) {
                            elevation = peak.getElevation();
                        }
                    }

                    // The prominence search runs on a copy because it replaces the status and
                    // exploration grids and the minimum prominence, all of which this loop still
                    // needs. The area given to Abel is this finder's currentStartpointArea from
                    // the search at the loop head.
                    AbelFinder tempFinder = new AbelFinder(this);
                    AbelResult result = tempFinder.calculateProminence(originalCoordinate, minimumProminence, 500);
                    Abel abel = new Abel(coordinate, elevation, name, result.prominence, startPoint, currentStartpointArea);

                    foundAbels.add(abel);
                    System.out.println("Found ABEL #" + foundAbels.size() + " " + abel);
                    if (calculationListener != null)
                        calculationListener.coordinateCalculated(startPoint, abel, null);

                    // Clears every cell 4-connected to the start at or above the peak elevation
                    // minus the prominence. For example, a 1500 m peak with a 150 m prominence
                    // removes connected cells at 1350 m or more.
                    findArea(startPoint, elevation - minimumProminence);
                    lastAbel = coordinate;
                    if (maximumResults > 0 && foundAbels.size() >= maximumResults)
                        break;
                }
            }
            startPoint = findHighestUnknownAbel();
        }
        System.out.println();
        System.out.println("Finished finding abels");
        System.out.println();

        System.out.println("Took " + (System.currentTimeMillis() - startTime)/1000 + " seconds to find " + foundAbels.size() + " Abels");
        return foundAbels;
    }

    /**
     * Breadth-first flood fill over four neighbours; the parameter shadows the field of the same
     * name. It returns the number of cells filled, and marks only UNKNOWN cells NOT_ABEL, so cells
     * already found to be Abels keep their status.
     */
    private int findArea(XY startPoint, int minimumElevation) {
        boolean [][] searched = new boolean[elevationData.getElevations().length][elevationData.getElevations()[0].length];

        Queue <XY> queue = new LinkedList <XY> ();
        queue.add(startPoint);
        int result = 0;
        int removed = 0;
        while (!queue.isEmpty()){
            XY p = queue.remove();
            if (floodFillImageDo(elevationData, searched, p, minimumElevation)){
                queue.add(new XY(p.getX(), p.getY()-1));
                queue.add(new XY(p.getX(), p.getY()+1));
                queue.add(new XY(p.getX()-1, p.getY()));
                queue.add(new XY(p.getX()+1, p.getY()));
                result++;
                if (status[p.getX()][p.getY()] == UNKNOWN) {
                    status[p.getX()][p.getY()] = NOT_ABEL;
                    removed++;
                }
            }
        }
        System.out.println("Removed " + removed + " points from contention");
        return result;
    }

    /**
     * Marks the cell as seen before checking its height, so a cell that is too low is rejected
     * once and each cell is expanded at most once. Off-grid points are rejected before the array
     * is indexed.
     */
    public static boolean floodFillImageDo(ElevationData elevationData, boolean[][] hits, XY point, int minimumElevation) {
        if (!elevationData.isLegalPoint(point))
            return false;
        if (hits[point.getX()][point.getY()])
            return false;
        hits[point.getX()][point.getY()] = true;
        return (elevationData.getElevation(point) >= minimumElevation);
    }

    /**
     * Same search as findHigherPoint, with the result turned into a map coordinate.
     */
    private Coordinate findHigherCoordinate(XY startPoint) {
        XY higherPoint = findHigherPoint(startPoint);
        return higherPoint == null? null: elevationData.getCoordinateAtIndex(higherPoint.x, higherPoint.y);
    }

    // Calculates the area of the Abel around the highest point near the given coordinate
    public AbelResult calculateAbelArea(Coordinate coordinate, int minimumProminence) {
        // What point corresponds to that point on the map?
        XY firstPoint = elevationData.getPoint(coordinate);
        // find the highest point within 5 points of that; this is the centre of the Abels search
        XY point = elevationData.findHighestPoint(firstPoint, 5);
        // Overwrites the finder's minimum prominence, so later calls on this instance use this
        // value.
        this.minimumProminence = minimumProminence;
        // keeps track of which points are currently in an Abel search space
        currentExploration = new boolean[elevations.length][elevations[0].length];
        // keeps track of points that have been seen before
        status = new int[elevations.length][elevations[0].length];
        // The fresh grids mean earlier results on this instance cannot prune this search.
        XY higherPoint = findHigherPoint(point);
        // Area is -1 when a higher cell is reachable, otherwise the hectares of lower cells found;
        // the lowest point is the lowest cell this search visited.
        return new AbelResult("", minimumProminence, elevationData.getCoordinateAtIndex(point.x, point.y),
                higherPoint != null? -1: currentStartpointArea, elevationData.getCoordinateAtIndex(lowestPoint.x, lowestPoint.y));
    }

    /**
     * Raises the allowed drop in 10 m steps until the search first reaches a higher cell, and
     * reports that step as the prominence. For example, with 150 and 500, drops of 150, 160 and so
     * on up to 500 are tried; if 230 is the first to reach higher ground, the prominence is 230.
     * If none does, the result is maximumProminence minus 10, with no higher point.
     */
    public AbelResult calculateProminence(Coordinate coordinate, int minimumProminence, int maximumProminence) {
        currentExploration = new boolean[elevations.length][elevations[0].length];
        XY point = elevationData.getPoint(coordinate);
        point = findHighestPointNearby(point);
        this.minimumProminence = minimumProminence;

        while (this.minimumProminence <= maximumProminence) {
            status = new int[elevations.length][elevations[0].length];
            Coordinate higherPoint = findHigherCoordinate(point);
            if (higherPoint != null) {
                status = new int[elevations.length][elevations[0].length];
                int prominenceResult = this.minimumProminence;
                // The lowest point is saved before calculateAbelArea runs another search that
                // overwrites it. The area returned comes from that later search at the default 150
                // m drop.
                XY effectiveLowestPoint = lowestPoint;
                System.out.println("Lowest point = " + effectiveLowestPoint + " elevation = " + lowestPointElevation);
                calculateAbelArea(coordinate, DEFAULT_MINIMUM_DIFFERENCE);
                return new AbelResult(PROMINENCE, prominenceResult, higherPoint, currentStartpointArea, elevationData.getCoordinateAtIndex(effectiveLowestPoint.x, effectiveLowestPoint.y));
            }
            this.minimumProminence += 10;
        }
        System.out.println("Calculating last area");
        calculateAbelArea(coordinate, DEFAULT_MINIMUM_DIFFERENCE);

        // Here both the lowest point and the area come from calculateAbelArea's search, not from
        // the last prominence step.
        return new AbelResult(PROMINENCE, maximumProminence - 10,  null, currentStartpointArea, elevationData.getCoordinateAtIndex(lowestPoint.x, lowestPoint.y));
    }

    /**
     * Returns the highest legal cell in the 7 by 7 window around the start. Ties keep the earlier
     * cell, so the start wins when nothing is strictly higher.
     */
    private XY findHighestPointNearby(XY startPoint) {
        int size = 3;
        int maxElevation = elevationData.getElevation(startPoint);
        XY result = startPoint;
        for (int x = -size; x <=size; x++) {
            for (int y = -size; y <=size; y++) {
                XY point = new XY(startPoint.x + x, startPoint.y + y);
                if (elevationData.isLegalPoint(point)) {
                    int elevation = elevationData.getElevation(point);
                    if (elevation > maxElevation) {
                        maxElevation = elevation;
                        result = point;
                    }
                }
            }
        }
        return result;
    }

    /**
     * One frame of the explicit depth-first stack: the cell, its sorted candidate neighbours once
     * it has been expanded, and the index of the next neighbour to push.
     */
    private static class StackState {
        XY currentPoint;
        List <XY> adjacentCells;
        int currentIndex;
        int minimumElevation;

        @Override
        public String toString() {
            return currentPoint.toString() + " location " + (adjacentCells != null? currentIndex + "/" + adjacentCells.size(): "");
        }

        private StackState(XY currentPoint, int minimumElevation) {
            this.currentPoint = currentPoint;
            this.minimumElevation = minimumElevation;
        }
    }

    /**
     * Sorts neighbours highest first, so the search climbs towards higher ground before exploring
     * lower cells.
     */
    private final Comparator <XY> ELEVATION_COMPARATOR = new Comparator<XY> () {
        @Override public int compare(XY o1, XY o2) {
            return elevations[o2.x][o2.y] - elevations[o1.x][o1.y];
        }
    };

    /**
     * Lowest cell, and its elevation, met by the latest findHigherPoint run, starting at the start
     * cell.
     */
    private transient XY lowestPoint;
    private transient int lowestPointElevation;

    /**
     * Depth-first search from the start over eight neighbours, staying on cells higher than the
     * start elevation minus the minimum prominence. It returns the first cell strictly higher than
     * the start, or null. It clears the exploration grid itself, but writes NOT_ABEL into the
     * status grid for the start when a higher cell is found and for each lower cell reached. It
     * also sets lowestPoint and currentStartpointArea, and reports lower cells to the listener.
     */
    private XY findHigherPoint(XY startPoint) {
        for (boolean[] aCurrentExploration : currentExploration) {
            Arrays.fill(aCurrentExploration, false);
        }

        int currentStartPointElevation = elevations[startPoint.x][startPoint.y];
        currentStartpointArea = 0;
        lowestPoint = startPoint;
        lowestPointElevation = currentStartPointElevation;

        List <StackState> stack = new ArrayList<StackState> ();
        StackState firstState = new StackState(startPoint, currentStartPointElevation);
        stack.add(firstState);
        List<XY> slaveCoordinates = new ArrayList<XY>();
        XY resultXY = null;
        while (!stack.isEmpty()) {
            StackState currentState = stack.get(stack.size()-1);
            XY currentPoint = currentState.currentPoint;

            int elevation = elevations[currentPoint.x][currentPoint.y];

            // Checked before the duplicate test below, so a frame that is popped as a duplicate
            // can still set the lowest point.
            if (elevation < lowestPointElevation) {
                lowestPoint = currentPoint;
                lowestPointElevation = elevation;
            }

            // A frame is expanded only on its first visit; later visits just push its remaining
            // neighbours.
            if (currentState.adjacentCells == null) {
                // A cell can be pushed by several neighbours before it is expanded, and only the
                // first frame that reaches it explores it.
                if (currentExploration[currentPoint.x][currentPoint.y]) {
                    // ignore this point, as it's queued elsewhere
                    stack.remove(stack.size()-1);
                    continue;
                }
                currentExploration[currentPoint.x][currentPoint.y] = true;
                // Stops at once and drops the rest of the stack, but the lower cells gathered so
                // far are still counted and reported.
                if (elevation > currentStartPointElevation) {
                    status[startPoint.x][startPoint.y] = NOT_ABEL;
                    resultXY = currentPoint;
                    break;
                }
                // Cells equal in height to the start are explored but neither marked nor counted.
                if (elevation < currentStartPointElevation) {
                    status[currentPoint.x][currentPoint.y] = NOT_ABEL;
                    slaveCoordinates.add(currentPoint);
                }
                List <XY> candidates = findPossibleAdjacentCandidates(currentPoint, currentStartPointElevation);
                candidates.sort(ELEVATION_COMPARATOR);
                currentState.currentIndex = 0;
                currentState.adjacentCells = candidates;
            }

            if (currentState.adjacentCells.size() > currentState.currentIndex) {
                StackState newStackState = new StackState(currentState.adjacentCells.get(currentState.currentIndex), Math.min(currentState.minimumElevation, elevation));
                currentState.currentIndex++;
                stack.add(newStackState);
            } else {
                stack.remove(stack.size()-1);
            }
        }
        Coordinate startCoordinate = elevationData.getCoordinateAtIndex(startPoint.getX(), startPoint.getY());

        // Only cells strictly lower than the start count towards the area.
        currentStartpointArea = convertToHectares(slaveCoordinates.size(), elevationData.getPointsInOneDegree(), startCoordinate);

        if (calculationListener != null) {
            for (XY slave : slaveCoordinates) {
                calculationListener.coordinateCalculated(slave, null, startPoint);
            }
        }
        return resultXY;
    }

    /**
     * The area of one grid cell is one degree of longitude at the coordinate's latitude times one
     * degree of latitude, divided by the square of the points per degree, and the result is
     * truncated to whole hectares. For example, a degree of 100,000 m by 100,000 m with 1000
     * points per degree gives 10,000 m² per point, so 250 points give 250 ha.
     */
    public static int convertToHectares(int squarePoints, double pointsInOneDegree, Coordinate coordinate) {
        double tileWidthInMetres = Geography.longitudeToMetres(1, coordinate.getLatitude());
        double tileHeightInMetres = Geography.latitudeToMetres(1);
        double tileAreaInMetres = tileWidthInMetres * tileHeightInMetres;
        double pointAreaInMetres = tileAreaInMetres / (pointsInOneDegree * pointsInOneDegree);
        return (int) (squarePoints * pointAreaInMetres / 10000);  // in hectares
    }

    /**
     * Neighbours at or below the drop limit are marked explored so they are never offered again.
     * Neighbours that are already explored or off the grid are skipped.
     */
    private List<XY> findPossibleAdjacentCandidates(XY currentPoint, int currentStartPointElevation) {
        List <XY> result = new ArrayList<XY>();
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                if (i == 0 && j == 0)
                    continue;
                int xx = currentPoint.x + i;
                int yy = currentPoint.y + j;
                if (xx < 0 || yy < 0 || xx >= elevations.length || yy >= elevations[0].length)
                    continue;
                if (currentExploration[xx][yy])
                    continue;
                if (elevations[xx][yy] <=  currentStartPointElevation - minimumProminence) {
                    currentExploration[xx][yy] = true;
                } else {
                    result.add(new XY(xx, yy));
                }
            }
        }
        return result;
    }

    /**
     * Scans the whole grid on each call, and ties go to the first cell in scan order. Starting
     * from -1 means only cells at elevation 0 or above can be chosen, and null is returned once no
     * UNKNOWN cell remains.
     */
    private XY findHighestUnknownAbel() {
        int highestElevation = -1;
        XY result = null;
        for (int x = 0; x < status.length; x++) {
            for (int y = 0; y < status[0].length; y++) {
                if (status[x][y] != UNKNOWN)
                    continue;
                if (elevations[x][y] > highestElevation) {
                    result = new XY(x, y);
                    highestElevation = elevations[x][y];
                }
            }
        }
        return result;
    }

    /**
     * Holds one calculation: prominence in metres, the higher point reached or null, area in
     * hectares (-1 from calculateAbelArea when a higher point exists), and the lowest point
     * visited.
     */
    public static class AbelResult {
        public int prominence;
        public Coordinate higherPoint;
        public String name;
        public int area;
        public Coordinate lowestPoint;

        public AbelResult(String name, int prominence, Coordinate higherPoint, int area, Coordinate lowestPoint) {
            this.name = name;
            this.prominence = prominence;
            this.higherPoint = higherPoint;
            this.area = area;
            this.lowestPoint = lowestPoint;
        }
    }

    /**
     * The limit takes effect at the next resetAbelStatus, that is, the next findAbels or
     * recheckAbels call.
     */
    public void setMaximumDistance(Coordinate coordinate, int distanceInKilometres) {
        this.maximumDistance = distanceInKilometres;
        this.maximumDistanceFrom = coordinate;
    }
}
