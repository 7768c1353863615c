package talveno.osm.elevationsrtm;

/**
 * 1 arc-second tiles, 3601 samples a side.
 */
public class SRTM1URLGenerator extends SRTMURLGenerator {
    public SRTM1URLGenerator() {
        super("SRTM1");
    }
}
