package talveno.osm.mappanel;

import talveno.osm.slippymaps.SlippyTileNumber;

/** Told after each map tile fetched from the network, or each failed fetch. */
public interface TileDownloadListener {
    void tileDownloaded(SlippyTileNumber tile);

    void downloadFailed(SlippyTileNumber tile);
}
