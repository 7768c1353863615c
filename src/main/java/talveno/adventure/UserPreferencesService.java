/*
 * Persists user settings in the Java Preferences user node for this class's package: save folder,
 * last map location, recent files, application data folder, mobility type and a distance-scale
 * flag. Getters supply a default when a key is absent. Recent files are loaded lazily into a
 * bounded queue on first use and rewritten to numbered keys on each add, with the newest at index
 * 0.
 */
package talveno.adventure;

import com.google.common.collect.EvictingQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import talveno.osm.mappanel.NavigationLocation;

/**
 * Loads and saves user preferences such as last save folder into the registry
 *
 */
public class UserPreferencesService {

  private static final String LAST_SAVE_FOLDER_KEY = "LastSaveFolder";

  private static final String LAST_LOCATION_LATITUDE = "LastLocationLatitude";

  private static final String LAST_LOCATION_LONGITUDE = "LastLocationLongitude";

  private static final String LAST_LOCATION_ZOOM = "LastLocationZoom";

  /**
   * Capacity of the recent-files queue; adding past it evicts the oldest entry.
   */
  private static final int RECENT_FILES_SIZE = 6;

  private static final String APPLICATION_DATA_FOLDER = "AppDataFolder";

  private static final String MOBILITY_TYPE = "MobilityType";

  private static final String SHOW_DISTANCE_SCALE = "ShowDistanceScale";


  private Preferences preferences = Preferences.userNodeForPackage(getClass());

  /**
   * Null until the first read or add; after that it holds the oldest file at the head and the
   * newest at the tail.
   */
  private EvictingQueue<File> recentFiles;

  public File getSaveFolder() {
    // Falls back to the user's home directory when no folder has been stored.
    File userFolder = new File(System.getProperty("user.home"));
    return new File(preferences.get(LAST_SAVE_FOLDER_KEY, userFolder.getAbsolutePath()));
  }

  public void setSaveFolder(File folder) {
    // Paths that don't exist fail this check too.
    if (!folder.isDirectory()) {
      throw new IllegalArgumentException("File " + folder + " is not a directory");
    }
    preferences.put(LAST_SAVE_FOLDER_KEY, folder.getAbsolutePath());
  }

  public void setLastLocation(NavigationLocation navigationLocation) {
    preferences.put(LAST_LOCATION_LATITUDE, Double.toString(navigationLocation.getLat()));
    preferences.put(LAST_LOCATION_LONGITUDE, Double.toString(navigationLocation.getLng()));
    preferences.put(LAST_LOCATION_ZOOM, Integer.toString(navigationLocation.getZoom()));
  }

  public NavigationLocation getLastLocation() {
    String latitudeString = preferences.get(LAST_LOCATION_LATITUDE, null);
    // The latitude key marks whether a location was stored; the longitude and zoom keys are
    // expected to have been written alongside it by setLastLocation, or parsing them fails.
    if (latitudeString == null) {
      return null;
    }
    double latitude = Double.parseDouble(latitudeString);
    double longitude = Double.parseDouble(preferences.get(LAST_LOCATION_LONGITUDE, null));
    int zoom = Integer.parseInt(preferences.get(LAST_LOCATION_ZOOM, null));
    return new NavigationLocation(latitude, longitude, zoom);
  }

  public List<File> getRecentFiles() {
    if (recentFiles == null)
      populateRecentFiles();
    // The copy is reversed so callers get the newest file first and can't alter the queue.
    List<File> result = new ArrayList<File>(recentFiles);
    Collections.reverse(result);
    return result;
  }

  private void populateRecentFiles() {
    recentFiles = EvictingQueue.create(RECENT_FILES_SIZE);
    // Reading from the highest index down adds index 0, the newest, last, so it ends at the tail.
    for (int index = RECENT_FILES_SIZE; index >= 0; index--) {
      String filename = preferences.get("RecentFile" + index, null);
      if (filename != null) {
        recentFiles.add(new File(filename));
      }
    }
  }

  public void addRecentFile(File newFile) {
    if (recentFiles == null)
      populateRecentFiles();
    // Removing first moves an existing entry to the tail instead of holding it twice.
    recentFiles.remove(newFile);
    recentFiles.add(newFile);
    // Iteration runs oldest to newest while the index counts down: with three files the oldest
    // goes to RecentFile2 and newFile to RecentFile0.
    int index = recentFiles.size() - 1;
    for (File file : recentFiles) {
      preferences.put("RecentFile" + index, file.getAbsolutePath());
      index--;
    }
  }

  public File getApplicationDataFolder() {
    String folderName = preferences.get(APPLICATION_DATA_FOLDER, "" );
    File result = null;
    // An empty string means unset; a stored path that is no longer a directory also yields null.
    if (!folderName.equals("")) {
      result = new File(folderName);
      if (!result.isDirectory()) {
        result = null;
      }
    }
    return result;
  }

  public void setApplicationDataFolder(String absolutePath) {
    preferences.put(APPLICATION_DATA_FOLDER,absolutePath);
  }

  public MobilityType getMostRecentMobilityType() {
    // Defaults to WALKING; a stored name matching no constant makes valueOf throw.
    return MobilityType.valueOf(preferences.get(MOBILITY_TYPE, MobilityType.WALKING.name()));
  }

  public void setMostRecentMobilityType(MobilityType mobilityType) {
    preferences.put(MOBILITY_TYPE, mobilityType.name());
  }


  public boolean isShowDistanceScale() {
    return preferences.getBoolean(SHOW_DISTANCE_SCALE,true);
  }


  public void setShowDistanceScale(boolean value) {
    preferences.putBoolean(SHOW_DISTANCE_SCALE,value);
  }

  public Preferences getPreferences() {
    return preferences;
  }
}
