/*
 * Draws elevation contour lines as black antialiased paths on a transparent ARGB image, using the
 * marching squares Algorithm to turn a grid of heights and a set of levels into paths. One path
 * samples a 256 by 256 grid from an ElevationService over a slippy tile's bounds and uses levels
 * every 20 units. The other reads an ElevationBlock into a grid of rowLength / RATIO points per
 * side and uses levels every 50. Each path builds the grid, derives the levels from that grid's
 * minimum and maximum, runs the algorithm, then renders.
 */
package talveno.adventure.elevation;

import edu.udel.marchingsquares.Algorithm;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevationsrtm.ElevationBlock;
import talveno.osm.slippymaps.SlippyTileNumber;

public class CreateContours {

    /**
     * Divides the block's row length to get the grid size: a row length of 1200 gives a 600 by 600
     * grid and image.
     */
    private static final int RATIO = 2;

    public BufferedImage createContours(SlippyTileNumber tile, ElevationService elevationService) {

        int resolution = 256;

        double[][] data = getData(tile, elevationService, resolution);
        double[] values = getLevels(data, 20);

        Algorithm algorithm = new Algorithm();
        GeneralPath[] path;
        try {
            path = algorithm.buildContours(data, values);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException iae) {
            // When the algorithm rejects the grid or the levels, a blank transparent image of the
            // same size is returned instead of an error.
            return createImage(resolution, null);
        }

        return createImage(resolution, path);
    }

    private BufferedImage createImage(int resolution, GeneralPath[] path) {
        BufferedImage result = new BufferedImage(resolution, resolution, BufferedImage.TYPE_INT_ARGB);
        if (path == null) return result;
        Graphics2D g = (Graphics2D) result.getGraphics();
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (GeneralPath generalPath : path) {
            g.draw(generalPath);
        }
        return result;
    }

    private double[] getLevels(double[][] data, int contourLevel) {
        int min = Integer.MAX_VALUE;
        // max starts at 0, so a grid that is all unknown ends with max 0.
        int max = 0;
        for (double[] datum : data) {
            for (double elevationD : datum) {
                if (Double.isNaN(elevationD)) {
                    continue;
                }
                int elevation = (int) elevationD;
                min = Math.min(min, elevation);
                max = Math.max(max, elevation);
            }
        }
        int numbers = (max - min) / contourLevel;
        double[] result = new double[numbers];
        for (int i = 0; i < numbers; i++) {
            // Example with contourLevel 20, min 103 and max 187: numbers is 84 / 20 = 4, and
            // because min / contourLevel is a double division the levels are 103, 123, 143 and
            // 163, so they start at the lowest height, not at a multiple of 20.
            result[i] = (((double) min / (double) contourLevel) + i) * contourLevel;
        }
        System.out.println("Min=" + min + " Max=" + max);
        System.out.println("numbers = " + Arrays.toString(result));
        return result;
    }

    private double[][] getData(SlippyTileNumber tile, ElevationService elevationService, int resolution) {
        double[][] result = new double[resolution][resolution];
        GeoRectangle bounds = tile.getBounds().asGeoRectangle();
        for (int x = 0; x < result.length; x++) {
            for (int y = 0; y < result.length; y++) {
                // Columns step west to east from the tile's longitude, and rows step north to
                // south from its max Y. With 256 samples and width w, x = 128 gives longitude + w
                // / 2; the east and south edges themselves are never sampled.
                double lng = bounds.getLongitude() + x * bounds.getWidth() / resolution;
                double lat = bounds.getMaxY() - y * bounds.getHeight() / resolution;
                // Stored as [row][column] to match image coordinates. The -2000 and -3000 results
                // are unknown heights, kept out of the levels and lines as NaN.
                int elevation = elevationService.getElevation(new CoordinateImpl(lat, lng));
                // Any negative height becomes NaN, not only the two markers, so real
                // below-sea-level values are left out too.
                result[y][x] = elevation < 0 ? Double.NaN : elevation;
            }
        }
        return result;
    }

    @SuppressWarnings("unused")
    public BufferedImage createContours(ElevationBlock elevationBlock) {
        if (elevationBlock == null) {
            throw new NullPointerException("ElevationBlock");
        }
        double[][] data = getData(elevationBlock);
        double[] values = getLevels(elevationBlock);

        Algorithm algorithm = new Algorithm();
        GeneralPath[] path;
        try {
            // Unlike the tile path, an IllegalArgumentException from the algorithm is not caught
            // here and reaches the caller.
            path = algorithm.buildContours(data, values);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
        return createImage(elevationBlock, path);
    }

    private BufferedImage createImage(ElevationBlock elevationBlock, GeneralPath[] path) {
        BufferedImage result = new BufferedImage(elevationBlock.getRowLengthInPoints() / RATIO, elevationBlock.getRowLengthInPoints() / RATIO, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) result.getGraphics();
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (GeneralPath generalPath : path) {
            g.draw(generalPath);
        }
        return result;
    }

    private double[] getLevels(ElevationBlock elevationBlock) {
        int min = Integer.MAX_VALUE;
        // As in the tile version, max starts at 0, and block heights are used as they are, with no
        // NaN filtering.
        int max = 0;
        for (int x=0; x<elevationBlock.getRowLengthInPoints() / RATIO; x++) {
            for (int y=0; y<elevationBlock.getRowLengthInPoints() / RATIO; y++) {
                int elevation = elevationBlock.getElevationAtIndex(x, y);
                min = Math.min(min, elevation);
                max = Math.max(max, elevation);
            }
        }
        int contourLevel = 50;
        int numbers = (max - min) / contourLevel;
        double result[] = new double[numbers];
        for (int i=0; i<numbers; i++) {
            // min / contourLevel is integer division here, so for non-negative heights the levels
            // start at a multiple of 50 at or below min: min 103 and max 260 give numbers 157 / 50
            // = 3 and levels 100, 150, 200.
            result[i] = (((double)(min / contourLevel) + i) * contourLevel);
        }
        System.out.println("Min=" + min + " Max=" + max);
        System.out.println("numbers = " + Arrays.toString(result));
        return result;
    }

    private double[][] getData(ElevationBlock elevationBlock) {
        double result[][] = new double[elevationBlock.getRowLengthInPoints() / RATIO][ elevationBlock.getRowLengthInPoints() / RATIO];
        for (int x=0; x<result.length; x++) {
            for (int y=0; y<result.length; y++) {
                // Block index x becomes the column and y the row, matching how the tile grid is
                // stored.
                result[y][x] = elevationBlock.getElevationAtIndex(x, y);
            }
        }
        return result;
    }
}
