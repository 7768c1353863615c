package talveno.osm.slippymaps;

/** A store of downloaded tile files. Files may vanish at any time (the cache trimmer deletes old ones). */
public interface SlippyFileCache {
    /** The tile's file content, or null when it is not cached. */
    byte[] get(SlippyTileNumber tile);

    void put(SlippyTileNumber tile, byte[] data);

    /** When the tile was stored, in epoch milliseconds; 0 when it is not cached. */
    long getDateAdded(SlippyTileNumber tile);
}
