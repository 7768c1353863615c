package talveno.osm.elevationsrtm;

import talveno.osm.Servers;

/**
 * Where a tile's zipped .hgt file is downloaded from: the SRTM folder of its resolution, then its continent.
 */
public abstract class SRTMURLGenerator {
    private final SRTMContinents continents = new SRTMContinents();
    private final String resolutionFolder;

    protected SRTMURLGenerator(String resolutionFolder) {
        this.resolutionFolder = resolutionFolder;
    }

    /**
     * Null when there is no such tile.
     */
    public String getURL(TilePoint tilePoint) {
        String continent = continents.getContinent(tilePoint);
        if (continent == null) {
            return null;
        }
        return Servers.url("https://dds.cr.usgs.gov/srtm/version2_1/" + resolutionFolder + "/" + continent + "/" + tilePoint + ".hgt.zip");
    }
}
