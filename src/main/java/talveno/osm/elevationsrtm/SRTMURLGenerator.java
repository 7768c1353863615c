package talveno.osm.elevationsrtm;

/**
 * Where a tile's zipped .hgt file is downloaded from.
 */
public interface SRTMURLGenerator {

    /**
     * Null when there is no such tile.
     */
    String getURL(TilePoint tilePoint);
}
