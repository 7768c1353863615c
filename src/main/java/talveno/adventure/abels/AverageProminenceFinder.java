/*
 * For every grid cell at or above a minimum elevation, raises a required prominence in steps of 10
 * while AverageProminence reports at least 80% of directions reaching it. It records an Abel at
 * the last level that passed. Each test casts 360 rays of up to 500 cells, so the scan is slow,
 * and progress prints once per grid column.
 */
package talveno.adventure.abels;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds prominence based on the average prominence for a point reaching out in all directions.
 */
public class AverageProminenceFinder {

    public List<Abel> calculateProminence(ElevationData elevationData, int minimumProminence, int minimumElevation) {
        AverageProminence averageProminence = new AverageProminence(elevationData);
        List<Abel> result = new ArrayList<>();
        int count = 0;

        for (int x=0; x< elevationData.getElevations().length; x++) {
            System.out.println("Calculating " + x + " Count=" + count);
            for (int y=0; y<elevationData.getElevations()[0].length; y++) {
                int elevation = elevationData.getElevations()[x][y];
                if (elevation < minimumElevation) {
                    continue;
                }

                int currentProminence = minimumProminence;

                XY point = new XY(x, y);

                while (true) {
                    double prominence = averageProminence.calculateAverageProminence(point, currentProminence);
                    // For example, with minimumProminence 50: if 50 and 60 pass and 70 fails,
                    // currentProminence ends at 70 and the Abel is given 60. A point that fails at
                    // 50 records nothing.
                    if (prominence >= 0.8) {
                        currentProminence+=10;
                    } else {
                        break;
                    }
                }

                if (currentProminence > minimumProminence) {
                    Abel newAbel = new Abel(elevationData.getCoordinateAtIndex(x, y), elevation, "", currentProminence-10, null, 0);
                    result.add(newAbel);
                    count++;
                }

            }
        }

        return result;
    }

}
