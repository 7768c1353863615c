/*
 * Creates the SRTM3 elevation service, turns on fetching and attaches one shared download listener
 * to it, and to every service later announced by ElevationServiceAdded. When an area finishes
 * downloading, the listener rewrites the elevations of the street-map locations in that area. When
 * individual elevation data arrives, it refreshes the walk measurements of the selected route.
 * Both paths then post an ElevationsDownloadEvent. getElevationServiceSRTM returns null until
 * registerPlugin has run.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.Set;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.events.ElevationServiceAdded;
import talveno.adventure.events.ElevationsDownloadEvent;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationData;
import talveno.osm.elevation.ElevationsListener;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.FileSRTMCache;
import talveno.osm.elevationsrtm.MemoryElevationSRTMTileCache;
import talveno.osm.elevationsrtm.SRTM1URLGenerator;
import talveno.osm.elevationsrtm.SRTM3URLGenerator;

public class ElevationsPlugin implements AdventurePlugin {
    private ElevationServiceSRTM elevationServiceSRTM;
    /**
     * One instance is shared so that every service it is attached to triggers the same updates.
     */
    private ElevationsListener elevationsListener;

    @Override
    public void registerPlugin(API api) {
        elevationsListener = new ElevationsListener() {
            @Override
            public void elevationsDownloaded(GeoRectangle areaDownloaded) {
                // The new elevations are read from the SRTM service, whichever service reported
                // the download.
                updateLocationElevations(api.getAdventure(), areaDownloaded);
                api.postEvent(new ElevationsDownloadEvent());
            }

            @Override
            public void elevationsDownloaded(Set<ElevationData> elevationDataDownloaded) {
                if (api.getSelectedRoute() != null) {
                    api.getSelectedRoute().updateWalkMeasurements();
                }
                api.postEvent(new ElevationsDownloadEvent());
            }
        };

        // The listener is built first so that it can be attached as soon as the service exists.
        elevationServiceSRTM = createSRTM3ElevationService(api);
        elevationServiceSRTM.enableElevationFetching();
        elevationServiceSRTM.addElevationDownloadListener(elevationsListener);

        api.registerEventListener(this);
    }

    public ElevationServiceSRTM getElevationServiceSRTM() {
        return elevationServiceSRTM;
    }

    /**
     * Differs from the SRTM3 factory only in the memory cache capacity, the size passed to the
     * file cache, the storage directory and the URL generator.
     */
    private ElevationServiceSRTM createSRTM1ElevationService(API api) {
        MemoryElevationSRTMTileCache ramCache = new MemoryElevationSRTMTileCache(10);
        File elevationStorageDirectory = api.createDirectoryIfDoesntExist(new File(api.getApplicationDataDirectory(), "ElevationDataSRTM1"));
        FileSRTMCache diskCache = new FileSRTMCache(elevationStorageDirectory, 3601);
        return new ElevationServiceSRTM(ramCache, diskCache, new SRTM1URLGenerator());
    }

    private ElevationServiceSRTM createSRTM3ElevationService(API api) {
        MemoryElevationSRTMTileCache ramCache = new MemoryElevationSRTMTileCache(30);
        File elevationStorageDirectory = api.createDirectoryIfDoesntExist(new File(api.getApplicationDataDirectory(), "ElevationDataSRTM3"));
        FileSRTMCache diskCache = new FileSRTMCache(elevationStorageDirectory, 1201);
        return new ElevationServiceSRTM(ramCache, diskCache, new SRTM3URLGenerator());
    }

    private void updateLocationElevations(Adventure adventure, GeoRectangle areaDownloaded) {
        // Without an adventure, or with an empty street map, there is nothing to update.
        if (adventure == null || adventure.getStreetMap().isEmpty()) {
            return;
        }

        for (Location location : adventure.getStreetMap().getAllLocationsInArea(areaDownloaded)) {
            // Overwrites each location's stored elevation with the value the service now returns.
            location.setElevation(elevationServiceSRTM.getElevation(location));
        }
    }

    @Subscribe
    public void handleElevationServiceAdded(ElevationServiceAdded event) {
        // Newly added services get the same listener, so their downloads also refresh locations
        // and routes.
        event.getElevationService().addElevationDownloadListener(elevationsListener);
    }
}
