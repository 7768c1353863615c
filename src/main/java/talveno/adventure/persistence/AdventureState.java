/*
 * Runs the save, load, new-adventure, add-tile and refresh actions for the adventure held by the
 * AdventureSource, and reports each outcome through events posted on the API. Saving and every
 * reload go through AdventureSaver's XML. A load parses the file on a SwingWorker behind a
 * progress glass pane; when tiles are missing, it downloads them and parses the same XML again.
 * Adding a tile first downloads it with MapDataGetter and then rebuilds the adventure through
 * TileAdder on a second worker. Refreshing snapshots the adventure to XML, downloads the tiles
 * inside a box again and reloads the snapshot.
 */
package talveno.adventure.persistence;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import nu.xom.ParsingException;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.adventure.MobilityType;
import talveno.adventure.client.DownloadMapDataGlassPane;
import talveno.adventure.client.MapDataGetter;
import talveno.adventure.client.MissingTileGetter;
import talveno.adventure.client.SaveFolderTracker;
import talveno.adventure.events.MapExtendedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.SaveFileChangedEvent;
import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.slippymaps.SlippyTileNumber;

public class AdventureState {

	private static final int TILE_AGE_THRESHOLD_IN_DAYS = 180;
	/**
	 * 86,400,000 milliseconds, which fits an int; it turns a tile file's age into whole days.
	 */
	private static final int ONE_DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
	private AdventureSource adventureSource;
	private FileOSMTileCache osmTileCache;
	private ElevationService elevationService;
	private SaveFolderTracker adventureSaveFolderTracker;
	private API api;

	public AdventureState(API api, FileOSMTileCache osmTileCache, ElevationService elevationService, SaveFolderTracker adventureSaveFolderTracker) {
		this.api = api;
		// The source is fetched from the API once, here; later setAdventure calls replace the
		// adventure held inside it.
		this.adventureSource = api.getAdventureSource();
		this.osmTileCache = osmTileCache;
		this.elevationService = elevationService;
		this.adventureSaveFolderTracker = adventureSaveFolderTracker;
	}

	public void saveAdventureAs(Adventure adventure, Component frame) throws Exception {
		File saveFile = adventureSaveFolderTracker.chooseSaveFile(frame);
		// A null file from the chooser means none was picked, and nothing is saved.
		if (saveFile != null) {
			saveAdventure(adventure, saveFile);
		}
	}

	public void saveAdventure(Adventure adventure, File saveFile) throws Exception {
		String xml = new AdventureSaver().persistAdventure(adventure);
		// The file is written before the adventure records it, so if writing throws, the save file
		// stays as it was and no event is posted. The SaveFileChangedEvent clears
		// UnsavedDataTracker's flag.
		Files.asCharSink(saveFile, StandardCharsets.UTF_8).write(xml);
		adventure.setSaveFile(saveFile);
		sendAdventureSaveFileChangedMessage(saveFile);
	}

	public void startNewAdventure(MobilityType mobilityType) {
		Adventure adventure = new Adventure(mobilityType);
		adventureSource.setAdventure(adventure);
		// A new adventure has no save file, so listeners hear of the null file before the new
		// adventure is announced.
		sendAdventureSaveFileChangedMessage(null);
		sendNewAdventureMessage(adventure);
	}

	public void loadAdventure(JFrame parentWindow, File file, ErrorHandler onError) throws Exception {
		// Read on the calling thread, so a read failure throws here before any glass pane is
		// shown.
		String xmlString = Files.asCharSource(file, StandardCharsets.UTF_8).read();
		AdventureLoader adventureLoader = new AdventureLoader(osmTileCache);

		DownloadMapDataGlassPane glassPane = new DownloadMapDataGlassPane("<HTML><CENTER>Loading Adventure<BR>Please wait...</CENTER></HTML>", null);
		adventureLoader.setAdventureLoadingProgressListener(new AdventureLoader.AdventureLoadingProgressListener() {

			@Override
			public void tileLoaded(int tile, int totalTiles) {
				// Percentage in double arithmetic: tile 3 of 12 gives 25.0.
				glassPane.setProgress(tile * 100.0 / totalTiles);
			}
		});

		parentWindow.setGlassPane(glassPane);
		glassPane.setVisible(true);

		SwingWorker<Void, Void> worker = getLoadAdventureSwingWorker(parentWindow, file, onError, xmlString, adventureLoader, glassPane);

		worker.execute();
	}

	private SwingWorker<Void, Void> getLoadAdventureSwingWorker(JFrame parentWindow, File file, ErrorHandler onError, String xmlString, AdventureLoader adventureLoader, DownloadMapDataGlassPane glassPane) {
		return new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				// Parsing, setAdventure and adventureLoaded all run on the worker thread, so their
				// events are posted from there.
				Adventure adventure = adventureLoader.fromXML(xmlString);
				adventureSource.setAdventure(adventure);
				adventureLoaded(file);
				return null;
			}

			@Override
			protected void done() {
				// done runs on the event dispatch thread. It hides the glass pane whatever the
				// outcome, and get rethrows any failure from doInBackground wrapped in an
				// ExecutionException.
				glassPane.setVisible(false);
				try {
					get();
				} catch (ExecutionException e) {
					// Missing tiles do not reach onError. They are downloaded, the same XML is
					// parsed again, and onSuccess finishes as a normal load, with failures on that
					// path going to the standard handler.
					if (e.getCause() instanceof AdventureLoader.MissingTilesException) {
						Runnable onSuccess = () -> AdventureState.this.adventureLoaded(file);
						AdventureLoader.MissingTilesException missingTilesException = (AdventureLoader.MissingTilesException) e.getCause();
						downloadOSMTilesInBackground(parentWindow, missingTilesException.getMissingTiles(), xmlString, false, onSuccess, getStandardErrorHandler());
					} else {
						onError.handleError(e.getCause());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private void downloadOSMTilesInBackground(JFrame parentWindow, List<SlippyTileNumber> missingTiles, String xmlString, boolean refreshTiles, Runnable onSuccess, ErrorHandler onError) {
		// The refreshTiles flag lets this one path serve both loading with missing tiles and
		// refreshing tiles already held.
		MissingTileGetter missingTileGetter = new MissingTileGetter(osmTileCache, elevationService, refreshTiles);
		Runnable runAfterMissingTilesDownloaded = () -> {
			// A cancelled download leaves the current adventure untouched.
			if (missingTileGetter.isCancelled()) {
				return;
			}
			// A fresh loader parses the XML again; if tiles are still missing, that goes to
			// onError without another attempt.
			AdventureLoader adventureLoader = new AdventureLoader(osmTileCache);
			try {
				Adventure adventure = adventureLoader.fromXML(xmlString);
				adventureSource.setAdventure(adventure);
				onSuccess.run();
			} catch (ParsingException | AdventureLoader.MissingTilesException e2) {
				onError.handleError(e2);
			}
		};
		missingTileGetter.downloadMissingTiles(missingTiles, parentWindow, runAfterMissingTilesDownloaded, onError);
	}

	private void adventureLoaded(File file) {
		Adventure adventure = adventureSource.getAdventure();
		// A null file keeps the adventure's existing save file, though the event is still posted
		// with null.
		if (file != null) {
			adventure.setSaveFile(file);
		}
		// The save-file event goes out before the new-adventure event, and both clear
		// UnsavedDataTracker's flag.
		sendAdventureSaveFileChangedMessage(file);
		sendNewAdventureMessage(adventure);
	}

	public void addNewTile(JFrame parentWindow, Coordinate coordinate, Runnable onSuccess, Runnable onError) {
		MapDataGetter mapDataGetter = new MapDataGetter(adventureSource, osmTileCache, elevationService);
		Runnable runAfterNewTileDownloaded = () -> {

			// A cancelled download ends the callback before the glass pane is touched.
			if (mapDataGetter.isCancelled()) {
				return;
			}

			parentWindow.getGlassPane().setVisible(false);
			// The glass pane is already hidden here, so an incomplete download reports through
			// onError with no pane showing.
			if (!mapDataGetter.downloadCompleted()) {
				onError.run();
				return;
			}

			TileAdder tileAdder = new TileAdder(osmTileCache);

			DownloadMapDataGlassPane glassPane = new DownloadMapDataGlassPane("<HTML><CENTER>Adding to map<BR>Please wait...</CENTER></HTML>", null);

			File file = osmTileCache.getFile(mapDataGetter.getDownloadedTile());
			// Whole days since the cached tile file was last modified, by integer division. A file
			// 200.7 days old reads 200 and is shown in red, because only ages above 180 are;
			// exactly 180 keeps the default colour.
			int ageInDays = (int) ((System.currentTimeMillis() - file.lastModified()) / ONE_DAY_MILLISECONDS);
			glassPane.setMessage("Data in this tile is " + ageInDays + " days old");
			if (ageInDays > TILE_AGE_THRESHOLD_IN_DAYS) {
				glassPane.setMessageColour(Color.RED);
			}

			tileAdder.setAdventureLoadingProgressListener(new AdventureLoader.AdventureLoadingProgressListener() {

				@Override
				public void tileLoaded(int tile, int totalTiles) {
					glassPane.setProgress(tile * 100.0 / totalTiles);
				}
			});

			// Read before the worker starts, because TileAdder returns a new Adventure rebuilt
			// from XML and the worker sets this file on it.
			File saveFile = api.getAdventure().getSaveFile();

			parentWindow.setGlassPane(glassPane);
			glassPane.setVisible(true);

			SwingWorker<Void, Void> worker = getAddNewTileSwingWorker(tileAdder, glassPane, saveFile, mapDataGetter, onSuccess, onError);

			worker.execute();
		};
		mapDataGetter.downloadOSMData(coordinate, parentWindow, runAfterNewTileDownloaded, onError);
	}

	private SwingWorker<Void, Void> getAddNewTileSwingWorker(TileAdder adventureUpdater, DownloadMapDataGlassPane glassPane, File saveFile, MapDataGetter mapDataGetter, Runnable onSuccess, Runnable onError) {
		return new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws IOException {
				// The current adventure is taken from the API when the worker runs.
				Adventure newAdventure = adventureUpdater.addMapSectionToAdventure(api.getAdventure(), mapDataGetter.getDownloadedTile());
				newAdventure.setSaveFile(saveFile);
				adventureSource.setAdventure(newAdventure);
				return null;
			}

			@Override
			protected void done() {
				glassPane.setVisible(false);
				try {
					get();
					// An exception from onSuccess is only printed, so MapExtendedEvent is still
					// posted.
					if (onSuccess != null) {
						try {
							onSuccess.run();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					api.postEvent(new MapExtendedEvent());
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
					// Only an IOException, such as a failure to read the tile from the cache,
					// reaches onError. TileAdder wraps parse and missing-tile failures in
					// RuntimeException, so those get the generic message.
					if (e.getCause() instanceof IOException) {
						onError.run();
					} else {
						api.notifyError(new RuntimeException("An error occurred"));
					}
				}
			}
		};
	}

	public void refreshTiles(GeoRectangle boundingBox) {
		List<SlippyTileNumber> tilesToRefresh = new ArrayList<>();
		// A tile is refreshed when its bounds intersect the box at all; with no such tile, nothing
		// is downloaded.
		for (SlippyTileNumber tile : adventureSource.getAdventure().getTileList()) {
			if (tile.getBounds().asGeoRectangle().intersects(boundingBox)) {
				tilesToRefresh.add(tile);
			}
		}
		if (tilesToRefresh.isEmpty()) {
			return;
		}
		// A snapshot of the current adventure is taken here and reloaded, with its save file, after
		// the refreshed tiles arrive.
		String adventureXML = new AdventureSaver().persistAdventure(adventureSource.getAdventure());
		// The reload puts a new adventure in the source, so the save file is captured here and set
		// on it afterwards; only MapExtendedEvent is posted, not the new-adventure or save-file
		// events.
		File saveFile = adventureSource.getAdventure().getSaveFile();
		Runnable runAfterDownloadingTiles = () -> {
			adventureSource.getAdventure().setSaveFile(saveFile);
			api.postEvent(new MapExtendedEvent());
		};
		downloadOSMTilesInBackground(api.getTopLevelWindow(), tilesToRefresh, adventureXML, true, runAfterDownloadingTiles, getStandardErrorHandler());
	}

	private void sendAdventureSaveFileChangedMessage(File file) {
		api.postEvent(new SaveFileChangedEvent(file));
	}

	private void sendNewAdventureMessage(Adventure adventure) {
		api.postEvent(new NewAdventureEvent(adventure));
	}

	private ErrorHandler getStandardErrorHandler() {
		return e -> {
			// A failure to resolve or reach a host gets a message about the internet connection;
			// any other error is passed on unchanged.
			if ((e instanceof UnknownHostException) || (e instanceof ConnectException)) {
				api.notifyError(new RuntimeException("Map Data required for this Adventure could not be downloaded. Check if you have an internet connection."));
			} else {
				api.notifyError(e);
			}
		};
	}

	// -------------------------------------------------------------
	// Public Interface
	// -------------------------------------------------------------

	public interface ErrorHandler {
		/**
		 * Receives the failure itself; load failures from the worker arrive already unwrapped from
		 * their ExecutionException.
		 */
		void handleError(Throwable error);
	}

	// -------------------------------------------------------------
	// Event Handlers
	// -------------------------------------------------------------

	@Subscribe
	public void handleNewAdventure(NewAdventureEvent event) {
		// With at least one route, the view scrolls to the first one after each new or loaded
		// adventure.
		if (!api.getAdventure().getRoutes().isEmpty()) {
			api.scrollToRoute(api.getAdventure().getRoutes().get(0));
		}
	}

}
