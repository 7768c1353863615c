/*
 * Finds random walks or routes that start from a point picked on the map and adds them to the
 * adventure as numbered routes. The map popup action stores the clicked coordinate and opens the
 * tab, and the tab's search button needs that coordinate to be set first. The search runs on a
 * worker thread. It reads the tab's fields into search parameters, snaps the coordinate to the
 * nearest street end and trims the OSM graph to usable ways near the start. It then runs a timed
 * depth-first walk finder and picks the requested number of walks, which are added as routes on
 * the event thread. The trimmed graph is kept in filteredGraph, which the coverage painter draws
 * and each new search replaces.
 */
package talveno.adventure.plugins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.GraphTests;
import org.jgrapht.alg.cycle.ChinesePostman;
import org.jgrapht.alg.interfaces.ShortestPathAlgorithm;
import org.jgrapht.alg.shortestpath.BellmanFordShortestPath;
import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.ChangeHistory;
import talveno.adventure.CommonLocations;
import talveno.adventure.WalkCompiler;
import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.mapfetch.MapBuilder;
import talveno.osm.mapfetch.SearchGraphParameters;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.randomwalk.DepthFirstWalkFinder;
import talveno.randomwalk.RandomWalkChooser;
import talveno.randomwalk.ResultCollator;
import talveno.randomwalk.SearchParameters;
import talveno.randomwalk.Segment;
import talveno.randomwalk.TimedDepthFirstWalkFinder;
import talveno.randomwalk.WalkChooser;
import talveno.randomwalk.WalkFinder;
import talveno.randomwalk.WalkMetrics;
import talveno.randomwalk.selection.SimplePercentageSelector;
import talveno.randomwalk.userhistory.PersistentUserHistory;

public class RandomWalksPlugin implements AdventurePlugin {

    /**
     * The same title is used to add the tab and to select it, so the two always match.
     */
    public static final String TAB_TITLE = "Random Walk";
    private API api;
    private SearchParameters previousSearch;
    /**
     * Null until the popup action has run. The search action refuses to start while it is null.
     */
    private Coordinate homeCoordinate;
    /**
     * Static rank threshold handed to the selector in chooseRandomWalks. findWalks takes its own
     * threshold argument, which hides this field.
     */
    private static int threshold = 1;
    /**
     * Suffix for route names. It goes up by one after each route is added, giving "Random Route
     * #1", "#2" and so on for the life of the plugin.
     */
    private int routeNumber = 1;
    /**
     * Compared in deleteWay with the street length in metres, so it is a 100 m limit. It is used
     * both for cycling paths and steps and for unpaved ways at night.
     */
    private static final int MAXIMUM_CYCLING_PATH_LENGTH = 100;
    /**
     * Time limit handed to TimedDepthFirstWalkFinder.
     */
    private static final int DEFAULT_TIMOUT = 3000;
    private JCheckBox cyclingCheckBox;
    private JCheckBox nightTimeCheckBox;
    private JTextField distanceField;
    private JLabel coordinateLabel;
    /**
     * Written on the search's worker thread and read by the painter. Each search swaps in a whole
     * new graph and never edits the old one.
     */
    private Graph<Location, Street> filteredGraph;
    private JTextField resultCountField;
    private JButton createWalksButton;


    @Override
    public void registerPlugin(API api) {
        // Stored before the action and tab are registered, because their callbacks reach the map,
        // the adventure and the tab through it.
        this.api = api;
        api.addMapAction(getNewRandomWalkAction());
        api.addTab(TAB_TITLE, getTabPanel());
    }

    private MapPanelPainter getCoverageMapPainter() {
        // Draws every edge of the last trimmed graph in red, showing which streets the search
        // could use. It draws nothing before the first search.
        return new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                if (filteredGraph == null) {
                    return;
                }
                g2.setColor(Color.RED);
                for (Street street : filteredGraph.edgeSet()) {
                    RoutesPainter.paintStreetNodesPoly(mapPanel, g2, street, 10);
                }
            }
        };
    }

    private JComponent getTabPanel() {
        JPanel result = new JPanel(new MigLayout());
        coordinateLabel = new JLabel();
        result.add(coordinateLabel, "span 2, wrap");
        cyclingCheckBox = new JCheckBox("Cycling");
        result.add(cyclingCheckBox, "wrap");
        nightTimeCheckBox = new JCheckBox("Night");
        result.add(nightTimeCheckBox, "wrap");
        result.add(new JLabel("Distance: "));
        // Read with Integer.parseInt when a search starts, so text that is not a number makes the
        // search throw NumberFormatException.
        distanceField = new JTextField("5000", 6);
        result.add(distanceField, "wrap");
        result.add(new JLabel("# Results: "));
        resultCountField = new JTextField("1", 3);
        result.add(resultCountField, "wrap");
        createWalksButton = new JButton(getSearchForWalksAction());
        result.add(createWalksButton);
        return result;
    }

    private Action getSearchForWalksAction() {
        String buttonText = "Search for walks..";
        return new AbstractAction(buttonText) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (homeCoordinate == null) {
                    JOptionPane.showMessageDialog(api.getTopLevelWindow(), "Choose Random Walk on the map first.");
                    return;
                }
                // Disabling the button stops a second search from starting while one is still
                // running.
                createWalksButton.setEnabled(false);
                createWalksButton.setText("Searching for walks...");
                // The search runs off the event thread so the UI stays responsive. The finally
                // block restores the button through invokeLater even when createRandomWalks
                // throws, for example when the graph is empty.
                new Thread(() -> {
                    try {
                        createRandomWalks();
                    } finally {
                        SwingUtilities.invokeLater(() -> {
                            createWalksButton.setEnabled(true);
                            createWalksButton.setText(buttonText);
                        });
                    }
                }).start();
            }
        };
    }

    /**
     * Prepares the graph the same way createRandomWalks does. It then keeps only the part
     * reachable from the start and builds a Chinese postman tour, a closed walk that covers every
     * street at least once at the lowest total weight. The tour is added as one route.
     */
    private void createChineseWalk() {
        final SearchParameters searchParameters = getSearchParameters(previousSearch);
        final SearchGraphParameters searchGraphParameters = getSearchGraphParameters(searchParameters);
        final Location startLocation = api.getAdventure().getStreetMap().nearestStreetEndLocation(homeCoordinate, null);
        searchParameters.setStartLocation(startLocation);
        filteredGraph = trimGraph(api.getAdventure().getOsmGraph(),searchGraphParameters,startLocation);
        Graph<Location, Street> connectedGraph = getConnectedGraph(filteredGraph, startLocation,searchGraphParameters.getLengthInMetres());

        // A closed tour over a directed graph needs every vertex to reach every other, so a
        // one-way street with no way back ends the attempt here.
        if(!GraphTests.isStronglyConnected(connectedGraph)){
            throw new IllegalStateException("Graph is not strongly connected:");
        }
        ChinesePostman<Location, Street> chinesePostman = new ChinesePostman<>();
        GraphPath<Location, Street> postmanTour = chinesePostman.getCPPSolution(connectedGraph);
        final Adventure adventure = api.getAdventure();
        ChangeHistory changeHistory = new ChangeHistory(adventure.getOsmGraph());
        // The tour's weight is passed as the walk's length.
        Walk chosenWalk = new Walk(api.getAdventure().getOsmGraph(),postmanTour.getEdgeList(),postmanTour.getVertexList(),postmanTour.getWeight());
        WalkCompiler walkCompiler = new WalkCompiler(adventure.getStreetMap(), adventure, chosenWalk, changeHistory);
        api.getAdventure().addNewRoute(walkCompiler,"Random Route #" +routeNumber);
        routeNumber++;
    }

    /**
     * Uses Bellman-Ford single-source paths from the start to find which vertices can be reached.
     * It builds a new pseudograph of those vertices and of the input edges whose two ends both
     * survived.
     */
    private Graph<Location, Street> getConnectedGraph(Graph<Location, Street> inputGraph, Location startVertex,int maxDistance) {
        BellmanFordShortestPath<Location, Street> bell = new BellmanFordShortestPath<>(inputGraph);
        ShortestPathAlgorithm.SingleSourcePaths<Location, Street> paths = bell.getPaths(startVertex);
        DirectedWeightedPseudograph<Location, Street> result = new DirectedWeightedPseudograph<>(Street.class);
        for(Location vertex: inputGraph.vertexSet()) {

            GraphPath<Location, Street> path = paths.getPath(vertex);
            // Keep only vertices reachable from the start
            if (vertex != startVertex && path == null) {
                continue;
            }
            result.addVertex(vertex);
        }
        // Edges are copied in a second pass because an edge can only be added once both of its
        // ends are in the result.
        for(Street street: inputGraph.edgeSet()) {
            if(result.containsVertex(street.getStart()) && result.containsVertex(street.getEnd())) {
                // The Street objects themselves become the edges, so the result shares its edges
                // with the input graph.
                result.addEdge(street.getStart(),street.getEnd(),street);
            }
        }

        return result;
    }


    private Action getNewRandomWalkAction() {
        return new AbstractAction("Random Walk") {
            @Override
            public void actionPerformed(ActionEvent e) {
                doRandomWalkAction();
            }
        };
    }

    private void doRandomWalkAction() {
        // Takes the coordinate where the map's popup menu was opened and shows it on the tab.
        homeCoordinate = api.getMapPanel().getPopupMenuTriggerCoordinate();
        coordinateLabel.setText("Create Walk from " + homeCoordinate.toString());
        api.selectTab(TAB_TITLE);
    }

    private void createRandomWalks() {
        final SearchParameters searchParameters = getSearchParameters(previousSearch);
        final SearchGraphParameters searchGraphParameters = getSearchGraphParameters(searchParameters);
        // Snaps the clicked coordinate to the nearest street end, which becomes both the walk's
        // start and its end.
        final Location startLocation = api.getAdventure().getStreetMap().nearestStreetEndLocation(homeCoordinate, null);
        searchParameters.setStartLocation(startLocation);
        filteredGraph = trimGraph(api.getAdventure().getOsmGraph(),searchGraphParameters,startLocation);
        // Passes no user history, so the finder starts from an empty history map, with a threshold
        // of 1.
        final WalkChooser walks = findWalks(searchParameters.getStartLocation(), searchParameters, filteredGraph, null, 1);
        // The "# Results" field sets how many walks are picked. For example, "3" picks three.
        int numberToSelect = Integer.parseInt(resultCountField.getText());
        // No user history and no earlier walks are given, so the first pick only competes against
        // the walk metrics.
        List<Walk> chosenWalks = chooseRandomWalks(walks,null,null,numberToSelect);
        // The routes are added on the event thread, which the route table and the map use.
        SwingUtilities.invokeLater(() -> {
            for (Walk chosenWalk : chosenWalks) {
                addRouteToAdventure(chosenWalk);
            }
            api.getRouteTablePanel().setEditMode(false);
        });
    }

    /**
     * Keeps a street only if deleteWay accepts it and both of its ends lie strictly closer to the
     * start than the length. With a length of 5000, a street whose end is exactly 5000 away is
     * dropped.
     */
    private Graph<Location, Street> trimGraph(Graph<Location, Street> originalGraph, SearchGraphParameters searchGraphParameters,Location startLocation) {
        System.out.println("LengthInMetres is " + searchGraphParameters.getLengthInMetres());
        DirectedWeightedPseudograph<Location, Street> result = new DirectedWeightedPseudograph<>(Street.class);
        for (Street street: originalGraph.edgeSet()) {
            if(!deleteWay(street,searchGraphParameters,street.getLengthInMetres())) {
                if(street.getStart().distance(startLocation)<searchGraphParameters.getLengthInMetres()
                && street.getEnd().distance(startLocation)<searchGraphParameters.getLengthInMetres()) {
                    // JGraphT's addEdge needs both vertices present, so they are added first.
                    // Adding a vertex that is already there does nothing.
                    result.addVertex(street.getStart());
                    result.addVertex(street.getEnd());
                    result.addEdge(street.getStart(), street.getEnd(), street);
                }
            }
        }
        return result;
    }

    // Returns true if the way should be left out of the search graph
    private static boolean deleteWay(Street way, SearchGraphParameters searchGraphParameters,double length) {
        // Each tag check calls equals on getTagValue's result, so these checks rely on it
        // returning a string, never null. Private access always excludes a way.
        if (way.getTagValue("access").equals("private"))
            return true;
        // When cycling, paths and steps longer than 100 m are dropped unless they allow bicycles
        // (yes or permissive) or have a grass surface. A 150 m flight of steps with no bicycle tag
        // is dropped, while an 80 m one is kept.
        if (searchGraphParameters.isCycling() && (way.getHighwayTag().equals("path") || way.getHighwayTag().equals("steps")) && length > MAXIMUM_CYCLING_PATH_LENGTH && !way.getTagValue("bicycle").equals("yes") && !way.getTagValue("bicycle").equals("permissive") && !way.getTagValue("surface").equals("grass") )
            return true;
        if (way.getTagValue("indoor").equals("yes"))
            return true;
        if (searchGraphParameters.isCycling() && way.getHighwayTag().equals("footway"))
            return true;
        if (searchGraphParameters.isCycling() && way.getHighwayTag().equals("footway") && way.getTagValue("footway").equals("sidewalk"))
            return true;
        // Driveways and parking aisles are dropped for every kind of search.
        if (way.getTagValue("service").equals("driveway") || way.getTagValue("service").equals("parking_aisle"))
            return true;
        // At night, unpaved ways over 100 m and ways open only from sunrise to sunset are dropped.
        if (searchGraphParameters.isNightTime() && ((length > MAXIMUM_CYCLING_PATH_LENGTH && !way.isPaved() ) || way.getTagValue("opening_hours").equals("sunrise-sunset")))
            return true;
        if(way.isWaterway()) {
            return true;
        }
        // Motorway-class ways are dropped unless all highways are allowed, the search is A to B,
        // the way has a sidewalk tag of "yes", or the search is for cycling and the way has a
        // non-empty cycleway tag.
        if (MapBuilder.isMotorWayTag(way.getHighwayTag()) && !searchGraphParameters.isIncludeAllHighways() && !searchGraphParameters.isAtoB() && (!searchGraphParameters.isCycling() || way.getTagValue("cycleway").equals("")) && !way.getTagValue("sidewalk").equals("yes")) {
            return true;
        }
        return false;
    }


    /**
     * Called on the event thread for each chosen walk. Each route gets its own ChangeHistory over
     * the OSM graph before the walk is compiled into it.
     */
    private void addRouteToAdventure(Walk chosenWalk) {
        final Adventure adventure = api.getAdventure();
        ChangeHistory changeHistory = new ChangeHistory(adventure.getOsmGraph());
        WalkCompiler walkCompiler = new WalkCompiler(adventure.getStreetMap(), adventure, chosenWalk, changeHistory);
        api.getAdventure().addNewRoute(walkCompiler,"Random Route #" + routeNumber);
        routeNumber++;
    }


    /**
     * Throws if trimming left no edges, for example when the distance is too small or every nearby
     * way was excluded. The walk ends back at the start unless finishAtHome is set, in which case
     * it ends at the graph vertex nearest CommonLocations.OUR_HOUSE. Walks between the minimum and
     * maximum length are collected into the returned chooser.
     */
    private RandomWalkChooser findWalks(final Location startLocation, SearchParameters searchParamaters, Graph<Location, Street> graph, PersistentUserHistory history, final int threshold) {
        System.out.println("Graph size is " + graph.edgeSet().size() + " edges");
        System.out.println("Graph size is " + graph.vertexSet().size() + " vertexes");
        if(graph.edgeSet().size()==0) {
            throw new RuntimeException("The graph could not be created");
        }
        long start = System.currentTimeMillis();
        final ResultCollator.Condition<Walk> condition = getCondition(searchParamaters, graph);
        Map<Segment, Integer> historyMap = history == null ? new HashMap<>() : history.getHistory();
        final WalkFinder finder = new TimedDepthFirstWalkFinder(startLocation,
                searchParamaters.isFinishAtHome() ? DepthFirstWalkFinder.findNearestLocation(graph, CommonLocations.OUR_HOUSE) : startLocation,
                graph, DEFAULT_TIMOUT,historyMap,threshold);
        final RandomWalkChooser walks = new RandomWalkChooser();
        // A condition is added to the chooser only when one is given.
        if (condition != null) {
            walks.addCondition(condition);
        }
        finder.getWalks(searchParamaters.getMinLength(), searchParamaters.getMaxLength(), walks);
        System.out.println("Time taken is " + (System.currentTimeMillis() - start));
        System.out.println("Total number of walks is " + walks.getTotalSize());
        return walks;
    }


    private ResultCollator.Condition<Walk> getCondition(final SearchParameters searchParameters, final Graph<Location, Street> graph) {
        return null;
    }

    /**
     * Builds metrics once for all found walks, then asks a fresh selector for one walk at a time
     * until numberToSelect walks are chosen. A count of zero or less returns an empty list.
     */
    private List<Walk> chooseRandomWalks(WalkChooser walks, PersistentUserHistory history,List<String> previousWalk,int numberToSelect) {
        final List<Walk> chosenWalks = new ArrayList<>();
        final List<WalkMetrics> walkMetrics = new ArrayList<>();
        for (Walk walk : walks.getAllWalks()) {
            walkMetrics.add(new WalkMetrics(walk));
        }

        final Set<String> previousWalks = new HashSet<>();
        if(previousWalk != null) {
            previousWalks.addAll(previousWalk);
        }
        while (chosenWalks.size() < numberToSelect) {
            final SimplePercentageSelector selector = new SimplePercentageSelector();
            final Walk walk = selector.selectWalkByRank(walkMetrics, threshold, history, previousWalks);
            chosenWalks.add(walk);
            // Each chosen walk's OSM ids are added to the exclusion set, so later picks are ranked
            // against the streets of earlier ones.
            previousWalks.addAll(walk.getOpenStreetMapIDs());
        }
        return chosenWalks;
    }


    /**
     * Builds fresh parameters from the tab alone: the length from the distance field and the
     * cycling and night flags from the check boxes.
     */
    private SearchParameters getSearchParameters(SearchParameters previousSearch) {
        SearchParameters result = new SearchParameters();
        int distance = Integer.parseInt(distanceField.getText());
        result.setLength(distance);
        result.setCycling(cyclingCheckBox.isSelected());
        result.setNightTime(nightTimeCheckBox.isSelected());
        return result;
    }


    private SearchGraphParameters getSearchGraphParameters(SearchParameters searchParameters) {
        // For A-to-B searches, the graph parameters take the start and end locations' coordinates.
        // Otherwise they take the parameters' own longitude and latitude, with an end of 0, 0.
        // Longitude is passed before latitude in both cases.
        if (searchParameters.isAToB()) {
            return new SearchGraphParameters(searchParameters.getStartLocation().getLongitude(), searchParameters.getStartLocation().getLatitude(),
                    searchParameters.getLength(), searchParameters.isCycling(), searchParameters.isNightTime(),
                    searchParameters.getEndLocation().getLongitude(), searchParameters.getEndLocation().getLatitude());
        } else {
            return new SearchGraphParameters(searchParameters.getLongitude(), searchParameters.getLatitude(),
                    searchParameters.getLength(), searchParameters.isCycling(), searchParameters.isNightTime(), 0d, 0d);
        }
    }
}
