/*
 * Answers elevations only inside New South Wales, as CommonLocations.isInNsw decides, and reads
 * them from an ElevationRepository. When the tile holding a coordinate is not yet available, it
 * queues that tile with its own background fetcher, started when this service is built, and
 * returns -2000 at once. Points outside the region get -3000. ChainedElevationService treats both
 * markers as no answer and asks the next service.
 */
package talveno.adventure.elevation;

import talveno.adventure.CommonLocations;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.Point;
import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

public class ElvisNSWElevationService implements ElevationService {

    private ElevationRepository elevationRepository;
    private BackgroundElvisElevationFetcher backgroundElvisElevationFetcher;

    public ElvisNSWElevationService(ElevationRepository elevationRepository) {
        this.elevationRepository = elevationRepository;
        this.backgroundElvisElevationFetcher = new BackgroundElvisElevationFetcher(elevationRepository);
    }

    @Override
    public int getElevation(Coordinate coordinate) {
        if (!CommonLocations.isInNsw(coordinate)) {
            return -3000;
        }
        try {
            // The height is cast to int, so fractions are dropped toward zero: 12.9 becomes 12.
            return (int) elevationRepository.getTerrainHeight(coordinate.getLatitude(), coordinate.getLongitude(), true);
        } catch (ElevationRepository.TileNotAvailableYetException e) {
            // tile not downloaded yet: queue it for the background fetcher
            Point ascPoint = elevationRepository.getCoordinateTranslator().convertGpsToAsc(new CoordinateImpl(coordinate.getLatitude(), coordinate.getLongitude()));
            // The coordinate has been converted to the repository's ASC tile point, the unit the
            // fetcher queues and de-duplicates.
            backgroundElvisElevationFetcher.queueDownload(ascPoint);
            return -2000;
        }
    }

    @Override
    public int getElevation(Location location) {
        // Unlike the chained service, this overload does not write the result back into the
        // location.
        return getElevation((Coordinate)location);
    }

    @Override
    public void queueAreaDownload(GeoRectangle bounds) {
        // don't bother doing anything explicitly.  Download will happen on demand
    }

    @Override
    public String getName() {
        return "ELVIS NSW Elevation Service";
    }

    @Override
    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        backgroundElvisElevationFetcher.addElevationDownloadListener(elevationsListener);
    }
}
