/*
 * Holds a street map and an ordered list of routes, and tells registered listeners when either
 * changes. Each route is made through addNewRoute, which gives it the next colour from a fixed
 * palette, subscribes the shared walk listener so edits to its walk surface as adventureChanged
 * events, and then fires adventureChanged followed by routeAdded. The mobility type, algorithm and
 * waterway flag together decide the street map's edge weights, and changing any of them recomputes
 * those weights. init creates the listener list and the shared walk listener and defaults the
 * algorithm to QUICKEST; both constructors call it.
 */
package talveno.adventure;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.mapfetch.OSMXMLParser;
import talveno.osm.slippymaps.SlippyTileNumber;

public class Adventure {

    private StreetMap streetMap;
    private List<Route> routes;

    /** Index into ROUTE_COLOURS of the colour for the next route. Mutated by getNextColour(). */
    private transient int nextRouteColour;

    private transient PointsOfInterest pointsOfInterest;

    private transient File saveFile;
    private transient List<AdventureChangeListener> adventureChangeListeners;
    private transient WalkCompiler.WalkChangeListener walkChangeListener;

    private transient OSMXMLParser osmXmlParser;

    /**
     * List of colours to plot routes with, used in turn.
     */
    private static final List<Color> ROUTE_COLOURS = Arrays.asList(
        new Color(68, 200, 229),
        new Color(31, 120, 180),
        new Color(51, 160, 44),
        new Color(255, 127, 0),
        new Color(106, 61, 154),
        new Color(177, 89, 40),
        new Color(251, 154, 153),
        new Color(253, 191, 111),
        new Color(202, 178, 214),
        new Color(255, 255, 153),
        Color.BLUE,
        Color.MAGENTA,
        Color.CYAN,
        Color.ORANGE,
        Color.GREEN
    );

    private int currentDownloadZoom;

    /** Mobility type used to weight the street map. */
    private MobilityType mobilityType;

    /** Routing strategy used to weight the street map. */
    private AlgorithmType algorithm;

    /**
     * Whether waterways are considered when weighting the street map.
     */
    private boolean includeWaterways;

    /**
     * init runs first so the algorithm passed in here replaces its QUICKEST default. The edge
     * weights are computed at once from the three routing settings, so the map is weighted before
     * any route is built on it.
     */
    public Adventure(StreetMap streetMap, MobilityType mobilityType, AlgorithmType algorithmType,
                     boolean includeWaterways, PointsOfInterest pointsOfInterest, int currentDownloadZoom) {
        init();
        this.routes = new ArrayList<>();
        this.mobilityType = mobilityType;
        this.algorithm = algorithmType;
        this.includeWaterways = includeWaterways;
        this.streetMap = streetMap;
        this.pointsOfInterest = pointsOfInterest;
        this.currentDownloadZoom = currentDownloadZoom;
        streetMap.calculateEdgeWeights(mobilityType, algorithm, includeWaterways);
    }

    /**
     * Starts with an empty graph and empty tile lists, and computes no edge weights. Because init
     * runs last here, the algorithm is QUICKEST, the waterway flag is false and the download zoom
     * is 0.
     */
    public Adventure(MobilityType mobilityType) {
        this.routes = new ArrayList<>();
        this.mobilityType = mobilityType;
        this.pointsOfInterest = new PointsOfInterest();
        this.streetMap = new StreetMap(new DirectedWeightedPseudograph<>(Street.class), new ArrayList<>(), new ArrayList<>());

        init();
    }

    public void setRoutes(List<Route> routes) {
        // Copies the caller's list, so later changes to that list do not reach this adventure.
        // Listeners are not notified here.
        this.routes = new ArrayList<>(routes);
        if (!routes.isEmpty()) {
            for (Route route : routes) {
                route.getWalkCompiler().addChangeListener(walkChangeListener);
            }
            // Points the colour index at the palette position of the last route's colour, so the
            // call below steps past it. For example, if the last route uses palette index 3, the
            // next new route gets index 4. With an empty list the call still advances the current
            // index by one.
            this.nextRouteColour = ROUTE_COLOURS.indexOf(routes.get(routes.size() - 1).getColour());
        }
        getNextColour();
    }

    private void init() {
        this.adventureChangeListeners = new ArrayList<>();
        this.walkChangeListener = getWalkChangeListener();

        this.algorithm = AlgorithmType.QUICKEST;
    }

    private WalkCompiler.WalkChangeListener getWalkChangeListener() {
        // One listener instance is shared by every route's walk compiler, and it forwards each
        // walk change as adventureChanged.
        return () -> notifyChangeListeners();
    }

    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    public File getSaveFile() {
        return saveFile;
    }

    public List<Route> getRoutes() {
        // A read-only view, so callers must reorder through moveRouteUp and moveRouteDown.
        return Collections.unmodifiableList(routes);
    }

    public Graph<Location, Street> getOsmGraph() {
        return streetMap == null ? null : streetMap.getGraph();
    }

    public PointsOfInterest getPointsOfInterest() {
        return pointsOfInterest;
    }

    public List<SlippyTileNumber> getTileList() {
        return streetMap != null ? streetMap.getTileList() : new ArrayList<>();
    }

    public Route addNewRoute(String routeName) {
        if (routeName == null) {
            throw new NullPointerException("routeName");
        }

        // The new compiler works on the same street map as the rest of the adventure, so it uses
        // the current edge weights.
        WalkCompiler walkCompiler = new WalkCompiler(streetMap, this);

        return addNewRoute(walkCompiler, routeName);
    }

    private void notifyRouteAdded() {
        for (AdventureChangeListener listener : this.adventureChangeListeners) {
            listener.routeAdded();
        }
    }

    private void notifyRouteDeleted() {
        for (AdventureChangeListener listener : this.adventureChangeListeners) {
            listener.routeDeleted();
        }
    }

    private void notifyChangeListeners() {
        for (AdventureChangeListener listener : this.adventureChangeListeners) {
            listener.adventureChanged();
        }
    }

    /**
     * Returns the colour at the current index, then advances the index and wraps it. With 15
     * palette colours, index 14 returns Color.GREEN and the next call starts again at index 0.
     */
    private Color getNextColour() {
        final Color result = ROUTE_COLOURS.get(nextRouteColour);
        nextRouteColour++;
        nextRouteColour %= ROUTE_COLOURS.size();

        return result;
    }

    public void removeRoute(Route route) {
        // Listeners are notified even when the route was not in the list.
        routes.remove(route);

        notifyChangeListeners();
        notifyRouteDeleted();
    }

    public void addRouteCopy(Route route) {
        // The copy gets its own copy of the walk, and it is given the source route's change
        // history.
        WalkCompiler walkCompiler = new WalkCompiler(streetMap, this, Walk.copyWalk(route.getWalkCompiler().getWalk()),
                                                     route.getWalkCompiler().getChangeHistory());
        addNewRoute(walkCompiler, "Copy of " + route.getName());
    }

    public int getCurrentDownloadZoom() {
        return currentDownloadZoom;
    }

    public void setCurrentDownloadZoom(int currentDownloadZoom) {
        this.currentDownloadZoom = currentDownloadZoom;
    }

    public void addAdventureChangeListener(AdventureChangeListener adventureChangeListener) {
        this.adventureChangeListeners.add(adventureChangeListener);
    }

    public void addReverseRoute(Route route) {
        Walk walk = route.getWalkCompiler().getWalk().reverse();
        // The reversed walk gets a fresh, empty history. addVersion requires each new walk to
        // start with the streets already recorded, and a reversed walk does not start with the
        // forward walk's streets.
        WalkCompiler walkCompiler = new WalkCompiler(streetMap, this, walk,
                                                     new ChangeHistory(getOsmGraph()));
        addNewRoute(walkCompiler, "Reverse of " + route.getName());
    }

    public StreetMap getStreetMap() {
        return streetMap;
    }

    public MobilityType getMobilityType() {
        return mobilityType;
    }

    public AlgorithmType getAlgorithm() {
        return algorithm;
    }

    public void setMobilityType(MobilityType mobilityType) {
        MobilityType oldMobilityType = this.mobilityType;
        this.mobilityType = mobilityType;
        // Weights are recomputed and listeners notified only on a real change. Setting the same
        // type again does nothing.
        if (oldMobilityType != mobilityType) {
            calculateMapWeights();
            notifyChangeListeners();
        }
    }

    public OSMXMLParser getOsmXmlParser() {
        return osmXmlParser;
    }

    public void setOsmXmlParser(OSMXMLParser osmXmlParser) {
        this.osmXmlParser = osmXmlParser;
    }

    public boolean isIncludeWaterways() {
        return includeWaterways;
    }

    public void setIncludeWaterways(boolean includeWaterways) {
        // Recomputes weights on change but, unlike setMobilityType, does not notify listeners.
        if (this.includeWaterways != includeWaterways) {
            this.includeWaterways = includeWaterways;
            calculateMapWeights();
        }
    }

    public void setAlgorithmStrategy(AlgorithmType algorithm) {
        if (this.algorithm != algorithm) {
            this.algorithm = algorithm;
            calculateMapWeights();
        }
    }

    /**
     * Uses the three current routing settings, so it must run after whichever of them has just
     * changed.
     */
    private void calculateMapWeights() {
        if (streetMap != null) {
            streetMap.calculateEdgeWeights(mobilityType, algorithm, includeWaterways);
        }
    }

    public Route addNewRoute(WalkCompiler walkCompiler, String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        // Only this overload takes a palette colour, and both addNewRoute(String) and the copy and
        // reverse helpers go through it.
        Route route = new Route(name, walkCompiler, getNextColour());
        // The route is stored and subscribed before the notifications below, so listeners already
        // see it in getRoutes.
        routes.add(route);
        route.getWalkCompiler().addChangeListener(walkChangeListener);

        notifyChangeListeners();
        notifyRouteAdded();

        return route;
    }

    /**
     * Swaps the route with the one above it. For example, a route at index 2 trades places with
     * index 1. A route already at the top is left as it is and fires no event.
     */
    public void moveRouteUp(Route route) {
        int index = routes.indexOf(route);
        if (index == 0) {
            return;
        }

        int targetIndex = index - 1;
        Route targetRoute = routes.get(targetIndex);
        routes.set(targetIndex, route);
        routes.set(index, targetRoute);

        notifyChangeListeners();
    }

    public void moveRouteDown(Route route) {
        int index = routes.indexOf(route);
        // A route already in the last position stays put and fires no event.
        if (index >= routes.size() - 1) {
            return;
        }

        int targetIndex = index + 1;
        Route targetRoute = routes.get(targetIndex);
        routes.set(targetIndex, route);
        routes.set(index, targetRoute);

        notifyChangeListeners();
    }

}
