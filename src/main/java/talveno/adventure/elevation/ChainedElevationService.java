/*
 * Combines several elevation services into one by asking them in reverse order of addition and
 * returning the first real height. Area downloads and listener registration go to every service in
 * the order they were added.
 */
package talveno.adventure.elevation;

import java.util.ArrayList;
import java.util.List;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

public class ChainedElevationService implements ElevationService {

    private List<ElevationService> elevationServices;

    public ChainedElevationService() {
        elevationServices = new ArrayList<>();
    }

    public void addElevationService(ElevationService elevationService) {
        elevationServices.add(elevationService);
    }

    @Override
    public int getElevation(Coordinate coordinate) {
        // later-added services take precedence; -2000 and -3000 mean "no answer from this service"
        for (int i = elevationServices.size() - 1; i >= 0; i--) {
            ElevationService elevationService = elevationServices.get(i);
            // Example: with A added before B, B is asked first; if B gives -2000 and A gives 150,
            // the result is 150; if A then gives -3000 instead, the loop ends and -3000 is
            // returned, so a -2000 from any service is reported as -3000.
            int result = elevationService.getElevation(coordinate);
            if (result != -2000 && result != -3000) {
                return result;
            }
        }
        return -3000;
    }

    @Override
    public int getElevation(Location location) {
        int result = getElevation((Coordinate) location);
        // The result, even -3000, is written back into the location whenever it differs from the
        // stored elevation.
        if (result != location.getElevation()) {
            location.setElevation(result);
        }
        return result;
    }

    @Override
    public void queueAreaDownload(GeoRectangle bounds) {
        elevationServices.forEach(elevationService -> elevationService.queueAreaDownload(bounds));
    }

    @Override
    public String getName() {
        return "Chained Elevation Service";
    }

    @Override
    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        elevationServices.forEach(elevationService -> elevationService.addElevationDownloadListener(elevationsListener));
    }
}
