package talveno.osm.elevationsrtm;

/**
 * 3 arc-second tiles, 1201 samples a side.
 */
public class SRTM3URLGenerator extends SRTMURLGenerator {
    public SRTM3URLGenerator() {
        super("SRTM3");
    }
}
