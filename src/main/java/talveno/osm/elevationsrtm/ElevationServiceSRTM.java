/*
 * Looks up an elevation by mapping the coordinate to its one-degree tile, reading that tile from
 * the memory cache or else from disk, and picking the nearest sample. Downloading stays off until
 * enableElevationFetching starts one daemon thread. queueAreaDownload then queues each missing
 * tile once, and the thread stores each fetched tile on disk, clears its fetch state, and then
 * notifies the listeners. Callers and that thread share the fetch-state map: while a tile has an
 * entry, lookups skip the disk and answer PENDING or NO_DATA.
 */
package talveno.osm.elevationsrtm;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

/**
 * Elevations from SRTM tiles: memory cache first, then the disk cache. With
 * enableElevationFetching(), queueAreaDownload fetches missing tiles on a daemon thread into the
 * disk cache and tells the listeners once a tile can be read.
 */
public class ElevationServiceSRTM implements ElevationService {
    static final int PENDING = -2000;
    static final int NO_DATA = -3000;
    /**
     * The raw sample value of a void; getElevation returns NO_DATA in its place.
     */
    private static final int VOID = -32768;
    /**
     * Used both as the connect timeout and as the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 60_000;

    private final MemoryElevationSRTMTileCache ramCache;
    private final FileSRTMCache diskCache;
    private final SRTMURLGenerator urlGenerator;
    private final List<ElevationsListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * true while a tile waits for or is in download, false once its download has failed.
     */
    private final Map<TilePoint, Boolean> fetchStates = new ConcurrentHashMap<>();
    /**
     * Unbounded, and drained only by the download thread in the order the tiles were queued.
     */
    private final BlockingQueue<TilePoint> downloadQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile so that queueAreaDownload, which takes no lock, sees the flag set under the lock in
     * enableElevationFetching.
     */
    private volatile boolean fetching;

    public ElevationServiceSRTM(MemoryElevationSRTMTileCache ramCache, FileSRTMCache diskCache,
                                SRTMURLGenerator urlGenerator) {
        this.ramCache = ramCache;
        this.diskCache = diskCache;
        this.urlGenerator = urlGenerator;
    }

    public synchronized void enableElevationFetching() {
        // Later calls return here, and fetching is never cleared, so at most one download thread
        // is started.
        if (fetching) {
            return;
        }
        Thread thread = new Thread(this::downloadTiles, "SRTM tile download");
        // As a daemon, the thread does not keep the JVM running while it blocks forever in take.
        thread.setDaemon(true);
        thread.start();
        fetching = true;
    }

    public int getTileSizeInPoints() {
        return diskCache.getPointsPerSide();
    }

    public FileSRTMCache getDiskCache() {
        return diskCache;
    }

    /**
     * The nearest sample.
     */
    @Override
    public int getElevation(Coordinate coordinate) {
        TilePoint tilePoint = TilePoint.calculateTilePoint(coordinate);
        ElevationBlock block = getBlock(tilePoint);
        if (block == null) {
            return getMissingTileAnswer(tilePoint);
        }
        // A tile spans one degree, so its intervals run from the south edge at the tile latitude
        // to the north edge one degree higher. With 11 points per row there are 10 intervals: a
        // point 0.37 degrees east of the west edge and 0.25 degrees north of the south edge gives
        // x = round(3.7) = 4 and y = round(7.5) = 8.
        int intervals = block.getRowLengthInPoints() - 1;
        int x = (int) Math.round((coordinate.getLongitude() - tilePoint.getLongitude()) * intervals);
        int y = (int) Math.round((tilePoint.getLatitude() + 1 - coordinate.getLatitude()) * intervals);
        int elevation = block.getElevationAtIndex(x, y);
        return elevation == VOID ? NO_DATA : elevation;
    }

    @Override
    public int getElevation(Location location) {
        return getElevation((Coordinate) location);
    }

    @Override
    public void queueAreaDownload(GeoRectangle bounds) {
        // Nothing would drain the queue without the download thread, and queued tiles would answer
        // PENDING for good, so nothing is queued before fetching is enabled.
        if (!fetching) {
            return;
        }
        // The loops cover every whole-degree tile that the bounds touch. Latitudes 51.2 to 52.1
        // and longitudes -0.5 to 0.3 give tiles at latitudes 51 and 52 and longitudes -1 and 0,
        // four in all.
        for (int lat = (int) Math.floor(bounds.getLatitude()); lat <= (int) Math.floor(bounds.getMaxY()); lat++) {
            for (int lng = (int) Math.floor(bounds.getLongitude()); lng <= (int) Math.floor(bounds.getMaxX()); lng++) {
                TilePoint tilePoint = new TilePoint(lat, lng);
                // containsKey cheaply skips known tiles, and putIfAbsent settles races so that
                // only the caller that creates the entry queues the tile. A tile already on disk
                // gets no entry and is read later by getBlock.
                if (!fetchStates.containsKey(tilePoint) && !diskCache.contains(tilePoint)
                    && fetchStates.putIfAbsent(tilePoint, true) == null) {
                    downloadQueue.add(tilePoint);
                }
            }
        }
    }

    @Override
    public String getName() {
        return "SRTM";
    }

    @Override
    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        listeners.add(elevationsListener);
    }

    public void removeElevationDownloadListener(ElevationsListener elevationsListener) {
        listeners.remove(elevationsListener);
    }

    /**
     * Null when the tile is not on disk.
     */
    ElevationBlock getBlock(TilePoint tilePoint) {
        ElevationBlock block = ramCache.get(tilePoint);
        // Lookups do not go to disk for a tile that has a fetch-state entry, whether it is queued,
        // downloading or failed. Only blocks found on disk enter the memory cache.
        if (block == null && !fetchStates.containsKey(tilePoint)) {
            block = diskCache.get(tilePoint);
            if (block != null) {
                ramCache.put(tilePoint, block);
            }
        }
        return block;
    }

    /**
     * What getElevation answers for a tile that getBlock did not find.
     */
    int getMissingTileAnswer(TilePoint tilePoint) {
        // Only an entry of true, for a tile still queued or downloading, gives PENDING; an entry
        // of false or no entry gives NO_DATA.
        return Boolean.TRUE.equals(fetchStates.get(tilePoint)) ? PENDING : NO_DATA;
    }

    private void downloadTiles() {
        try {
            while (true) {
                // Waits until a tile is queued; an interrupt during the wait ends the loop.
                TilePoint tilePoint = downloadQueue.take();
                try {
                    diskCache.store(tilePoint, download(tilePoint));
                    // The entry is removed only after the store, so by the time getBlock stops
                    // skipping the disk the tile is there to read. The listeners are told after
                    // this, so their lookups find it.
                    fetchStates.remove(tilePoint);
                    GeoRectangle tileArea = new GeoRectangle(tilePoint.getLatitude(), tilePoint.getLongitude(), 1, 1);
                    for (ElevationsListener listener : listeners) {
                        try {
                            listener.elevationsDownloaded(tileArea);
                        } catch (RuntimeException e) {
                            // a failing listener must not end the downloads
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    // The tile then answers NO_DATA and is not asked for again.
                    fetchStates.put(tilePoint, false);
                    System.out.println("SRTM tile " + tilePoint + " not available: " + e);
                }
            }
        } catch (InterruptedException e) {
            // take clears the interrupt flag when it throws, so the flag is set again before the
            // thread ends.
            Thread.currentThread().interrupt();
        }
    }

    private byte[] download(TilePoint tilePoint) throws IOException {
        String url = urlGenerator.getURL(tilePoint);
        if (url == null) {
            // FileNotFoundException is an IOException, so a tile with no URL is marked failed like
            // any other failed download.
            throw new FileNotFoundException("no tile there");
        }
        System.out.println("Downloading " + url);
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Both streams are closed on every path, including the early return.
        try (InputStream in = connection.getInputStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().toLowerCase().endsWith(".hgt")) {
                    // Only the first entry whose name ends in .hgt, in any letter case, is read;
                    // earlier entries are skipped.
                    return zip.readAllBytes();
                }
            }
        }
        throw new IOException("no .hgt file in " + url);
    }
}
