/*
 * Stand-in for talveno.minecraft.core.TerrainDataTile of the author's Terrain3D program (not available): the
 * height grid of one ELVIS tile, here read from an ESRI ASCII grid file (.asc) in the cache folder.
 */
package talveno.minecraft.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class TerrainDataTile {
    private final int columns;
    private final int rows;
    private final double west;
    private final double south;
    private final double cellSize;
    /**
     * Heights in metres, row by row from the north, each row from the west.
     */
    private final float[] heights;

    private TerrainDataTile(int columns, int rows, double west, double south, double cellSize, float[] heights) {
        this.columns = columns;
        this.rows = rows;
        this.west = west;
        this.south = south;
        this.cellSize = cellSize;
        this.heights = heights;
    }

    /**
     * Reads an ESRI ASCII grid whose xllcorner/yllcorner/cellsize are in degrees of longitude and latitude:
     * the header lines ncols, nrows, xllcorner, yllcorner, cellsize (and optionally NODATA_value), then nrows
     * rows of ncols heights in metres, the northernmost row first.
     */
    static TerrainDataTile read(File file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.US_ASCII)) {
            Map<String, Double> header = new HashMap<>();
            String line = reader.readLine();
            while (line != null && !line.isBlank() && Character.isLetter(line.trim().charAt(0))) {
                String[] keyAndValue = line.trim().split("\\s+");
                header.put(keyAndValue[0].toLowerCase(), Double.parseDouble(keyAndValue[1]));
                line = reader.readLine();
            }
            int columns = (int) headerValue(header, "ncols", file);
            int rows = (int) headerValue(header, "nrows", file);
            float[] heights = new float[columns * rows];
            int count = 0;
            for (; line != null; line = reader.readLine()) {
                for (String value : line.trim().split("\\s+")) {
                    if (value.isEmpty()) {
                        continue;
                    }
                    if (count == heights.length) {
                        throw new IOException(file + " has more than ncols x nrows heights");
                    }
                    heights[count++] = Float.parseFloat(value);
                }
            }
            if (count != heights.length) {
                throw new IOException(file + " has " + count + " heights, the header asks for " + heights.length);
            }
            return new TerrainDataTile(columns, rows, headerValue(header, "xllcorner", file),
                    headerValue(header, "yllcorner", file), headerValue(header, "cellsize", file), heights);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new IOException(file + " is not an ESRI ASCII grid: " + e.getMessage(), e);
        }
    }

    private static double headerValue(Map<String, Double> header, String key, File file) throws IOException {
        Double value = header.get(key);
        if (value == null) {
            throw new IOException(file + " has no " + key + " header line");
        }
        return value;
    }

    public GeoRectangle getBounds() {
        return new GeoRectangle(south, west, columns * cellSize, rows * cellSize);
    }

    /**
     * The height of the cell holding the point; points off the grid take the nearest edge cell.
     */
    public float getHeight(double latitude, double longitude) {
        int column = clamp((int) Math.floor((longitude - west) / cellSize), columns);
        int rowFromSouth = clamp((int) Math.floor((latitude - south) / cellSize), rows);
        return heights[(rows - 1 - rowFromSouth) * columns + column];
    }

    private static int clamp(int index, int size) {
        return Math.max(0, Math.min(size - 1, index));
    }
}
