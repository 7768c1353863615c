package talveno.adventure.abels;

import java.util.ArrayList;
import java.util.List;

import talveno.osm.Coordinate;

/**
 * Tells you how many grid steps you have to walk from a peak, in eight directions, until every direction
 * has dropped below {@code height - prominence}.
 */
public class MountainSteepnessMeasurer {

    private ElevationData elevationData;

    public MountainSteepnessMeasurer(ElevationData elevationData) {
        this.elevationData = elevationData;
    }

    /**
     * Measure steepness
     */
    public int measureSteepness(Coordinate coordinate, int prominence, int height) {
        // Store the starting point
        XY start = elevationData.getPoint(coordinate);
        // Start with lines in 8 directions
        // At each line, check if current point is below the cutoff or off the data
        //   If so, remove line
        // At the end of each loop, increment by one
        // Continue until there aren't any lines left
        int cutoff = height - prominence;
        List<Line> lines = getLines(start);
        // Counting starts at 1, so the start cell itself is never checked.
        int i = 1;
        while (true) {
            List<Line> linesToRemove = new ArrayList<>();
            for (Line line : lines) {
                XY point = line.getPoint(i);
                // Stepping off the grid ends a ray the same way as dropping below the cutoff.
                if (!elevationData.isLegalPoint(point)) {
                    linesToRemove.add(line);
                } else {
                    int elevation = elevationData.getElevations()[point.getX()][point.getY()];
                    // Only strictly lower cells end a ray. With height 500 and prominence 120 the
                    // cutoff is 380: 380 keeps the ray and 379 ends it.
                    if (elevation < cutoff) {
                        linesToRemove.add(line);
                    }
                }
            }
            // Rays are removed after the pass so the list is not changed while it is iterated.
            lines.removeAll(linesToRemove);
            if (lines.isEmpty()) {
                break;
            }
            i++;
        }
        // The step at which the last ray ended, so the result is at least 1.
        return i;
    }

    private List<Line> getLines(XY start) {
        List<Line> result = new ArrayList<>();
        // Roughly 1/√2, so a diagonal step covers the same distance as a straight one. Step i is
        // about i cells from the start in every direction.
        double diagonal = 0.70711;
        result.add(new Line(start, 0, 1.0));
        result.add(new Line(start, diagonal, diagonal));
        result.add(new Line(start, 1, 0));
        result.add(new Line(start, diagonal, -diagonal));
        result.add(new Line(start, 0, -1.0));
        result.add(new Line(start, -diagonal, -diagonal));
        result.add(new Line(start, -1.0, 0));
        result.add(new Line(start, -diagonal, diagonal));

        return result;
    }

    /**
     * A ray from startPoint that moves by (xInc, yInc) per step.
     */
    private static class Line {

        double xInc;
        double yInc;
        XY startPoint;

        private Line(XY startPoint, double xInc, double yInc) {
            this.xInc = xInc;
            this.yInc = yInc;
            this.startPoint = startPoint;
        }

        public XY getPoint(int step) {
            // Casts truncate towards zero. From x = 10, a +0.70711 step gives 10.7 → 10 and stays
            // on the start column, while -0.70711 gives 9.29 → 9.
            return new XY((int) (startPoint.x + xInc * step), (int) (startPoint.y + yInc * step));
        }
    }
}
