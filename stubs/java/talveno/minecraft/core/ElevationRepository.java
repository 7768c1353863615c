/*
 * Stand-in for talveno.minecraft.core.ElevationRepository of the author's Terrain3D program (not available), which
 * fetches ELVIS elevation tiles from the cloud into a cache folder. This one only reads the tiles already in its
 * folder: for tile (x, y) of CoordinateTranslator the ESRI ASCII grid file "x_y.asc", e.g. 1503_-338.asc for
 * longitude 150.3 to 150.4 and latitude -33.8 to -33.7 (format: TerrainDataTile.read).
 */
package talveno.minecraft.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ElevationRepository {
    private static final int TILES_KEPT_IN_MEMORY = 16;

    private final File folder;
    private final CoordinateTranslator coordinateTranslator = new CoordinateTranslator();
    private final Map<Point, TerrainDataTile> tiles = new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Point, TerrainDataTile> eldest) {
            return size() > TILES_KEPT_IN_MEMORY;
        }
    };

    ElevationRepository(File folder) {
        this.folder = folder;
    }

    /**
     * Thrown while the file of a tile is not in the folder.
     */
    public static class TileNotAvailableYetException extends RuntimeException {
        public TileNotAvailableYetException(String message) {
            super(message);
        }
    }

    public CoordinateTranslator getCoordinateTranslator() {
        return coordinateTranslator;
    }

    /**
     * Height in metres at the point, from the grid file of its tile; throws TileNotAvailableYetException
     * while that file is not there (with either flag, as there is no cloud to fetch it from).
     */
    public double getTerrainHeight(double latitude, double longitude, boolean localOnly) {
        Point tile = coordinateTranslator.convertGpsToAsc(new CoordinateImpl(latitude, longitude));
        TerrainDataTile data = getTerrainData(tile, localOnly);
        if (data == null) {
            throw new TileNotAvailableYetException(getTileFile(tile) + " is not there");
        }
        return data.getHeight(latitude, longitude);
    }

    /**
     * With localOnly the tile's grid, or TileNotAvailableYetException while its file is missing. Without, this
     * stands in for the cloud fetch: the grid if its file has been put into the folder by now, else null.
     */
    public TerrainDataTile getTerrainData(Point tile, boolean localOnly) {
        TerrainDataTile result = readTile(tile);
        if (result == null && localOnly) {
            throw new TileNotAvailableYetException(getTileFile(tile) + " is not there");
        }
        return result;
    }

    private synchronized TerrainDataTile readTile(Point tile) {
        TerrainDataTile result = tiles.get(tile);
        if (result == null) {
            File file = getTileFile(tile);
            if (!file.isFile()) {
                return null;
            }
            try {
                result = TerrainDataTile.read(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            tiles.put(tile, result);
        }
        return result;
    }

    private File getTileFile(Point tile) {
        return new File(folder, tile.getX() + "_" + tile.getY() + ".asc");
    }
}
