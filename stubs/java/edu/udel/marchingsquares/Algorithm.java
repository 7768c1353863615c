/*
 * Stand-in for edu.udel.marchingsquares.Algorithm, an outside contour library (not available): marching squares
 * over a grid of heights, one contour path per level, the levels worked out in parallel.
 */
package edu.udel.marchingsquares;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Algorithm {

    /**
     * data is [row][column], row 0 at the top; a path's x is the column and y the row. Throws
     * IllegalArgumentException for a grid smaller than 2 x 2 or with rows of different lengths.
     */
    public GeneralPath[] buildContours(double[][] data, double[] levels) throws InterruptedException, ExecutionException {
        if (data.length < 2 || data[0].length < 2) {
            throw new IllegalArgumentException("the grid needs at least 2 x 2 values");
        }
        for (double[] row : data) {
            if (row.length != data[0].length) {
                throw new IllegalArgumentException("the rows of the grid differ in length");
            }
        }
        List<Callable<GeneralPath>> tasks = new ArrayList<>();
        for (double level : levels) {
            tasks.add(() -> buildContour(data, level));
        }
        GeneralPath[] result = new GeneralPath[levels.length];
        if (levels.length == 0) {
            return result;
        }
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(levels.length, Runtime.getRuntime().availableProcessors()));
        try {
            List<Future<GeneralPath>> futures = executor.invokeAll(tasks);
            for (int i = 0; i < result.length; i++) {
                result[i] = futures.get(i).get();
            }
        } finally {
            executor.shutdownNow();
        }
        return result;
    }

    /**
     * Each cell of four neighbouring values is crossed where its corners lie on both sides of the level (a value
     * equal to the level counts as above); the crossing points are joined by line segments.
     */
    private static GeneralPath buildContour(double[][] data, double level) {
        GeneralPath path = new GeneralPath();
        for (int row = 0; row < data.length - 1; row++) {
            for (int column = 0; column < data[0].length - 1; column++) {
                double topLeft = data[row][column];
                double topRight = data[row][column + 1];
                double bottomRight = data[row + 1][column + 1];
                double bottomLeft = data[row + 1][column];
                // crossings in the order top, right, bottom, left edge
                List<double[]> crossings = new ArrayList<>(4);
                addCrossing(crossings, level, topLeft, topRight, column, row, 1, 0);
                addCrossing(crossings, level, topRight, bottomRight, column + 1, row, 0, 1);
                addCrossing(crossings, level, bottomLeft, bottomRight, column, row + 1, 1, 0);
                addCrossing(crossings, level, topLeft, bottomLeft, column, row, 0, 1);
                if (crossings.size() == 2) {
                    addSegment(path, crossings.get(0), crossings.get(1));
                } else if (crossings.size() == 4) {
                    // saddle: when the centre lies on the same side as the top-left corner, the line cuts off the
                    // top-right and bottom-left corners, otherwise the top-left and bottom-right ones
                    double centre = (topLeft + topRight + bottomRight + bottomLeft) / 4;
                    if ((centre >= level) == (topLeft >= level)) {
                        addSegment(path, crossings.get(0), crossings.get(1));
                        addSegment(path, crossings.get(2), crossings.get(3));
                    } else {
                        addSegment(path, crossings.get(3), crossings.get(0));
                        addSegment(path, crossings.get(1), crossings.get(2));
                    }
                }
            }
        }
        return path;
    }

    /**
     * Adds where the level crosses the edge from (x, y) with value a to (x + dx, y + dy) with value b, if it does.
     */
    private static void addCrossing(List<double[]> crossings, double level, double a, double b, int x, int y, int dx, int dy) {
        if ((a >= level) != (b >= level)) {
            double t = (level - a) / (b - a);
            crossings.add(new double[]{x + t * dx, y + t * dy});
        }
    }

    private static void addSegment(GeneralPath path, double[] from, double[] to) {
        path.moveTo(from[0], from[1]);
        path.lineTo(to[0], to[1]);
    }
}
