package talveno.adventure.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import nu.xom.Builder;
import nu.xom.Element;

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
import talveno.adventure.Route;
import talveno.adventure.StreetMap;
import talveno.adventure.WalkCompiler;
import talveno.adventure.events.MapExtendedEvent;
import talveno.osm.Location;
import talveno.osm.Servers;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.stubs.StandInServer;

/**
 * Route GPX export and import, the Coordinates tab's CSV files, Split Route and Refresh Map Data, run as a user runs them:
 * through the program's menus, buttons and file choosers, against the stand-in server, under a (virtual) display.
 */
class RouteAndCoordinateFilesTest {
    private static final String GPX = "http://www.topografix.com/GPX/1/1";
    @TempDir
    static Path home;
    private static HttpServer server;
    private static String realHome;
    private static API api;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(0, new File("stubs/data"));
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        SwingUtilities.invokeAndWait(() -> api = new API(new String[0]));
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterAll
    static void stop() throws Exception {
        if (api != null) {
            SwingUtilities.invokeAndWait(() -> api.getTopLevelWindow().dispose());
        }
        System.clearProperty(Servers.PROPERTY);
        System.setProperty("user.home", realHome);
        server.stop(0);
    }

    @Test
    void routeSavedAsGpxIsImportedWithTheSamePoints() throws Exception {
        Route route = addSelectedRoute("Creek walk");
        Container window = api.getTopLevelWindow().getContentPane();
        SwingUtilities.invokeAndWait(() -> {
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
        Integer.parseInt(waypoint.getFirstChildElement("ele", GPX).getValue());
        JMenuBar menuBar = find(api.getTopLevelWindow().getContentPane(), JMenuBar.class).get(0);
        int routeCount = api.getAdventure().getRoutes().size();
        choose(button(menuBar.getMenu(0).getPopupMenu(), "Import GPX..."), gpx);

        assertEquals(routeCount + 1, api.getAdventure().getRoutes().size());
        Route imported = api.getAdventure().getRoutes().get(routeCount);
        assertEquals("Creek walk", imported.getName());
        assertEquals(points(route), points(imported));
    }

    @Test
    void coordinatesSavedAsCsvAreOpenedAgain() throws Exception {
        Container window = api.getTopLevelWindow().getContentPane();
        SwingUtilities.invokeAndWait(() -> button(window, "Clear").doClick(0));
        CoordinateLoaderPlugin plugin = api.getCoordinateLoaderPlugin();
        SwingUtilities.invokeAndWait(() -> {
            plugin.addRow(new CoordinateLoaderPlugin.DisplayedCoordinate(new Location(-34.05, 151.05), "120 Top", 120,
                    CoordinateLoaderPlugin.CoordinateColour.MEDIUM), 120, "Top");
            plugin.addRow(new CoordinateLoaderPlugin.DisplayedCoordinate(new Location(-34.06, 151.04), "85 Creek", 85,
                    CoordinateLoaderPlugin.CoordinateColour.MEDIUM), 85, "Creek");
        });
        List<List<Object>> saved = rows();
        File csv = home.resolve("points.csv").toFile();
        choose(button(window, "Save CSV"), csv);
        SwingUtilities.invokeAndWait(() -> button(window, "Clear").doClick(0));
        assertEquals(List.of(), rows());

        choose(button(window, "Open CSV"), csv);
        assertEquals(saved, rows());
        assertEquals("120 Top", plugin.getLocations().get(0).asLocation().getTagValue("name"));
    }

    /** Regression: a header with no Elevation column failed on index -1 for the row colour. */
    @Test
    void coordinatesCsvWithoutElevationIsLabelledWithSrtmHeights() throws Exception {
        File csv = home.resolve("named.csv").toFile();
        Files.writeString(csv.toPath(), "Lat,Lng,Name\n-34.045,151.050,Loftus Oval\nabc,151.053,Not a point\n");
        choose(button(api.getTopLevelWindow().getContentPane(), "Open CSV"), csv);

        List<CoordinateLoaderPlugin.DisplayedCoordinate> locations = api.getCoordinateLoaderPlugin().getLocations();
        assertEquals(1, locations.size());
        int height = api.getElevationServiceSRTM().getElevation(new Location(-34.045, 151.05));
        assertEquals(height + " Loftus Oval", locations.get(0).asLocation().getTagValue("name"));
    }

    /** Regression: with the pointer on the first street, the empty first half was added as a route too. */
    @Test
    void splitRouteOnTheFirstStreetAddsOnlyTheSecondHalf() throws Exception {
        Route route = addSelectedRoute("Ridge");
        int routeCount = api.getAdventure().getRoutes().size();
        ChartPanel chart = null;
        for (ChartPanel panel : find(api.getTopLevelWindow().getContentPane(), ChartPanel.class)) {
            if (button(panel.getPopupMenu(), "Split Route") != null) {
                chart = panel;
            }
        }
        ChartPanel elevationChart = chart;
        // The pointer at the chart's left end, on the route's first street.
        SwingUtilities.invokeAndWait(() -> {
            elevationChart.dispatchEvent(new MouseEvent(elevationChart, MouseEvent.MOUSE_MOVED, 0, 0, 1, 1, 0, false));
            button(elevationChart.getPopupMenu(), "Split Route").doClick(0);
        });

        List<Route> routes = api.getAdventure().getRoutes();
        assertEquals(routeCount + 1, routes.size());
        Route secondHalf = routes.get(routeCount);
        assertEquals("Ridge #2", secondHalf.getName());
        assertEquals(route.getWalkCompiler().getWalk().getEdgeList(), secondHalf.getWalkCompiler().getWalk().getEdgeList());
    }

    /** Regression: the adventure that View > Refresh Map Data reloads lost its save file, so Save asked for one again. */
    @Test
    void refreshMapDataKeepsTheSaveFile() throws Exception {
        CountDownLatch added = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> api.getAdventureState().addNewTile(api.getTopLevelWindow(),
                new Location(-34.045, 151.05), added::countDown, () -> { }));
        assertTrue(added.await(30, TimeUnit.SECONDS));
        File file = home.resolve("refreshed.adv").toFile();
        CountDownLatch refreshed = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> {
            api.getAdventure().setSaveFile(file);
            api.registerEventListener(new Object() {
                @Subscribe
                public void handleMapExtendedEvent(MapExtendedEvent event) {
                    refreshed.countDown();
                }
            });
            api.getAdventureState().refreshTiles(api.getMapPanel().getBoundingBox());
        });
        assertTrue(refreshed.await(30, TimeUnit.SECONDS));
        assertEquals(file, api.getAdventure().getSaveFile());
    }

    /** Adds a route along two new streets near Loftus; the route table selects it. */
    private static Route addSelectedRoute(String name) throws Exception {
        Route[] route = new Route[1];
        SwingUtilities.invokeAndWait(() -> {
            Adventure adventure = api.getAdventure();
            StreetMap streetMap = adventure.getStreetMap();
            Graph<Location, Street> graph = streetMap.getGraph();
            List<Location> points = new ArrayList<>();
            for (double[] latLng : new double[][] {{-34.05, 151.05}, {-34.051, 151.052}, {-34.052, 151.053}, {-34.054, 151.052}}) {
                Location location = new Location(latLng[0], latLng[1]);
                location.setID(WalkCompiler.generateOpenStreetMapID());
                streetMap.addVertex(location);
                points.add(location);
            }
            streetMap.addStreet(points.get(0), points.get(2), points.subList(1, 3), null, null);
            streetMap.addStreet(points.get(2), points.get(3), null, null, null);
            Walk walk = new Walk(graph, streetMap.getStreet(points.get(0), points.get(2), null));
            walk = walk.addToWalk(graph, points.get(3), streetMap.getStreet(points.get(2), points.get(3), null), 1);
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
            for (JTable table : find(api.getTopLevelWindow().getContentPane(), JTable.class)) {
                if (table.getModel().getColumnCount() > 3 && table.getModel().getColumnName(3).equals("Name")) {
                    model = table.getModel();
                }
            }
            for (int row = 0; row < model.getRowCount(); row++) {
                List<Object> values = new ArrayList<>();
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
        SwingUtilities.invokeLater(() -> {
            try {
                button.doClick(0);
            } finally {
                done.countDown();
            }
        });
        JFileChooser chooser = null;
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
            found.approveSelection();
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    private static AbstractButton button(Container container, String text) {
        for (AbstractButton button : find(container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        return null;
    }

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
