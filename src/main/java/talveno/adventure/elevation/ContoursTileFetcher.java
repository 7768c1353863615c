/*
 * A slippy tile fetcher, built with an empty string for its superclass, that keeps an elevation
 * service and a contour builder; getTile returns null for every tile number.
 */
package talveno.adventure.elevation;

import java.io.InputStream;

import talveno.osm.elevation.ElevationService;
import talveno.osm.slippymaps.InternetSlippyTileFetcher;
import talveno.osm.slippymaps.SlippyTileNumber;

public class ContoursTileFetcher extends InternetSlippyTileFetcher {

    private CreateContours createContours;
    private ElevationService elevationService;

    public ContoursTileFetcher(ElevationService elevationService) {
        super("");
        this.elevationService = elevationService;
        createContours = new CreateContours();
    }

    @Override
    public InputStream getTile(SlippyTileNumber tile) {
        return null;
    }
}
