package talveno.osm.elevationsrtm;

import talveno.osm.Servers;

/**
 * 3 arc-second tiles, 1201 samples a side.
 */
public class SRTM3URLGenerator implements SRTMURLGenerator {
    private final SRTMContinents continents = new SRTMContinents();

    @Override
    public String getURL(TilePoint tilePoint) {
        String continent = continents.getContinent(tilePoint);
        if (continent == null) {
            return null;
        }
        return Servers.url("https://dds.cr.usgs.gov/srtm/version2_1/SRTM3/" + continent + "/" + tilePoint + ".hgt.zip");
    }
}
