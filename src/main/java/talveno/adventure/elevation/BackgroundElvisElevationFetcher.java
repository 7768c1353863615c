/*
 * Downloads elevation tiles on one daemon thread that the constructor starts, so callers never
 * wait for a fetch. queueDownload puts tile points at the back of a blocking deque and skips any
 * point already waiting. The thread takes points from the front in order and asks the repository
 * for each tile. Registered listeners are told a tile's bounds, on the fetch thread, only when the
 * first repository call throws TileNotAvailableYetException and the second call then returns data.
 */
package talveno.adventure.elevation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.TerrainDataTile;
import talveno.osm.GeoRectangle;
import talveno.osm.elevation.ElevationsListener;

/**
 * Class that tries to download elevation data in the background
 */
class BackgroundElvisElevationFetcher {
    private ElevationRepository elevationRepository;
    private BlockingDeque<Point> queue;
    private List<ElevationsListener> elevationsListeners;

    public BackgroundElvisElevationFetcher(ElevationRepository elevationRepository) {
        this.elevationRepository = elevationRepository;
        this.elevationsListeners = new ArrayList<>();
        queue = new LinkedBlockingDeque<>();
        Thread thread = createFetchThread();
        thread.start();
    }

    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        elevationsListeners.add(elevationsListener);
    }

    private void notifyElevationsDownloaded(GeoRectangle areaDownloaded) {
        for (ElevationsListener elevationsListener : elevationsListeners) {
            elevationsListener.elevationsDownloaded(areaDownloaded);
        }
    }

    private Thread createFetchThread() {
        Thread result = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Blocks until a point is queued; an interrupt while waiting leaves the
                        // loop through the outer catch.
                        Point tile = queue.takeFirst();
                        try {
                            elevationRepository.getTerrainData(tile, true);
                        } catch (ElevationRepository.TileNotAvailableYetException e) {
                            TerrainDataTile data = elevationRepository.getTerrainData(tile, false);
                            if (data != null) {
                                // The repository's core GeoRectangle is copied field by field into
                                // the osm GeoRectangle type that listeners take.
                                talveno.minecraft.core.GeoRectangle geoRectangle = data.getBounds();
                                notifyElevationsDownloaded(
                                        new GeoRectangle(
                                                geoRectangle.getLatitude(),
                                                geoRectangle.getLongitude(),
                                                geoRectangle.getWidth(),
                                                geoRectangle.getHeight()));

                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that takeFirst cleared; the thread then ends,
                    // and no point queued later is fetched.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
        });
        // A daemon thread does not keep the JVM alive, so it ends with the program even while
        // blocked in takeFirst.
        result.setDaemon(true);
        return result;
    }

    public void queueDownload(Point tile) {
        // Duplicate detection uses Point equality and only covers points still waiting, so a point
        // already taken can be queued again.
        if (!queue.contains(tile)) {
            queue.add(tile);
        }
    }
}
