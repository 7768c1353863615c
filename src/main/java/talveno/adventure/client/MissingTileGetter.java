/*
 * Downloads map data for a list of tiles in a SwingWorker, behind a cancellable glass pane. Tiles
 * already in the cache are skipped unless downloadExistingTiles is set. Elevation data is queued
 * for each tile the loop reaches, cached or not. Progress combines the finished tile count with
 * the current tile's percentage.
 */
package talveno.adventure.client;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.SwingWorker;

import talveno.adventure.persistence.AdventureState;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;
import talveno.osm.slippymaps.SlippyTileNumber;

public class MissingTileGetter {
	private static final int MAP_DATA_DOWNLOAD_TIMEOUT = 60_000;
	/**
	 * Set in done(): true on cancel or failure, false on success.
	 */
	private boolean cancelled;
	private final boolean downloadExistingTiles;
	private final FileOSMTileCache tileCache;
	private final ElevationService elevationService;

	public MissingTileGetter(FileOSMTileCache tileCache, ElevationService elevationService, boolean downloadExistingTiles) {
		this.tileCache = tileCache;
		this.elevationService = elevationService;
		this.downloadExistingTiles = downloadExistingTiles;
	}

	public void downloadMissingTiles(List<SlippyTileNumber> tilesToDownload, JFrame parentWindow, Runnable runWhenDone, AdventureState.ErrorHandler onError) {
		final OSMOverpassMapDownloader openStreetMapTileDownloader = new OSMOverpassMapDownloader(MAP_DATA_DOWNLOAD_TIMEOUT);
		// A one-element array gives the worker and the progress listener a shared, mutable
		// counter.
		int[] tilesDownloaded = new int[1];
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				for (SlippyTileNumber tileNumber : tilesToDownload) {
					// Stops between tiles; a tile already being fetched is stopped through the
					// downloader's cancel checker.
					if (isCancelled()) {
						break;
					}
					elevationService.queueAreaDownload(tileNumber.getBounds().asGeoRectangle());
					if (!tileCache.hasTile(tileNumber) || downloadExistingTiles) {
						String xml = openStreetMapTileDownloader.getXML(tileNumber.getBounds().asGeoRectangle());
						tileCache.addTile(tileNumber, xml);
					}
					// Counts cached tiles too, so progress moves even when nothing is fetched.
					tilesDownloaded[0]++;
				}
				return null;
			}

			@Override
			protected void done() {
				parentWindow.getGlassPane().setVisible(false);
				try {
					cancelled = isCancelled();
					if (!isCancelled()) {
						get();
					}
					runWhenDone.run();
				} catch (InterruptedException | ExecutionException e) {
					cancelled = true;
					// Passes on the underlying exception that the worker threw, not the wrapper.
					onError.handleError(e.getCause());
				}
			}
		};
		openStreetMapTileDownloader.setCancelChecker(() -> worker.isCancelled());

		DownloadMapDataGlassPane glassPane = new DownloadMapDataGlassPane("<HTML><CENTER>Getting Map Data<BR>Please wait...</CENTER></HTML>", new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				worker.cancel(true);
			}
		});
		openStreetMapTileDownloader.setProgressListener(new OSMOverpassMapDownloader.DownloadProgressListener() {
			@Override
			public void progress(double percentage) {
				// Example: with 4 tiles, 1 finished and the current one at 50%, the bar shows (100
				// + 50) / 4 = 37.5.
				glassPane.setProgress((tilesDownloaded[0] * 100 + percentage) / tilesToDownload.size());
			}
		});
		worker.execute();
		parentWindow.setGlassPane(glassPane);
		glassPane.setVisible(true);
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
