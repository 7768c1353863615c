/*
 * Writes OSM-tagged peak heights into an elevation grid. Each peak whose ele tag parses takes that
 * height. Peaks are then applied lowest first: the grid cell at each peak is set, and the 5×5
 * block around it is capped at the peak's height.
 */
package talveno.adventure.abels;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import talveno.osm.Location;

public class OSMPeakHeightAdjuster {

    private AbelNamer abelNamer;

    public OSMPeakHeightAdjuster(AbelNamer abelNamer) {
        this.abelNamer = abelNamer;
    }

    public void adjustPeaks(ElevationData elevationData) {
        // Sorting this copy leaves the namer's own list order alone, but setElevation still
        // changes the shared Location objects.
        List<Location> peaks = new ArrayList<>(abelNamer.getAllPeaks());
        for (Location peak : peaks) {
            Integer elevation = parseElevation(peak.getTagValue("ele"));
            if (elevation == null) {
                continue;
            }
            peak.setElevation(elevation);
        }
        // Ascending order keeps each peak's own cell: a higher peak applied later only caps its
        // neighbours at its own, larger height. A lower peak applied after it would pull it down.
        peaks.sort(Comparator.comparingInt(Location::getElevation));
        for (Location peak : peaks) {
            // Skips peaks with no positive height, peaks outside the grid and grid cells that read
            // 0.
            if (peak.getElevation() <= 0 || !elevationData.isLegalCoordinate(peak)) {
                continue;
            }
            int oldElevation = elevationData.getElevation(peak);
            if (oldElevation == 0) {
                continue;
            }
            adjustElevationData(elevationData, peak, peak.getElevation());
            System.out.println("Changed elevation for " + peak + " " + peak.getTagValue("name")
                    + " from " + oldElevation
                    + " to " + peak.getElevation());
            if (elevationData.getElevation(peak) != peak.getElevation()) {
                System.out.println("Didn't work. Elevation is now " + elevationData.getElevation(peak));
            }
        }
    }

    /**
     * Example: a peak at grid (10, 10) set to 500 caps cells (8..12, 8..12), so 520 becomes 500
     * and 480 stays 480. Neighbours off the grid are ignored.
     */
    private void adjustElevationData(ElevationData elevationData, Location peak, Integer elevation) {
        XY point = elevationData.getPoint(peak);
        elevationData.setElevation(peak, elevation);
        int[][] elevations = elevationData.getElevations();
        for (int i = -2; i <= 2; i++) {
            for (int j = -2; j <= 2; j++) {
                XY neighbourPoint = new XY(point.getX() + i, point.getY() + j);
                if (elevationData.isLegalPoint(neighbourPoint)) {
                    elevations[neighbourPoint.getX()][neighbourPoint.getY()] = Math.min(
                            elevations[neighbourPoint.getX()][neighbourPoint.getY()], elevation);
                }
            }
        }

    }

    /**
     * Keeps only digits and dots, dropping units, separators and signs, and truncates toward zero.
     * "1,234 m" gives 1234 and "850.7" gives 850; text with no digits gives null.
     */
    private static Integer parseElevation(String elevationOSM) {
        if (elevationOSM == null) {
            return null;
        }

        // Filter out letters and random stuff
        StringBuilder stringBuilder = new StringBuilder();
        for (Character character : elevationOSM.toCharArray()) {
            if (Character.isDigit(character) || character == '.') {
                stringBuilder.append(character);
            }
        }
        int osmelevation;
        try {
            osmelevation = (int) Double.parseDouble(stringBuilder.toString());
        } catch (NumberFormatException e) {
            return null;
        }
        return osmelevation;
    }
}
