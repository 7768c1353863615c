/*
 * Rebuilds an Adventure from the XML that AdventureSaver writes. fromXML reads the tile list,
 * takes map data from the cache (readTiles) or from a given parser, and builds a fresh StreetMap
 * from it. It then restores custom locations, turns every saved street end into a vertex
 * (splitting streets where needed), and adds the custom streets. Only then does it build the
 * Adventure and read the routes. The routes match each saved street to a graph edge by its id and
 * its ends, so those vertices and streets must exist first. One map from OSM id to Location is
 * shared by all these steps, so an id is turned into a Location only once.
 */
package talveno.adventure.persistence;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.BFSShortestPath;
import org.jgrapht.graph.MaskSubgraph;

import talveno.adventure.Adventure;
import talveno.adventure.AlgorithmType;
import talveno.adventure.ChangeHistory;
import talveno.adventure.MobilityType;
import talveno.adventure.PointsOfInterest;
import talveno.adventure.Route;
import talveno.adventure.StreetMap;
import talveno.adventure.WalkCompiler;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mapfetch.OSMXMLParser;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Reads back what AdventureSaver writes, on a street map built afresh from the map data.
 */
public class AdventureLoader {
    /**
     * Element name for the streets listed directly under a route's walk element; other names come
     * from AdventureSaver's constants.
     */
    private static final String STREET = "Street";

    private final FileOSMTileCache tileCache;
    /**
     * Optional; while it is null, readTiles reports no progress. It must be set before fromXML to
     * receive tile counts.
     */
    private AdventureLoadingProgressListener progressListener;

    public AdventureLoader(FileOSMTileCache tileCache) {
        this.tileCache = tileCache;
    }

    public void setAdventureLoadingProgressListener(AdventureLoadingProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public Adventure fromXML(String xml) throws ParsingException, MissingTilesException {
        // A null parser makes the overload read every listed tile from the cache.
        return fromXML(xml, null);
    }

    /**
     * The map data comes from every listed tile of the cache when the parser is null, else from what
     * the parser already holds. Either way the graph is new, so the custom locations and streets of
     * the file, and the splits its streets need, are applied to it once.
     */
    public Adventure fromXML(String xml, OSMXMLParser parser) throws ParsingException, MissingTilesException {
        Element root;
        try {
            // Reading from a StringReader is the only IO here, so IOException is rethrown
            // unchecked, while ParsingException goes to the caller.
            root = new Builder().build(new StringReader(xml)).getRootElement();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<SlippyTileNumber> tiles = new ArrayList<>();
        for (Element tile : children(root, AdventureSaver.TILE_LIST)) {
            tiles.add(new SlippyTileNumber(Integer.parseInt(tile.getAttributeValue("x")),
                    Integer.parseInt(tile.getAttributeValue("y")), Integer.parseInt(tile.getAttributeValue("zoom"))));
        }
        if (parser == null) {
            // May throw MissingTilesException before any tile is parsed.
            parser = readTiles(tiles);
        }
        StreetMap streetMap = new StreetMap(parser.getGraph(), parser.getAllLocations(), tiles);
        // Keyed by OSM id. location() adds entries to it, and makeVertex, addCustomStreets and
        // street() look up start and end ids in it.
        Map<String, Location> locations = new HashMap<>();
        for (Location location : parser.getAllLocations()) {
            locations.put(location.getOpenStreetMapID(), location);
        }
        for (Element element : children(root, AdventureSaver.CUSTOM_LOCATIONS)) {
            Location location = location(locations, element);
            // location() also stores non-custom locations from this list in the map, but only ids
            // accepted by isCustomLocation become vertices here.
            if (AdventureSaver.isCustomLocation(location.getOpenStreetMapID())) {
                streetMap.addVertex(location);
            }
        }
        // Street ends that are inner nodes of a way, after a split, become vertices again.
        List<Element> streets = new ArrayList<>(children(root, AdventureSaver.CUSTOM_STREETS));
        // Version history is gathered only for routes that have a walk, the same condition under
        // which readRoute reads it.
        for (Element route : children(root, AdventureSaver.ROUTES)) {
            Element walk = route.getFirstChildElement(AdventureSaver.WALK);
            if (walk != null) {
                streets.addAll(elements(walk.getChildElements(STREET)));
                for (Element version : children(route, AdventureSaver.VERSION_HISTORY)) {
                    streets.addAll(children(version, AdventureSaver.STREETS));
                }
            }
        }
        for (Element street : streets) {
            // An id not in the map gives null, which makeVertex ignores.
            makeVertex(streetMap, locations.get(street.getAttributeValue("startId")));
            makeVertex(streetMap, locations.get(street.getAttributeValue("endId")));
        }
        // Custom streets are added after their ends are vertices, and their nodes come from the
        // same shared map.
        addCustomStreets(streetMap, locations, children(root, AdventureSaver.CUSTOM_STREETS));

        // Built after all splits and added streets, so the points of interest see the final graph.
        PointsOfInterest pointsOfInterest = new PointsOfInterest(parser.getPointsOfInterest(), streetMap, parser.getNonGraphWays());
        Adventure adventure = new Adventure(streetMap,
                MobilityType.valueOf(root.getAttributeValue(AdventureSaver.MOBILITY_TYPE)),
                AlgorithmType.valueOf(root.getAttributeValue(AdventureSaver.ALGORITHM_TYPE)),
                Boolean.parseBoolean(root.getAttributeValue(AdventureSaver.INCLUDE_WATERWAYS)),
                pointsOfInterest, Integer.parseInt(root.getAttributeValue(AdventureSaver.LAST_DOWNLOAD_ZOOM)));
        adventure.setOsmXmlParser(parser);
        List<Route> routes = new ArrayList<>();
        // Routes are read after the Adventure exists, because each WalkCompiler is given the
        // adventure.
        for (Element route : children(root, AdventureSaver.ROUTES)) {
            routes.add(readRoute(route, adventure, locations));
        }
        adventure.setRoutes(routes);
        return adventure;
    }

    private OSMXMLParser readTiles(List<SlippyTileNumber> tiles) throws MissingTilesException {
        // Every tile is checked before any is parsed, so the exception lists all missing tiles at
        // once.
        List<SlippyTileNumber> missingTiles = new ArrayList<>();
        for (SlippyTileNumber tile : tiles) {
            if (!tileCache.hasTile(tile)) {
                missingTiles.add(tile);
            }
        }
        if (!missingTiles.isEmpty()) {
            throw new MissingTilesException(missingTiles);
        }
        OSMXMLParser parser = new OSMXMLParser();
        for (int i = 0; i < tiles.size(); i++) {
            try (InputStream in = tileCache.getOSMDataAsStream(tiles.get(i))) {
                parser.addToGraph(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Map data tile " + tiles.get(i) + " cannot be read", e);
            }
            if (progressListener != null) {
                // Counts are 1-based. With three tiles, the listener gets (1,3), (2,3), (3,3) in
                // list order.
                progressListener.tileLoaded(i + 1, tiles.size());
            }
        }
        return parser;
    }

    /**
     * The location known by the element's id, else a new one made from the element.
     */
    private static Location location(Map<String, Location> locations, Element element) {
        String id = element.getAttributeValue("id");
        Location result = locations.get(id);
        if (result == null) {
            // The coordinates are read from the attributes "lat" and "lng", and the tags from the
            // children of the "tags" child, as key and val.
            result = new Location(Double.parseDouble(element.getAttributeValue("lat")), Double.parseDouble(element.getAttributeValue("lng")));
            result.setID(id);
            for (Element tag : children(element, "tags")) {
                result.addTag(tag.getAttributeValue("key"), tag.getAttributeValue("val"));
            }
            // A location with an empty id is not stored, so each such element makes a separate
            // Location.
            if (!id.isEmpty()) {
                locations.put(id, result);
            }
        }
        return result;
    }

    /**
     * Splits the street the location is an inner node of; a location on no street becomes a lone vertex.
     */
    private static void makeVertex(StreetMap streetMap, Location location) {
        Graph<Location, Street> graph = streetMap.getGraph();
        // Ends that are already vertices, and unknown ids, need no change.
        if (location == null || graph.containsVertex(location)) {
            return;
        }
        // Scans every edge and splits only the first street whose locations contain this one.
        for (Street street : graph.edgeSet()) {
            if (street.getAllLocations().contains(location)) {
                streetMap.splitStreet(street, location);
                return;
            }
        }
        streetMap.addVertex(location);
    }

    /**
     * Both directions of each custom street are in the file; adding one adds both.
     */
    private static void addCustomStreets(StreetMap streetMap, Map<String, Location> locations, List<Element> elements) {
        // Each key is "id start end". An element whose reverse key was already added is skipped.
        // For example, after street 7 from A to B, the element for 7 from B to A is passed over.
        Set<String> added = new HashSet<>();
        for (Element element : elements) {
            String id = element.getAttributeValue("id");
            String startId = element.getAttributeValue("startId");
            String endId = element.getAttributeValue("endId");
            if (added.contains(id + " " + endId + " " + startId)) {
                continue;
            }
            added.add(id + " " + startId + " " + endId);
            List<Element> nodeElements = children(element, AdventureSaver.STREET_NODES);
            List<Location> nodes = new ArrayList<>();
            // The first node element is left out of the node list given to addStreet.
            for (Element node : nodeElements.subList(1, nodeElements.size())) {
                nodes.add(location(locations, node));
            }
            Street values = new Street();
            values.setId(id);
            values.setName(element.getAttributeValue("name"));
            values.setHighwayTag(element.getAttributeValue("highway"));
            streetMap.addStreet(locations.get(startId), locations.get(endId), nodes, id, values);
        }
    }

    private static Route readRoute(Element element, Adventure adventure, Map<String, Location> locations) {
        String name = element.getAttributeValue("name");
        StreetMap streetMap = adventure.getStreetMap();
        Graph<Location, Street> graph = streetMap.getGraph();
        // The default compiler has no walk; it is replaced only when the walk and every history
        // version resolve.
        WalkCompiler walkCompiler = new WalkCompiler(streetMap, adventure);
        Element walkElement = element.getFirstChildElement(AdventureSaver.WALK);
        if (walkElement != null) {
            try {
                Walk walk = new Walk(graph, streets(graph, locations, elements(walkElement.getChildElements(STREET))), null,
                        Double.parseDouble(walkElement.getAttributeValue("weight")));
                List<ChangeHistory.Version> versions = new ArrayList<>();
                for (Element version : children(element, AdventureSaver.VERSION_HISTORY)) {
                    versions.add(new ChangeHistory.Version(version.getAttributeValue("description"),
                            streets(graph, locations, children(version, AdventureSaver.STREETS))));
                }
                walkCompiler = new WalkCompiler(streetMap, adventure, walk, new ChangeHistory(graph, versions));
            } catch (IllegalStateException e) {
                // Map data downloaded again may no longer have the streets the route took.
                System.err.println("Route " + name + " is loaded without its walk: " + e.getMessage());
            }
        }
        // The colour attribute is one packed int, read with alpha included.
        return new Route(name, walkCompiler, new Color(Integer.parseInt(element.getAttributeValue("colour")), true));
    }

    private static List<Street> streets(Graph<Location, Street> graph, Map<String, Location> locations, List<Element> elements) {
        List<Street> result = new ArrayList<>();
        for (Element element : elements) {
            // A street split since saving gives several graph streets, so one element can add more
            // than one entry.
            result.addAll(street(graph, locations, element));
        }
        return result;
    }

    /**
     * The graph street the element stands for: the one with its id and ends, its nodes deciding between
     * two such. A street split since it was saved gives the parts between its ends.
     */
    private static List<Street> street(Graph<Location, Street> graph, Map<String, Location> locations, Element element) {
        String id = element.getAttributeValue("id");
        Location start = locations.get(element.getAttributeValue("startId"));
        Location end = locations.get(element.getAttributeValue("endId"));
        // Both ends must be known ids and graph vertices, or the method throws below.
        if (start != null && end != null && graph.containsVertex(start) && graph.containsVertex(end)) {
            List<String> nodeIds = new ArrayList<>();
            for (Element node : children(element, AdventureSaver.STREET_NODES)) {
                nodeIds.add(node.getAttributeValue("id"));
            }
            Street found = null;
            for (Street street : graph.getAllEdges(start, end)) {
                // The first edge between the ends with the same id is taken. A later one replaces
                // it only when its node ids equal the saved ones. So with two edges of id 5 from A
                // to B, the second wins only if its nodes match.
                if (street.getId().equals(id) && (found == null || nodeIds.equals(ids(street.getAllLocations())))) {
                    found = street;
                }
            }
            if (found != null) {
                return List.of(found);
            }
            // The mask hides no vertex and every edge with a different id, so the breadth-first
            // search joins the ends only through parts of this street, using the fewest parts.
            GraphPath<Location, Street> parts = BFSShortestPath.findPathBetween(
                    new MaskSubgraph<>(graph, vertex -> false, street -> !street.getId().equals(id)), start, end);
            if (parts != null) {
                return parts.getEdgeList();
            }
        }
        // Reached when an end is unknown or not a vertex, or when no same-id path joins the ends.
        // readRoute catches this.
        throw new IllegalStateException("No street " + id + " from " + element.getAttributeValue("startId")
                + " to " + element.getAttributeValue("endId") + " in the map data");
    }

    private static List<String> ids(List<Location> locations) {
        List<String> result = new ArrayList<>();
        for (Location location : locations) {
            result.add(location.getOpenStreetMapID());
        }
        return result;
    }

    /** The child elements of the named child, none when there is no such child. */
    private static List<Element> children(Element parent, String name) {
        Element child = parent.getFirstChildElement(name);
        // Returns all element children of the first child with that name, in document order.
        return child == null ? new ArrayList<>() : elements(child.getChildElements());
    }

    private static List<Element> elements(Elements elements) {
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            result.add(elements.get(i));
        }
        return result;
    }

    public interface AdventureLoadingProgressListener {
        /**
         * tileSoFar runs from 1 to totalTiles, once for each tile parsed.
         */
        void tileLoaded(int tileSoFar, int totalTiles);
    }

    /**
     * Tiles the adventure lists that are not in the cache.
     */
    public static class MissingTilesException extends Exception {
        /**
         * All the tiles that were absent, as found by readTiles before any parsing.
         */
        private final List<SlippyTileNumber> missingTiles;

        public MissingTilesException(List<SlippyTileNumber> missingTiles) {
            super("Map data tiles not in the cache: " + missingTiles);
            this.missingTiles = missingTiles;
        }

        public List<SlippyTileNumber> getMissingTiles() {
            return missingTiles;
        }
    }
}
