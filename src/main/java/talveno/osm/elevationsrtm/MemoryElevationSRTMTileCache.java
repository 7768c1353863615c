/*
 * Holds decoded tile blocks in an access-ordered map, so a get counts as a use and the least
 * recently used tile is dropped once more than maxTiles are held; both methods lock the cache
 * object.
 */
package talveno.osm.elevationsrtm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used tiles in memory.
 */
public class MemoryElevationSRTMTileCache {
    private final Map<TilePoint, ElevationBlock> tiles;

    public MemoryElevationSRTMTileCache(int maxTiles) {
        tiles = new LinkedHashMap<TilePoint, ElevationBlock>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<TilePoint, ElevationBlock> eldest) {
                // Checked after each put; with maxTiles 0, every put is removed at once.
                return size() > maxTiles;
            }
        };
    }

    synchronized ElevationBlock get(TilePoint tilePoint) {
        return tiles.get(tilePoint);
    }

    synchronized void put(TilePoint tilePoint, ElevationBlock elevationBlock) {
        tiles.put(tilePoint, elevationBlock);
    }
}
