package talveno.osm.elevation;

import java.util.Set;

import talveno.osm.GeoRectangle;

/**
 * Told, on the download thread, when elevation data has arrived and can be read.
 */
public interface ElevationsListener {

    void elevationsDownloaded(GeoRectangle areaDownloaded);

    void elevationsDownloaded(Set<ElevationData> elevationDataDownloaded);
}
