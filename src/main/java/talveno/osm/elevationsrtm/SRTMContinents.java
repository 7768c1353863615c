package talveno.osm.elevationsrtm;

/**
 * The continent folder an SRTM tile is filed under on the USGS server, chosen by coarse
 * latitude/longitude boxes of the tile's south-west corner. Null for open ocean outside every box.
 */
public class SRTMContinents {
    /**
     * The first box holding the corner wins. Limits are south, north, west, east, all inclusive.
     */
    private static final String[] NAMES = {"Australia", "Islands", "Islands", "Africa", "Africa", "Eurasia",
            "North_America", "South_America"};
    private static final int[][] BOXES = {
            {-44, -11, 112, 153},
            {-48, -35, 165, 178},
            {18, 22, -161, -155},
            {-35, 35, -26, 34},
            {-35, 11, 35, 57},
            {-11, 59, -32, 179},
            {10, 59, -170, -53},
            {-56, 9, -93, -33},
    };

    public String getContinent(TilePoint tilePoint) {
        int lat = tilePoint.getLatitude();
        int lng = tilePoint.getLongitude();
        for (int i = 0; i < BOXES.length; i++) {
            int[] box = BOXES[i];
            if (lat >= box[0] && lat <= box[1] && lng >= box[2] && lng <= box[3]) {
                return NAMES[i];
            }
        }
        return null;
    }
}
