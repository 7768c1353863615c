package talveno.adventure.abels;

/**
 * This class aims to determine the average prominence of a point. It does this by sending lines out in all directions
 * from the point, until they reach surrounding mountains, or a cutoff, and counts the share of lines that reach the
 * required prominence.
 */
public class AverageProminence {

    private ElevationData elevationData;
    private int[][] elevations;


    public AverageProminence(ElevationData elevationData) {
        this.elevationData = elevationData;
        this.elevations = elevationData.getElevations();
    }

    /**
     * Calculates the average prominence for a given point.
     * @param prominenceRequired the prominence a direction must reach to be counted
     * @return a number from 0 (low prominence) to 1 (high prominence).
     */
    public double calculateAverageProminence(XY point, int prominenceRequired) {
        // One ray per degree.
        int steps = 360;
        double step = (Math.PI * 2) / steps;

        double total = 0;
        for (int i=0; i<steps; i++) {
            int prominence = calculateProminence(point, step*i);
            if (prominence >= prominenceRequired) {
                total++;
            }
        }
        // Fraction of rays that pass; for example, 288 of 360 gives 0.8.
        return total/steps;
    }

    private int calculateProminence(XY start, double angleInRadians) {
        int steps = 500;
        // An angle of 0 walks along +y, and each ray stops after 500 cells.
        double xStep = Math.sin(angleInRadians);
        double yStep = Math.cos(angleInRadians);
        int startElevation = elevationData.getElevation(start);
        int lowestElevation = startElevation;

        for (int i=1; i<=steps; i++) {
            int x = (int)(start.x + (xStep * i));
            int y = (int)(start.y + (yStep * i));
            if (!elevationData.isLegalPoint(x, y)) {
                // A ray that leaves the grid or finds nothing higher counts as the full start
                // elevation. It therefore passes whenever the start is at least the required
                // prominence.
                return startElevation;
            }

            int elevation = elevations[x][y];
            // Negative values mean no data; they are stepped over and never lower the minimum.
            if (elevation < 0) {
                // no elevation data
                continue;
            }
            if (elevation > startElevation) {
                // a higher point was reached, so the prominence in this direction is the drop to the lowest point on the way
                return startElevation - lowestElevation;
            }
            lowestElevation = Math.min(lowestElevation, elevation);
        }

        return startElevation;

    }

}
