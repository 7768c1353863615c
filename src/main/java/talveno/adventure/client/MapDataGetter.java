/*
 * Gets OpenStreetMap data for the area around a coordinate, from the tile cache if possible and
 * otherwise from the network. The work runs in a SwingWorker while a glass pane with a progress
 * bar and a Cancel button covers the frame. Cached tiles are tried first, at zoom 10 and then zoom
 * 11. On a miss, the zoom recorded on the adventure is downloaded first, then the other zoom if
 * the size check fails. The background thread records the chosen tile, and the done step records
 * whether the worker was cancelled or completed. Callers read these through the getters once
 * runWhenDone has run.
 */
package talveno.adventure.client;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.SwingWorker;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.osm.Coordinate;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;
import talveno.osm.slippymaps.SlippyTileNumber;

public class MapDataGetter {
	private static final int MAP_DATA_DOWNLOAD_TIMEOUT = 60_000;
	private static final int LARGE_OSM_DOWNLOAD_ZOOM = 10;
	private static final int SMALL_OSM_DOWNLOAD_ZOOM = 11;
	/**
	 * A zoom-10 download must be smaller than this many bytes to be kept; it is compared with the
	 * length of the cached file.
	 */
	private static final int LARGE_OSM_DOWNLOAD_SIZE_LIMIT = 8_000_000;
	private final FileOSMTileCache osmTileCache;
	private final AdventureSource adventureSource;
	private final ElevationService elevationService;
	/**
	 * Set on the worker thread once a tile is chosen; it stays null if the worker is cancelled or
	 * fails first.
	 */
	private SlippyTileNumber downloadedTile;
	private boolean cancelled;
	private boolean downloadCompleted;

	public MapDataGetter(AdventureSource adventureSource, FileOSMTileCache osmTileCache, ElevationService elevationService) {
		this.adventureSource = adventureSource;
		this.osmTileCache = osmTileCache;
		this.elevationService = elevationService;
	}

	/**
	 * Returns at once; the result is reported later through runWhenDone or onError on the Swing
	 * event thread.
	 */
	public void downloadOSMData(Coordinate coordinate, JFrame frame, Runnable runWhenDone, Runnable onError) {
		final SlippyTileNumber largeTileNumber = SlippyTileNumber.getSlippyTileFromLatLng(coordinate.getLatitude(), coordinate.getLongitude(), LARGE_OSM_DOWNLOAD_ZOOM);
		final SlippyTileNumber smallTileNumber = SlippyTileNumber.getSlippyTileFromLatLng(coordinate.getLatitude(), coordinate.getLongitude(), SMALL_OSM_DOWNLOAD_ZOOM);
		// Elevation data for the zoom-10 tile's area is queued before, and apart from, the cache
		// lookup and download.
		queueElevationDownload(largeTileNumber);
		final OSMOverpassMapDownloader openStreetMapTileDownloader = new OSMOverpassMapDownloader(MAP_DATA_DOWNLOAD_TIMEOUT);
		SwingWorker<Boolean, Object> worker = new SwingWorker<Boolean, Object>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				int lastDownloadZoom = getAdventure().getCurrentDownloadZoom();
				// A stored zoom of 0 means no zoom has been recorded yet, so the smaller zoom-11
				// tile is preferred.
				if (lastDownloadZoom == 0) {
					lastDownloadZoom = SMALL_OSM_DOWNLOAD_ZOOM;
				}
				// Cached tiles skip the size check and the network entirely, and zoom 10 wins when
				// both zooms are cached.
				DownloadResult downloadResult = tryReadFromCache(largeTileNumber);
				if (downloadResult == null) {
					downloadResult = tryReadFromCache(smallTileNumber);
				}
				if (downloadResult == null) {
					// Downloads the zoom used last time first, e.g. a stored zoom of 10 fetches
					// the zoom-10 tile.
					SlippyTileNumber tileToDownload = (lastDownloadZoom == LARGE_OSM_DOWNLOAD_ZOOM ? largeTileNumber : smallTileNumber);
					downloadResult = downloadTile(tileToDownload, openStreetMapTileDownloader);
					// A tile that fails the size check is dropped here, but downloadTile has
					// already written it to the cache.
					if (!checkTileSizeOK(downloadResult)) {
						downloadResult = null;
					}
				}
				if (downloadResult == null) {
					// Falls back to the other zoom, and this result is accepted without any size
					// check.
					SlippyTileNumber tileToDownload = (lastDownloadZoom == LARGE_OSM_DOWNLOAD_ZOOM ? smallTileNumber : largeTileNumber);
					downloadResult = downloadTile(tileToDownload, openStreetMapTileDownloader);
				}
				// Stores the zoom actually used, so the next call tries that zoom first.
				getAdventure().setCurrentDownloadZoom(downloadResult.downloadedTile.getZoom());
				downloadedTile = downloadResult.downloadedTile;
				return Boolean.TRUE;
			}

			@Override
			protected void done() {
				frame.getGlassPane().setVisible(false);
				frame.repaint();
				try {
					// get() is skipped on cancel because it would throw CancellationException,
					// which this catch does not handle.
					cancelled = isCancelled();
					if (!cancelled) {
						get();
					}
					downloadCompleted = !cancelled;
					// Also runs after a cancel, so callers must check isCancelled or
					// downloadCompleted.
					runWhenDone.run();
				} catch (InterruptedException | ExecutionException e) {
					// On failure downloadCompleted keeps its earlier value and runWhenDone is not
					// called.
					onError.run();
				}
			}
		};
		// Lets the downloader poll for cancellation while it is fetching.
		openStreetMapTileDownloader.setCancelChecker(() -> worker.isCancelled());

		DownloadMapDataGlassPane glassPane = new DownloadMapDataGlassPane("<HTML><CENTER>Getting Map Data<BR>Please wait...</CENTER></HTML>", new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				worker.cancel(true);
			}
		});
		openStreetMapTileDownloader.setProgressListener(percentage -> glassPane.setProgress(percentage));
		// The worker starts before the glass pane is installed; done() hides whichever glass pane
		// the frame holds at that time.
		worker.execute();
		frame.setGlassPane(glassPane);
		glassPane.setVisible(true);
	}

	/**
	 * Fetches the tile's bounds as XML, stores it in the cache, and reports the size of the stored
	 * file.
	 */
	private DownloadResult downloadTile(SlippyTileNumber tileNumber, OSMOverpassMapDownloader openStreetMapTileDownloader) throws IOException {
		String xmlData = openStreetMapTileDownloader.getXML(tileNumber.getBounds().asGeoRectangle());
		File newTile = osmTileCache.addTile(tileNumber, xmlData);
		return new DownloadResult(tileNumber, newTile.length());
	}

	private DownloadResult tryReadFromCache(SlippyTileNumber tileNumber) {
		DownloadResult result = null;
		if (osmTileCache.hasTile(tileNumber)) {
			result = new DownloadResult(tileNumber, osmTileCache.getFile(tileNumber).length());
		}
		return result;
	}

	private void queueElevationDownload(SlippyTileNumber tileNumber) {
		elevationService.queueAreaDownload(tileNumber.getBounds().asGeoRectangle());
	}

	private Adventure getAdventure() {
		return adventureSource.getAdventure();
	}

	/**
	 * Zoom 10 passes only if it is under 8,000,000 bytes. Any other zoom passes only if it is over
	 * 2,000,000 bytes, so a 1,500,000-byte zoom-11 tile fails.
	 */
	private boolean checkTileSizeOK(DownloadResult downloadResult) {
		if (downloadResult.downloadedTile.getZoom() == LARGE_OSM_DOWNLOAD_ZOOM) {
			return downloadResult.lengthInBytes < LARGE_OSM_DOWNLOAD_SIZE_LIMIT;
		} else {
			return downloadResult.lengthInBytes > 2_000_000;
		}
	}

	public boolean downloadCompleted() {
		return downloadCompleted;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public SlippyTileNumber getDownloadedTile() {
		return downloadedTile;
	}

	private static class DownloadResult {
		SlippyTileNumber downloadedTile;
		long lengthInBytes;

		private DownloadResult(SlippyTileNumber downloadedTile, long lengthInBytes) {
			this.downloadedTile = downloadedTile;
			this.lengthInBytes = lengthInBytes;
		}
	}
}
