package talveno.osm.elevation;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;

/**
 * Ground elevation in whole metres. Below 0 means unknown: -2000 while the data is being fetched,
 * -3000 when this service has no data for the place.
 */
public interface ElevationService {

    int getElevation(Coordinate coordinate);

    int getElevation(Location location);

    /**
     * Asks for the data of the area to be fetched in the background. Returns at once and is cheap
     * to repeat.
     */
    void queueAreaDownload(GeoRectangle bounds);

    String getName();

    void addElevationDownloadListener(ElevationsListener elevationsListener);
}
