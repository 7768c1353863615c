/*
 * Builds and wires the application at startup, then serves as the facade through which plugins and
 * UI code reach shared services. The constructor creates, in a fixed order, the event bus,
 * adventure source, preferences, data and map-cache folders, elevation service chains, event
 * listeners, map panel and main window. It then registers plugins, shows the window and starts
 * background cache trimming. Most later calls delegate to the Main, MapPanel or EventBus held in
 * fields, so they depend on the constructor having finished. Points of interest registered under
 * string keys are merged with the adventure's street map when the nearest one is searched for.
 */
package talveno.adventure;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.harawata.appdirs.AppDirs;
import net.harawata.appdirs.AppDirsFactory;

import talveno.CodeTimer;
import talveno.adventure.client.RouteSummaryPanel;
import talveno.adventure.client.RouteTable;
import talveno.adventure.client.RouteTablePanel;
import talveno.adventure.client.SaveFolderTracker;
import talveno.adventure.elevation.ChainedElevationService;
import talveno.adventure.events.ElevationServiceAdded;
import talveno.adventure.persistence.AdventureState;
import talveno.adventure.persistence.UnsavedDataTracker;
import talveno.adventure.plugins.CoordinateLoaderPlugin;
import talveno.adventure.plugins.ElevationsPlugin;
import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.ElevationServiceSmoothedSRTM;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.NavigationLocation;

public class API {
    private AdventureSource adventureSource;
    private FileOSMTileCache fileOsmTileCache;
    private JFrame frame;
    private MapPanel mapPanel;
    private File applicationDataDirectory;
    private EventBus eventBus;
    private ElevationServiceSRTM elevationServiceSRTM;
    private UserPreferencesService userPreferencesService;
    private CoordinateLoaderPlugin coordinateLoaderPlugin;
    private AdventureState adventureState;
    private UnsavedDataTracker unsavedDataTracker;
    /**
     * Owns the window, tabs, menus and route table; many methods below simply forward to it.
     */
    private Main main;
    /**
     * Private copy of the launch arguments, scanned by getCommandLineParameterValue.
     */
    private String[] args;

    /**
     * Turns on quality-over-speed hints for rendering, antialiasing, bicubic interpolation, alpha
     * interpolation, dithering and colour on the given graphics context.
     */
    public static void setQualityGraphicsHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    }

    /**
     * Used memory is total heap minus free heap. All figures are divided by 1024*1024 and
     * truncated to whole megabytes before printing.
     */
    public static void reportRamUsage(String description) {
        long bytesUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        System.out.println("MaxRam = " + (Runtime.getRuntime().maxMemory() / (1024L * 1024L)) + "MEG" +
                           " TotalRam = " + (Runtime.getRuntime().totalMemory() / (1024L * 1024L)) + " MEG" +
                           " RAM USED=" + (bytesUsed / (1024L * 1024L)) + " MEG" +
                           " " + description);
    }

    /**
     * Adds the service to the precise chain and then posts ElevationServiceAdded so subscribers
     * can react. The smooth setter below adds to its chain without posting any event.
     */
    public void setElevationServicePrecise(ElevationService elevationService) {
        elevationServicePrecise.addElevationService(elevationService);
        postEvent(new ElevationServiceAdded(elevationService));
    }
    public void setElevationServiceSmooth(ElevationService elevationService) {
        elevationServiceSmooth.addElevationService(elevationService);
    }

    public ElevationServiceSRTM getElevationServiceSRTM() {
        return elevationServiceSRTM;
    }

    public enum MenuType {FILE, EDIT, VIEW}

    private static final String THUNDERFOREST_API_KEY = "YOUR_THUNDERFOREST_API_KEY";
    private static final int MAX_FILE_CACHE_SIZE_MEGABYTES = 2000;
    private static final Dimension DIALOG_SIZE = new Dimension(800, 700);
    /**
     * Extra points of interest grouped by a caller-chosen key. Being a HashMultimap, it ignores an
     * identical location added twice under the same key.
     */
    private Multimap<String, Location> pointsOfInterest;

    /**
     * Built in the constructor, the precise chain starts with the raw SRTM service and the smooth
     * chain with a smoothed SRTM wrapper. Services added later are appended to these chains.
     */
    private ChainedElevationService elevationServicePrecise;
    private ChainedElevationService elevationServiceSmooth;

    public API(String[] args) {
        CodeTimer codeTimer = new CodeTimer("Startup");
        // Popups are made heavyweight so they draw above any heavyweight components in the window.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);


        codeTimer.addTime("JPopupMenu");
        this.args = args.clone();
        pointsOfInterest = HashMultimap.create();
        codeTimer.addTime("Step1");

        // Exceptions thrown by subscribers are routed to notifyError, which prints them and shows
        // a dialog, instead of going to the bus's default handling.
        eventBus = new EventBus(getEventBusExceptionHandler());
        codeTimer.addTime("EventBus");

        adventureSource = new AdventureSource(eventBus);
        codeTimer.addTime("AdventureSource");

        // Preferences must exist before the next steps, which read the recent mobility type and
        // the stored data folder from them.
        this.userPreferencesService = new UserPreferencesService();

        codeTimer.addTime("UserPreferenceService");
        adventureSource.setAdventure(new Adventure(userPreferencesService.getMostRecentMobilityType()));
        codeTimer.addTime("SetAdventure");

        // Requires userPreferencesService, and may write the chosen folder back into preferences.
        applicationDataDirectory = readApplicationDataDirectory();

        codeTimer.addTime("ApplicationDataDirectory");
        System.out.println("Application Data Directory = " + applicationDataDirectory);

        // The map cache defaults to a folder under the data directory unless an environment
        // variable overrides it. The tile cache lives in its osmdata subfolder.
        File cacheLocation = calculateMapCacheLocation(applicationDataDirectory);
        fileOsmTileCache = new FileOSMTileCache(
                createDirectoryIfDoesntExist(new File(cacheLocation, "osmdata")));
        codeTimer.addTime("fileOsmTileCache");

        ElevationsPlugin elevationsPlugin = new ElevationsPlugin();
        elevationsPlugin.registerPlugin(this);
        codeTimer.addTime("ElevationsPlugin");
        // The plugin is registered before the chains exist, so both chains are built from the SRTM
        // service it exposes after registration.
        elevationServiceSRTM = elevationsPlugin.getElevationServiceSRTM();

        elevationServiceSmooth = new ChainedElevationService();
        elevationServiceSmooth.addElevationService(new ElevationServiceSmoothedSRTM(elevationsPlugin.getElevationServiceSRTM()));
        elevationServicePrecise = new ChainedElevationService();
        elevationServicePrecise.addElevationService(elevationServiceSRTM);

        WalkMeasurements.elevationServicePrimary = new ElevationServiceSmoothedSRTM(elevationServiceSRTM);
        codeTimer.addTime("WalkMeasurements");

        // These listeners are registered on the bus before any later step posts events, so they
        // see events from plugin registration onward.
        SaveFolderTracker adventureSaveFolderTracker = new SaveFolderTracker(userPreferencesService);
        eventBus.register(adventureSaveFolderTracker);
        adventureState = new AdventureState(this, fileOsmTileCache, elevationServicePrecise, adventureSaveFolderTracker);
        eventBus.register(adventureState);
        unsavedDataTracker = new UnsavedDataTracker();
        eventBus.register(unsavedDataTracker);

        NavigationLocation location = userPreferencesService.getLastLocation();
        // On first run, or when nothing is stored, the view starts at the whole world and that
        // location is saved as the last one.
        if (location == null) {
            location = CommonLocations.WHOLE_WORLD;
            userPreferencesService.setLastLocation(location);
        }

        codeTimer.addTime("NavigationLocation");
        mapPanel = new MapPanel(location, cacheLocation);
        mapPanel.enableCycleMap(THUNDERFOREST_API_KEY);
        mapPanel.setComponentPopupMenu(new JPopupMenu());

        codeTimer.addTime("MapPanel");
        main = new Main(this);
        frame = main.getFrame();
        // From here on, mapPanel refers to the panel held by Main, which getMapPanel,
        // addMapPanelPainter and scrolling use.
        mapPanel = main.getMapPanel();

        codeTimer.addTime("Main");
        // Plugins are registered only after main exists, because addTab, addMenuItem and similar
        // calls forward to it.
        coordinateLoaderPlugin = new CoordinateLoaderPlugin();
        coordinateLoaderPlugin.registerPlugin(this);

        codeTimer.addTime("Coordinate Loader plugin");
        new Plugins().registerPlugins(this);

        codeTimer.addTime("Plugins");
        // The window is shown only once every plugin has added its tabs, menus and painters.
        main.setVisible();

        codeTimer.addTime("Main visible");
        // Trimming to 2000 MB runs last and in the background, so startup does not wait for it.
        new FileCacheTrimmer(cacheLocation).trimCacheInBackground(MAX_FILE_CACHE_SIZE_MEGABYTES);
        codeTimer.addTime("FileCacheTrimmer");
    }

    /**
     * An environment variable takes priority, otherwise the mapcache subfolder of the application
     * data directory is used. Unlike createDirectoryIfDoesntExist, failure to create the folder
     * here throws and aborts startup.
     */
    private File calculateMapCacheLocation(File applicationDataDirectory) {
        String mapCacheOverride = System.getenv("TALVENO_OSM_MAPPANEL_CACHEDIR");
        System.out.println("TALVENO_OSM_MAPPANEL_CACHEDIR = " + mapCacheOverride);
        File result = mapCacheOverride != null ?
                new File(mapCacheOverride) :
                new File(applicationDataDirectory, "mapcache");
        System.out.println("Map Panel tileCacheLocation is " + result);
        if (!result.isDirectory()) {
            if (!result.mkdirs()) {
                throw new RuntimeException("MapCache folder could not be created: " + result.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * A stored folder is reused only if it still exists as a directory. Otherwise the OS default
     * is chosen and its absolute path is stored for the next run.
     */
    private File readApplicationDataDirectory() {
        File result = userPreferencesService.getApplicationDataFolder();
        if (result != null && result.isDirectory()) {
            return result;
        }
        result = getOSApplicationDataDirectory();
        userPreferencesService.setApplicationDataFolder(result.getAbsolutePath());
        return result;
    }

    /**
     * On Linux, an environment variable can override the folder; without it, .adventureplanner
     * under the user's home is used. Other systems get the AppDirs site data directory for
     * AdventurePlanner. The Linux override is returned without being created, whereas both default
     * paths are created and throw if that fails.
     */
    private File getOSApplicationDataDirectory() {
        if (isLinux()) {
            String override = System.getenv("talveno.adventureplanner.userdir");
            if (override != null) {
                System.out.println("Overriding app folder to " + override);
                return new File(override);
            }

            String homeFolderString = System.getProperty("user.home");
            File result = new File(homeFolderString, ".adventureplanner");
            if (!result.exists()) {
                if (!result.mkdirs()) {
                    throw new RuntimeException("Cache folder could not be created: " + result.getAbsolutePath());
                }
            }
            return result;
        }
        else {
            AppDirs appDirs = AppDirsFactory.getInstance();
            File result = new File(appDirs.getSiteDataDir(
                    "AdventurePlanner",
                    null,
                    null));
            if (!result.exists()) {
                if (!result.mkdirs()) {
                    throw new RuntimeException("Cache folder could not be created: " + result.getAbsolutePath());
                }
            }
            return result;
        }
    }

    /**
     * Case-insensitive substring test on the os.name property, so "Linux" or "linux" both match.
     */
    private boolean isLinux() {
        String os = System.getProperty("os.name");
        return os.toLowerCase().contains("linux");
    }

    private SubscriberExceptionHandler getEventBusExceptionHandler() {
        return new SubscriberExceptionHandler() {
            @Override
            public void handleException(Throwable exception, SubscriberExceptionContext context) {
                notifyError(exception);
            }
        };
    }

    public AdventureState getAdventureState() {
        return adventureState;
    }

    public Adventure getAdventure() {
        return adventureSource.getAdventure();
    }

    public UserPreferencesService getUserPreferencesService() {
        return userPreferencesService;
    }

    public AdventureSource getAdventureSource() {
        return adventureSource;
    }

    public FileOSMTileCache getFileOSMTileCache() {
        return fileOsmTileCache;
    }

    public void repaint() {
        frame.repaint();
    }

    public void addMapPanelPainter(MapPanelPainter mapPanelPainter) {
        mapPanel.addPainter(mapPanelPainter);
    }

    public File getApplicationDataDirectory() {
        return applicationDataDirectory;
    }

    public JFrame getTopLevelWindow() {
        return frame;
    }

    public MapPanel getMapPanel() {
        return mapPanel;
    }

    /**
     * The tab and menu methods below forward to main and so must not be called before the
     * constructor has created it.
     */
    public void addTab(String tabTitle, JComponent tabPanel) {
        main.addTab(tabTitle, tabPanel);
    }

    public void selectTab(String tabTitle) {
        main.selectTab(tabTitle);
    }

    public void postEvent(Object event) {
        eventBus.post(event);
    }

    public CoordinateLoaderPlugin getCoordinateLoaderPlugin() {
        return coordinateLoaderPlugin;
    }

    public Route getSelectedRoute() {
        return getRouteTable().getSelectedRoute();
    }

    public ElevationService getElevationServicePrecise() {
        return elevationServicePrecise;
    }

    public ElevationService getElevationServiceSmooth() {
        return elevationServiceSmooth;
    }

    public void registerEventListener(Object object) {
        eventBus.register(object);
    }

    /**
     * Each menu type maps to one Main method. The default branch throws for any enum constant
     * added later without a matching case here.
     */
    public void addMenuItem(MenuType menu, JMenuItem menuItem) {
        switch (menu) {
            case FILE:
                main.addFileMenuItem(menuItem);
                break;
            case EDIT:
                main.addEditMenuItem(menuItem);
                break;
            case VIEW:
                main.addViewMenuItem(menuItem);
                break;
            default:
                throw new RuntimeException("Menutype not recognised: " + menu);
        }
    }

    /**
     * Unlike the startup folders, a failure here only prints a warning, and the directory is
     * returned whether or not it exists.
     */
    public File createDirectoryIfDoesntExist(File directory) {
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                System.out.println("Warning: directory could not be created: " + directory);
            }
        }
        return directory;
    }

    /**
     * The stack trace prints on the calling thread, while the dialog is posted to the Swing event
     * thread so this can be called from any thread, including event bus subscribers.
     */
    public void notifyError(Throwable e) {
        e.printStackTrace();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(frame, e.getMessage());
            }
        });
    }

    /**
     * Returns true without asking when nothing is modified. Otherwise only an explicit OK returns
     * true, so cancel or closing the dialog both keep the changes.
     */
    public boolean checkOKToLoseChanges(String actionDescription) {
        if (unsavedDataTracker.isAdventureModified()) {
            int confirm = JOptionPane.showConfirmDialog(
                    frame,
                    "You have unsaved changes. " + actionDescription + " will lose all changes. Are you sure?",
                    "Unsaved changes",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.OK_OPTION) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing for a null route or one whose walk has not been compiled yet. Otherwise it
     * scrolls to the walk's bounding box.
     */
    public void scrollToRoute(Route route) {
        if (route == null || route.getWalkCompiler().getWalk() == null) {
            return;
        }
        GeoRectangle boundingBox = route.getWalkCompiler().getWalk().getBoundingBox();
        mapPanel.scrollToBoundingBox(boundingBox);
    }

    public void scrollToBoundingBox(GeoRectangle boundingBox) {
        mapPanel.scrollToBoundingBox(boundingBox);
    }

    public void addRouteAction(Action action) {
        getRouteTable().getComponentPopupMenu().add(action);
    }

    public void addMapAction(Action action) {
        getMapPanel().addMenuAction(action);
    }

    public RouteTable getRouteTable() {
        return main.getRouteTable();
    }

    public RouteTablePanel getRouteTablePanel() {
        return main.getRouteTablePanel();
    }

    /**
     * The API is built on the Swing event thread because its constructor creates and shows Swing
     * components.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new API(args));
    }

    public void addMapOverlay(JPanel panel, int yPosition, int height, int width) {
        main.getLayeredMapPanel().addPanelToRightHandSide(panel, yPosition, height, width);
    }

    /**
     * Returns the whole matching argument rather than the text after the key, e.g. key "debug"
     * with argument "-debug=1" returns "-debug=1". The first match wins, and null means no match.
     */
    public String getCommandLineParameterValue(String key) {
        for (String arg : args) {
            if (arg.startsWith("-" + key)) {
                return arg;
            }
        }
        return null;
    }

    /**
     * The adventure's street map supplies the first candidate, then registered points replace it
     * only when strictly closer. E.g. a street-map point at distance 50 and registered points at
     * 30 and 40 yield the one at 30. When distances tie, the candidate found earlier is kept.
     * Returns null when neither source has any point.
     */
    public Location nearestPointOfInterest(Coordinate coordinate) {
        Location result = null;
        double closestDistance = Double.MAX_VALUE;
        if (getAdventure() != null) {
            result = getAdventure().getStreetMap().nearestPointOfInterest(coordinate);
            if (result != null) {
                closestDistance = result.distance(coordinate);
            }
        }

        for (Location location : pointsOfInterest.values()) {
            if (location.distance(coordinate) < closestDistance) {
                closestDistance = location.distance(coordinate);
                result = location;
            }
        }
        return result;
    }

    /**
     * Points accumulate under the key, so adding again extends the group rather than replacing it.
     * removePointsOfInterest drops the whole group at once.
     */
    public void addPointsOfInterest(String key, Collection<Location> pointsOfInterest) {
        this.pointsOfInterest.putAll(key, pointsOfInterest);
    }

    public void removePointsOfInterest(String key) {
        this.pointsOfInterest.removeAll(key);
    }

    /**
     * Removes only this exact pair, leaving other points under the same key in place.
     */
    public void removePointOfInterest(String key, Location pointOfInterest) {
        this.pointsOfInterest.remove(key, pointOfInterest);
    }

    public void setLeftPanel(JComponent component) {
        main.setLeftPanel(component);
    }

    public void setLeftPanelPosition(int pixels) {
        main.setLeftPanelPosition(pixels);
    }

    public void addRouteTableAction(Action action) {
        main.getRouteTablePanel().addActionToHeader(action);
    }

    /**
     * Gets an image from the classpath.
     *
     * @param filepath resource path of the image
     * @return the image, or null if it could not be read
     */

    public static BufferedImage getImage(String filepath) {
        // A missing resource throws IllegalStateException, which the IOException handler does not
        // catch. Only a read failure is printed and yields null.
        BufferedImage result = null;
        try (InputStream resourceAsStream = API.class.getResourceAsStream(filepath)) {
            if (resourceAsStream == null) {
                throw new IllegalStateException("filename \"" + filepath + "\" could not be found on classpath");
            }
            result = ImageIO.read(resourceAsStream);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The preferred size is a copy of DIALOG_SIZE, so resizing one chooser cannot alter the shared
     * constant.
     */
    public static JFileChooser createFileChooser(File startFolder) {
        JFileChooser result = new JFileChooser(startFolder);
        result.setPreferredSize(new Dimension(DIALOG_SIZE));
        return result;
    }

    public void addElevationChartPopupMenuAction(Action action) {
        main.addElevationChartPopupMenuAction(action);
    }

    public RouteSummaryPanel getRouteSummaryPanel() {
        return main.getTotalRouteSummaryPanel();
    }
}
