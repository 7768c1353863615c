/*
 * Scans an SRTM3 elevation grid around a centre for local summits: points at or above a minimum
 * height with no higher point in the 9 by 9 square around them. calculatePointsUsingSRTM builds
 * the grid and tests each cell with checkPoint. It keeps only cells within the requested distance
 * plus 500 m of the centre.
 */
package talveno.adventure.abels;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import talveno.osm.Coordinate;

/**
 * Finds candidate summit points in SRTM data: points at or above a minimum elevation that are not lower than
 * any other point in the square around them.
 */
public class AbelsLidarCalculator {

    /**
     * Neighbour offsets run from -4 to 4, giving a 9 by 9 window, and a tested point needs 4 cells
     * of margin on every side of the grid.
     */
    static final int SQUARE_WIDTH = 4;

    public List<Coordinate> calculatePointsUsingSRTM(Coordinate centre, int distanceInKm, int elevationMinimum) {

        List<Coordinate> result = new ArrayList<>();

        AbelCalculator abelCalculator = new AbelCalculator(AbelRunner.createSRTM3ElevationService(AbelRunner.DATA_FOLDER), AbelRunner.DATA_FOLDER, 1);
        ElevationData elevationData = abelCalculator.createElevationData(centre, distanceInKm, null, 1);

        int[][] elevations = elevationData.getElevations();
        for (int x=0; x < elevations.length; x++) {
            for (int y=0; y <elevations[0].length; y++) {
                if (checkPoint(elevations, x, y, elevationMinimum)) {
                    // we got one!
                    Coordinate coordinate = elevationData.getCoordinateAtIndex(x, y);

                    // Cells toward the grid corners can lie past the radius; the slack is 500 m,
                    // so 150 km allows up to 150500 m.
                    if (coordinate.distanceInMetres(centre) > (distanceInKm*1000)+500) {
                        // we're outside the required area, so we skip this
                        continue;
                    }

                    result.add(coordinate);
                }
            }
        }

        return result;
    }

    private boolean checkPoint(int[][] elevations, int x, int y, int elevationMinimum) {
        if (x < SQUARE_WIDTH || y < SQUARE_WIDTH ||
                x >= elevations.length - SQUARE_WIDTH ||
                y >= elevations[0].length  - SQUARE_WIDTH) {
            // outside limit
            return false;
        }
        int centreElevation = elevations[x][y];
        if (centreElevation < elevationMinimum) {
            return false;
        }
        for (int i=-SQUARE_WIDTH; i<=SQUARE_WIDTH; i++) {
            for (int j=-SQUARE_WIDTH; j<=SQUARE_WIDTH; j++) {
                if (i==0 && j==0) {
                    continue;
                }
                int elevation = elevations[x + i][y + j];
                // Only a strictly higher neighbour rejects the point, so every qualifying cell of
                // a flat top is reported and one summit can yield several points.
                if (elevation > centreElevation) {
                    return false;
                }
            }
        }


        return true;
    }


    public static void main(String[] args) {
        AbelsLidarCalculator calculator = new AbelsLidarCalculator();
        List<Coordinate> phase1 = calculator.calculatePointsUsingSRTM(AbelRunner.PARRAMATTA, 150, 450);
        System.out.println("Number of points found from phase 1 = " + phase1.size());

        for (int i=0;i<20; i++) {
            // Samples with replacement, so a point can print twice; an empty list makes nextInt(0)
            // throw IllegalArgumentException.
            System.out.println(phase1.get(new Random().nextInt(phase1.size())));
        }
    }

}
