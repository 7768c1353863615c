package talveno.adventure.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import nu.xom.Builder;
import nu.xom.Element;

import org.jdesktop.swingx.JXDatePicker;
import org.jfree.chart.ChartPanel;
import org.jgrapht.Graph;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.eventbus.Subscribe;
import com.sun.net.httpserver.HttpServer;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.ChangeHistory;
import talveno.adventure.ItinerarySection;
import talveno.adventure.Route;
import talveno.adventure.StreetMap;
import talveno.adventure.WalkCompiler;
import talveno.adventure.WalkMeasurements;
import talveno.adventure.client.MapDataGetter;
import talveno.adventure.events.MapExtendedEvent;
import talveno.osm.Location;
import talveno.osm.Servers;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.stubs.StandInServer;

/**
 * Route GPX export and import, the Coordinates tab's CSV files, Split Route and the route's totals, Refresh Map Data,
 * Cancel on the map data download, the Itinerary tab's start time and the Search results table, run as a user runs
 * them: through the program's menus, buttons and file choosers, against the stand-in server, under a (virtual) display.
 */
class RouteAndCoordinateFilesTest {
    /**
     * GPX 1.1 namespace URI; XOM's getFirstChildElement with a namespace only matches elements in
     * that namespace, so the wpt and ele lookups need it.
     */
    private static final String GPX = "http://www.topografix.com/GPX/1/1";
    @TempDir
    static Path home;
    private static HttpServer server;
    /**
     * Kept so stop() can put user.home back for later test classes in the same JVM.
     */
    private static String realHome;
    private static API api;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back below with getAddress().getPort().
        server = StandInServer.start(0, new File("stubs/data"));
        realHome = System.getProperty("user.home");
        // Both properties are set before the API is built, so they are in place for anything it
        // reads while it is constructed.
        System.setProperty("user.home", home.toString());
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        // The API creates Swing components, so it is built on the event thread; invokeAndWait
        // holds the test thread until construction ends.
        SwingUtilities.invokeAndWait(() -> api = new API(new String[0]));
        // An empty task: invokeAndWait returns only after every task queued earlier, including
        // those construction queued, has run, so the window is settled before any test looks at
        // it.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterAll
    static void stop() throws Exception {
        // api stays null if construction failed, and then there is no window to dispose.
        if (api != null) {
            SwingUtilities.invokeAndWait(() -> api.getTopLevelWindow().dispose());
        }
        System.clearProperty(Servers.PROPERTY);
        System.setProperty("user.home", realHome);
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    void routeSavedAsGpxIsImportedWithTheSamePoints() throws Exception {
        // The route table selects the new route, and its popup's Save as GPX is clicked below
        // while this route is selected.
        Route route = addSelectedRoute("Creek walk");
        Container window = api.getTopLevelWindow().getContentPane();
        SwingUtilities.invokeAndWait(() -> {
            // The coordinate table is emptied and given a single row with elevation 120, so the
            // saved file's first wpt is expected to carry an ele child.
            button(window, "Clear").doClick(0);
            api.getCoordinateLoaderPlugin().addRow(new CoordinateLoaderPlugin.DisplayedCoordinate(new Location(-34.05, 151.05), "Top", 120,
                    CoordinateLoaderPlugin.CoordinateColour.MEDIUM), 120, "Top");
        });
        File gpx = home.resolve("creek.gpx").toFile();
        choose(button(api.getRouteTable().getComponentPopupMenu(), "Save as GPX"), gpx);
        SwingUtilities.invokeAndWait(() -> button(window, "Clear").doClick(0));
        // Regression: the waypoint's elevation was an attribute, which GPX 1.1 has no place for.
        Element waypoint = new Builder().build(gpx).getRootElement().getFirstChildElement("wpt", GPX);
        assertNull(waypoint.getAttribute("ele"));
        // The parse is the check: a missing ele child throws a NullPointerException and
        // non-integer text throws a NumberFormatException, either one failing the test.
        Integer.parseInt(waypoint.getFirstChildElement("ele", GPX).getValue());
        // The first JMenuBar in the window's component tree; menu 0 is its leftmost menu.
        JMenuBar menuBar = find(api.getTopLevelWindow().getContentPane(), JMenuBar.class).get(0);
        // Counted before the import so the imported route is expected at this index, the end of
        // the list.
        int routeCount = api.getAdventure().getRoutes().size();
        choose(button(menuBar.getMenu(0).getPopupMenu(), "Import GPX..."), gpx);

        assertEquals(routeCount + 1, api.getAdventure().getRoutes().size());
        Route imported = api.getAdventure().getRoutes().get(routeCount);
        assertEquals("Creek walk", imported.getName());
        // Points are compared as "lat,lng" strings in order, so a moved, missing or reordered
        // point fails, while a point shared by two streets counts once in both lists.
        assertEquals(points(route), points(imported));
    }

    @Test
    void coordinatesSavedAsCsvAreOpenedAgain() throws Exception {
        Container window = api.getTopLevelWindow().getContentPane();
        // Cleared first, so the table holds only the two rows added below whatever earlier tests
        // left.
        SwingUtilities.invokeAndWait(() -> button(window, "Clear").doClick(0));
        CoordinateLoaderPlugin plugin = api.getCoordinateLoaderPlugin();
        SwingUtilities.invokeAndWait(() -> {
            plugin.addRow(new CoordinateLoaderPlugin.DisplayedCoordinate(new Location(-34.05, 151.05), "120 Top", 120,
                    CoordinateLoaderPlugin.CoordinateColour.MEDIUM), 120, "Top");
            plugin.addRow(new CoordinateLoaderPlugin.DisplayedCoordinate(new Location(-34.06, 151.04), "85 Creek", 85,
                    CoordinateLoaderPlugin.CoordinateColour.MEDIUM), 85, "Creek");
        });
        // A snapshot of the first four columns of every row before saving, compared with the table
        // after reopening.
        List<List<Object>> saved = rows();
        File csv = home.resolve("points.csv").toFile();
        choose(button(window, "Save CSV"), csv);
        SwingUtilities.invokeAndWait(() -> button(window, "Clear").doClick(0));
        assertEquals(List.of(), rows());

        choose(button(window, "Open CSV"), csv);
        assertEquals(saved, rows());
        // The name tag is the full display name given to DisplayedCoordinate, "120 Top", not the
        // shorter "Top" passed to addRow.
        assertEquals("120 Top", plugin.getLocations().get(0).asLocation().getTagValue("name"));
    }

    /** Regression: a header with no Elevation column failed on index -1 for the row colour. */
    @Test
    void coordinatesCsvWithoutElevationIsLabelledWithSrtmHeights() throws Exception {
        File csv = home.resolve("named.csv").toFile();
        // The header has no Elevation column, and the second row's latitude "abc" does not parse
        // as a number.
        Files.writeString(csv.toPath(), "Lat,Lng,Name\n-34.045,151.050,Loftus Oval\nabc,151.053,Not a point\n");
        choose(button(api.getTopLevelWindow().getContentPane(), "Open CSV"), csv);

        List<CoordinateLoaderPlugin.DisplayedCoordinate> locations = api.getCoordinateLoaderPlugin().getLocations();
        // One location: the unparsable row is dropped, and the count also relies on Open CSV
        // replacing whatever rows earlier tests left.
        assertEquals(1, locations.size());
        int height = api.getElevationServiceSRTM().getElevation(new Location(-34.045, 151.05));
        // The expected name is the SRTM height at the point, a space, then the CSV name; with a
        // height of 180 it would be "180 Loftus Oval".
        assertEquals(height + " Loftus Oval", locations.get(0).asLocation().getTagValue("name"));
    }

    /** Regression: the points of interest of the list open before stayed under the pointer's hover ring. */
    @Test
    void openingAnotherCsvDropsThePointsOfTheListBefore() throws Exception {
        File first = home.resolve("first.csv").toFile();
        Files.writeString(first.toPath(), "Lat,Lng,Name\n-33.5,150.5,Far Hill\n");
        File second = home.resolve("second.csv").toFile();
        Files.writeString(second.toPath(), "Lat,Lng,Name\n-34.045,151.050,Loftus Oval\n");
        Container window = api.getTopLevelWindow().getContentPane();
        choose(button(window, "Open CSV"), first);
        choose(button(window, "Open CSV"), second);

        Location farHill = new Location(-33.5, 150.5);
        Location[] nearest = new Location[1];
        // Asked at Far Hill's own position: if the first list's point were still kept, it would be
        // its own nearest point of interest.
        SwingUtilities.invokeAndWait(() -> nearest[0] = api.nearestPointOfInterest(farHill));
        assertNotEquals(farHill, nearest[0]);
    }

    /** Regression: with the pointer on the first street, the empty first half was added as a route too. */
    @Test
    void splitRouteOnTheFirstStreetAddsOnlyTheSecondHalf() throws Exception {
        Route route = addSelectedRoute("Ridge");
        int routeCount = api.getAdventure().getRoutes().size();
        ChartPanel chart = null;
        // The last ChartPanel whose popup menu has a Split Route item is taken as the elevation
        // chart; no such panel leaves chart null.
        for (ChartPanel panel : find(api.getTopLevelWindow().getContentPane(), ChartPanel.class)) {
            if (button(panel.getPopupMenu(), "Split Route") != null) {
                chart = panel;
            }
        }
        ChartPanel elevationChart = chart;
        // The pointer at the chart's left end, on the route's first street.
        SwingUtilities.invokeAndWait(() -> {
            // MOUSE_MOVED with no click and no modifiers at (1, 1), the chart's left end, which
            // lies on the route's first street.
            elevationChart.dispatchEvent(new MouseEvent(elevationChart, MouseEvent.MOUSE_MOVED, 0, 0, 1, 1, 0, false));
            button(elevationChart.getPopupMenu(), "Split Route").doClick(0);
        });

        List<Route> routes = api.getAdventure().getRoutes();
        // Exactly one route is added; an added empty first half would make this two.
        assertEquals(routeCount + 1, routes.size());
        Route secondHalf = routes.get(routeCount);
        assertEquals("Ridge #2", secondHalf.getName());
        // Split at the start, the second half keeps every street of the original, so the edge
        // lists match.
        assertEquals(route.getWalkCompiler().getWalk().getEdgeList(), secondHalf.getWalkCompiler().getWalk().getEdgeList());
    }

    /** Regression: the route's walking and cycling equivalents were worked out but not shown beside its chart. */
    @Test
    void routeTotalsShowTheWalkingAndCyclingEquivalents() throws Exception {
        Route route = addSelectedRoute("Totals");
        // The totals are filled in a task the selection queues.
        SwingUtilities.invokeAndWait(() -> { });
        List<String> texts = new ArrayList<>();
        WalkMeasurements[] measurements = new WalkMeasurements[1];
        SwingUtilities.invokeAndWait(() -> {
            // The expected figures are worked out on the event thread from the same walk the
            // summary panel measured.
            measurements[0] = new WalkMeasurements(route.getWalkCompiler().getWalk());
            find(api.getRouteSummaryPanel(), JLabel.class).forEach(label -> texts.add(label.getText()));
        });
        // Thousands grouping and one decimal, padded on the left to seven characters by %7s: 12345
        // m gives 12.345 km, shown as "   12.3", and 1234567 m gives "1,234.6".
        DecimalFormat km = new DecimalFormat("###,###,##0.0");
        // Labels are collected depth-first in component order, so the five labels after "Equiv.
        // walking:" must be the walking value, "km", "Equiv. cycling:", the cycling value and
        // "km".
        int walking = texts.indexOf("Equiv. walking:");
        // The message supplier lists every label text when the heading is missing.
        assertTrue(walking >= 0, texts::toString);
        assertEquals(List.of(String.format("%7s", km.format(measurements[0].getEquivalentWalkingDistance() / 1000d)), "km",
                "Equiv. cycling:", String.format("%7s", km.format(measurements[0].getEquivalentCyclingDistance() / 1000d)), "km"),
                texts.subList(walking + 1, walking + 6));
    }

    /** Regression: the adventure that View > Refresh Map Data reloads lost its save file, so Save asked for one again. */
    @Test
    void refreshMapDataKeepsTheSaveFile() throws Exception {
        CountDownLatch added = new CountDownLatch(1);
        // The third argument counts down the latch; the wait below gives the tile up to 30 seconds
        // to be added.
        SwingUtilities.invokeAndWait(() -> api.getAdventureState().addNewTile(api.getTopLevelWindow(),
                new Location(-34.045, 151.05), added::countDown, () -> { }));
        assertTrue(added.await(30, TimeUnit.SECONDS));
        File file = home.resolve("refreshed.adv").toFile();
        CountDownLatch refreshed = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> {
            // The save file is set on the event thread just before the refresh, so the refresh
            // starts from an adventure that has one.
            api.getAdventure().setSaveFile(file);
            // The Guava @Subscribe handler is registered before refreshTiles, in the same task, so
            // no MapExtendedEvent can be posted before it listens.
            api.registerEventListener(new Object() {
                @Subscribe
                public void handleMapExtendedEvent(MapExtendedEvent event) {
                    refreshed.countDown();
                }
            });
            api.getAdventureState().refreshTiles(api.getMapPanel().getBoundingBox());
        });
        assertTrue(refreshed.await(30, TimeUnit.SECONDS));
        // The reloaded adventure must hold the same save file.
        assertEquals(file, api.getAdventure().getSaveFile());
    }

    /** Regression: Cancel on the map data download threw on the event thread; the getter neither reported nor knew it was cancelled. */
    @Test
    void cancelledMapDataDownloadIsReported() throws Exception {
        // The stand-in server's answers, held back until Cancel is pressed, so the tile is still downloading then.
        CountDownLatch pressed = new CountDownLatch(1);
        HttpServer slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/", exchange -> {
            try {
                pressed.await(10, TimeUnit.SECONDS);
                byte[] body = new URL("http://127.0.0.1:" + server.getAddress().getPort() + exchange.getRequestURI()).openStream().readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // Any failure, in the wait or the forwarding, is answered with 404 and no body
                // (length -1).
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        slowServer.start();
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + slowServer.getAddress().getPort());
        try {
            // An empty cache folder, so the tile cannot come from a cache and has to be
            // downloaded.
            File emptyCache = Files.createDirectories(home.resolve("emptyTileCache")).toFile();
            // A getter of its own, apart from the program's, built from the API's adventure source
            // and precise elevation service.
            MapDataGetter getter = new MapDataGetter(api.getAdventureSource(), new FileOSMTileCache(emptyCache), api.getElevationServicePrecise());
            CountDownLatch reported = new CountDownLatch(1);
            SwingUtilities.invokeAndWait(() -> {
                // Both callbacks count down the same latch, so whichever report comes ends the
                // wait below.
                getter.downloadOSMData(new Location(-33.5, 150.5), api.getTopLevelWindow(), reported::countDown, reported::countDown);
                // The first JProgressBar on the glass pane serves as the Cancel control; a single
                // MOUSE_CLICKED is dispatched straight to it.
                JProgressBar cancel = find((Container) api.getTopLevelWindow().getGlassPane(), JProgressBar.class).get(0);
                cancel.dispatchEvent(new MouseEvent(cancel, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            });
            // The forwarded answers are released only after the click, so the download is still
            // under way when it is cancelled.
            pressed.countDown();
            assertTrue(reported.await(10, TimeUnit.SECONDS));
            assertTrue(getter.isCancelled());
        } finally {
            // Released again in case the test failed before the release above; counting down a
            // latch already at zero changes nothing.
            pressed.countDown();
            System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
            slowServer.stop(0);
        }
    }

    /** Regression: a double click below the search results, with no row selected, threw on row -1. */
    @Test
    void doubleClickBelowTheSearchResultsLeavesTheMapWhereItIs() throws Exception {
        JTable results = null;
        for (JTable table : find(api.getTopLevelWindow().getContentPane(), JTable.class)) {
            // The search results table is taken to be the one with exactly two columns whose
            // second is "Type".
            if (table.getModel().getColumnCount() == 2 && table.getModel().getColumnName(1).equals("Type")) {
                results = table;
            }
        }
        JTable table = results;
        // The bounding box is compared through its string form.
        String before = api.getMapPanel().getBoundingBox().toString();
        SwingUtilities.invokeAndWait(() -> table.dispatchEvent(
                new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 2, false, MouseEvent.BUTTON1)));
        assertEquals(before, api.getMapPanel().getBoundingBox().toString());
    }

    /** Regression: a time change while the Itinerary tab's date was cleared threw on the missing date. */
    @Test
    void itineraryTimeChangeWithTheDateClearedKeepsTheStartTime() throws Exception {
        Route route = addSelectedRoute("Morning walk");
        Container window = api.getTopLevelWindow().getContentPane();
        JXDatePicker datePicker = find(window, JXDatePicker.class).get(0);
        // The time spinner is the first JSpinner under the date picker's parent.
        JSpinner timeSpinner = find(datePicker.getParent(), JSpinner.class).get(0);
        List<ItinerarySection> itinerary = route.getItinerary();
        LocalDateTime start = itinerary.get(0).getStartTime();
        SwingUtilities.invokeAndWait(() -> {
            datePicker.setDate(null);
            // With the date cleared, the time is set to Date(0), the epoch.
            timeSpinner.setValue(new Date(0));
        });
        assertEquals(start, route.getItinerary().get(0).getStartTime());
    }

    /** Adds a route along two new streets near Loftus; the route table selects it. */
    private static Route addSelectedRoute(String name) throws Exception {
        Route[] route = new Route[1];
        SwingUtilities.invokeAndWait(() -> {
            Adventure adventure = api.getAdventure();
            StreetMap streetMap = adventure.getStreetMap();
            Graph<Location, Street> graph = streetMap.getGraph();
            List<Location> points = new ArrayList<>();
            // Four points near Loftus, each with a fresh ID from generateOpenStreetMapID before it
            // is added as a vertex.
            for (double[] latLng : new double[][] {{-34.05, 151.05}, {-34.051, 151.052}, {-34.052, 151.053}, {-34.054, 151.052}}) {
                Location location = new Location(latLng[0], latLng[1]);
                location.setID(WalkCompiler.generateOpenStreetMapID());
                streetMap.addVertex(location);
                points.add(location);
            }
            // The first street runs from point 0 to point 2 and is passed points 1 and 2 as its
            // list; the second runs from point 2 to point 3.
            streetMap.addStreet(points.get(0), points.get(2), points.subList(1, 3), null, null);
            streetMap.addStreet(points.get(2), points.get(3), null, null, null);
            // The walk starts on the first street and is then extended to point 3 along the
            // second.
            Walk walk = new Walk(graph, streetMap.getStreet(points.get(0), points.get(2), null));
            walk = walk.addToWalk(graph, points.get(3), streetMap.getStreet(points.get(2), points.get(3), null), 1);
            // Added on the event thread, with a ChangeHistory over the same graph as the walk.
            route[0] = adventure.addNewRoute(new WalkCompiler(streetMap, adventure, walk, new ChangeHistory(graph)), name);
        });
        // The route table selects the added route in a task it queues.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(route[0], api.getSelectedRoute());
        return route[0];
    }

    /** The route's points in order, a point shared by two streets once. */
    private static List<String> points(Route route) {
        List<String> result = new ArrayList<>();
        for (Street street : route.getWalkCompiler().getWalk().getEdgeList()) {
            for (Location location : street.getAllLocations()) {
                String point = location.getLatitude() + "," + location.getLongitude();
                // Only a point equal to the one just added is skipped: streets A–B and B–C give A,
                // B, C.
                if (result.isEmpty() || !result.get(result.size() - 1).equals(point)) {
                    result.add(point);
                }
            }
        }
        return result;
    }

    private static List<List<Object>> rows() throws Exception {
        List<List<Object>> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            TableModel model = null;
            // The coordinate table is taken to be the last JTable with more than three columns
            // whose fourth column is "Name".
            for (JTable table : find(api.getTopLevelWindow().getContentPane(), JTable.class)) {
                if (table.getModel().getColumnCount() > 3 && table.getModel().getColumnName(3).equals("Name")) {
                    model = table.getModel();
                }
            }
            for (int row = 0; row < model.getRowCount(); row++) {
                List<Object> values = new ArrayList<>();
                // Only the first four columns are compared.
                for (int column = 0; column < 4; column++) {
                    values.add(model.getValueAt(row, column));
                }
                result.add(values);
            }
        });
        return result;
    }

    /** Clicks the button as a user does and, in the file chooser it opens, picks this file. */
    private static void choose(AbstractButton button, File file) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // invokeLater, not invokeAndWait: the click opens a modal file chooser, and the click's
        // task does not end until the chooser closes, so waiting on it would leave the test thread
        // unable to answer the chooser.
        SwingUtilities.invokeLater(() -> {
            try {
                button.doClick(0);
            } finally {
                // Counted down even if the click throws, so the wait below ends at once.
                done.countDown();
            }
        });
        JFileChooser chooser = null;
        // Polls every 50 ms, at most 200 times (about ten seconds), for a showing JDialog that
        // holds a JFileChooser.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()
                        && !find(((JDialog) window).getContentPane(), JFileChooser.class).isEmpty()) {
                    chooser = find(((JDialog) window).getContentPane(), JFileChooser.class).get(0);
                }
            }
        }
        assertNotNull(chooser, "no file chooser opened");
        JFileChooser found = chooser;
        SwingUtilities.invokeAndWait(() -> {
            found.setSelectedFile(file);
            // Approving on the event thread closes the chooser with this file as if the user had
            // picked it.
            found.approveSelection();
        });
        // Waits for the click's whole task, including whatever the button does with the chosen
        // file.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /**
     * First AbstractButton, depth-first, whose text equals the given text exactly; null if none.
     * Menu items are AbstractButtons too, so a popup menu can be searched.
     */
    private static AbstractButton button(Container container, String text) {
        for (AbstractButton button : find(container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    /**
     * Depth-first over the children: each match is listed before its descendants, and the
     * container itself is never checked. A JMenu's items sit in its popup menu, not among its
     * components, which is why callers pass getPopupMenu().
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                result.add(type.cast(component));
            }
            if (component instanceof Container) {
                result.addAll(find((Container) component, type));
            }
        }
        return result;
    }
}
