/*
 * Scores a coordinate by how far the ground drops away around it. Along each of 360 evenly spaced
 * bearings, it samples elevations from the ElevationService every 50 m out to 5000 m. Only samples
 * lower than the start contribute, through a squared penalty. The per-bearing scores are then
 * averaged.
 */
package talveno.adventure.abels;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Geography;
import talveno.osm.elevation.ElevationService;

public class SpireMeasure {

    private ElevationService elevationService;

    public SpireMeasure(ElevationService elevationService) {
        this.elevationService = elevationService;
    }

    /**
     * Each step is 2π/360 radians, one degree. Angle 0 walks due north and π/2 due east, because
     * the ray uses cos for latitude and sin for longitude.
     */
    public double calculateSpireMeasure(Coordinate coordinate) {
        int steps = 360;
        double step = 2 * Math.PI / steps;
        double total = 0.0;
        for (int i=0; i<steps; i++) {
            total += calculateSpireMeasure(coordinate, i * step);
        }
        return total / steps;
    }

    /**
     * Takes 100 samples, at 50 m up to 5000 m. A sample at or above the start elevation adds
     * nothing, so flat or rising ground scores 0. The squared values are summed, scaled by the 50
     * m spacing, divided by 2π and square-rooted.
     */
    private double calculateSpireMeasure(Coordinate start, double angle) {
        int maxDistance = 5000;
        int stepInMetres = 50;
        double result = 0.0;

        int steps = maxDistance / stepInMetres;
        // The metres-to-degrees longitude factor uses only the start latitude, so every point on
        // the ray uses the same step.
        double xStep = Geography.convertMetresToDegreesLongitude(start.getLatitude(), Math.sin(angle) * stepInMetres);
        double yStep = Geography.convertMetresToDegreesLatitude(Math.cos(angle) * stepInMetres);

        int startElevation = elevationService.getElevation(start);
        for (int i=1; i<=steps; i++) {
            double lat = start.getLatitude() + yStep * i;
            double lon = start.getLongitude() + xStep * i;
            Coordinate testCoordinate = new CoordinateImpl(lat,lon);

            int elevation = elevationService.getElevation(testCoordinate);
            int elevationDifference = startElevation - elevation;
            if (elevationDifference > 0) {
                int distance = i * stepInMetres;
                double functionValue = functionValueSimple(elevationDifference, distance);
                result += functionValue * functionValue;
            }
        }

        return Math.sqrt( (result * stepInMetres)/ (2 * Math.PI));
    }

    /**
     * Maps a drop d over distance s to 2·d·atan(d/s)/π, which rises from 0 toward d as the slope
     * steepens. It prints its inputs and outputs to standard output.
     */
    private double functionValue(double elevationDifference, double distance) {
        System.out.println("Difference=" + elevationDifference + " Distance=" + distance);
        double slope = elevationDifference / distance;
        System.out.println("Slope=" + slope);
        double result = 2 *  elevationDifference * Math.atan(slope) / Math.PI;
        System.out.println("FunctionValue=" + result);
        System.out.println();
        return result;
   }

    private double functionValueSimple(double elevationDifference, double distance) {
        System.out.println("Difference=" + elevationDifference + " Distance=" + distance);
        // A 100 m drop at 50 m gives 10000/150 ≈ 66.7, and at 5000 m gives 10000/5100 ≈ 1.96, so
        // close drops dominate. It prints once per lower sample.
        double result = (elevationDifference * elevationDifference) / (elevationDifference + distance);
        System.out.println("Result=" + result);
        return result;
    }

}
