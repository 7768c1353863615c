package talveno.osm.mapfetch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.osm.Location;
import talveno.osm.Street;

/**
 * Collects the nodes and ways of OpenStreetMap XML, tile after tile, and makes from them the street
 * graph, the locations, the points of interest and the named ways outside the graph.
 */
public class OSMXMLParser {
    /** Highways that cannot be travelled on yet, or any more. */
    private static final List<String> UNBUILT_HIGHWAYS = List.of("proposed", "construction", "abandoned");
    /** Keys whose value describes a way outside the graph, most telling first. */
    private static final List<String> DESCRIBING_KEYS = List.of("highway", "railway", "natural", "leisure",
            "landuse", "amenity", "tourism", "building", "place", "boundary");

    private final Map<String, Location> nodes = new HashMap<>();
    private final Map<String, Way> ways = new LinkedHashMap<>();

    /**
     * Adds the nodes and ways of the XML to those added before; a node or way given again replaces the
     * earlier one. XML that cannot be read is an IOException.
     */
    public void addToGraph(InputStream in) throws IOException {
        try {
            XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(in);
            Location node = null;
            Way way = null;
            while (reader.hasNext()) {
                if (reader.next() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                switch (reader.getLocalName()) {
                    case "node":
                        node = new Location(Double.parseDouble(reader.getAttributeValue(null, "lat")),
                                Double.parseDouble(reader.getAttributeValue(null, "lon")));
                        node.setID(reader.getAttributeValue(null, "id"));
                        nodes.put(node.getOpenStreetMapID(), node);
                        way = null;
                        break;
                    case "way":
                        way = new Way(reader.getAttributeValue(null, "id"));
                        ways.put(way.id, way);
                        node = null;
                        break;
                    case "relation":
                        node = null;
                        way = null;
                        break;
                    case "nd":
                        if (way != null) {
                            way.refs.add(reader.getAttributeValue(null, "ref"));
                        }
                        break;
                    case "tag":
                        String key = reader.getAttributeValue(null, "k");
                        String value = reader.getAttributeValue(null, "v");
                        if (node != null) {
                            node.addTag(key, value);
                        } else if (way != null) {
                            way.tags.put(key, value);
                        }
                        break;
                    default:
                        break;
                }
            }
            reader.close();
        } catch (XMLStreamException | RuntimeException e) {
            throw new IOException("Cannot read OpenStreetMap XML: " + e.getMessage(), e);
        }
    }

    /**
     * A new graph made from all the data added so far: for every highway and waterway, a street each
     * way for each section of it between junctions. Every street has a reverse: the street map splits
     * and pairs streets in both directions, so one-way tags do not remove the reverse.
     */
    public Graph<Location, Street> getGraph() {
        Map<Location, Integer> uses = new HashMap<>();
        for (Way way : ways.values()) {
            if (way.isInGraph()) {
                for (Location location : way.locations()) {
                    uses.merge(location, 1, Integer::sum);
                }
            }
        }
        Graph<Location, Street> graph = new DirectedWeightedPseudograph<>(Street.class);
        for (Way way : ways.values()) {
            List<Location> locations = way.locations();
            if (!way.isInGraph() || locations.size() < 2) {
                continue;
            }
            Location start = locations.get(0);
            List<Location> sectionNodes = new ArrayList<>();
            for (int i = 1; i < locations.size(); i++) {
                Location location = locations.get(i);
                sectionNodes.add(location);
                if (i == locations.size() - 1 || uses.get(location) > 1) {
                    addStreets(graph, way, start, sectionNodes);
                    start = location;
                    sectionNodes = new ArrayList<>();
                }
            }
        }
        return graph;
    }

    private static void addStreets(Graph<Location, Street> graph, Way way, Location start, List<Location> nodes) {
        Location end = nodes.get(nodes.size() - 1);
        graph.addVertex(start);
        graph.addVertex(end);
        Street street = graph.addEdge(start, end);
        fill(street, way, start, nodes);
        street.setHighwayTag(way.tags.containsKey("highway") ? way.tags.get("highway") : way.tags.get("waterway"));
        Street reverse = graph.addEdge(end, start);
        reverse.copyValues(street);
        reverse.setStreetNodesReverse(nodes);
    }

    private static void fill(Street street, Way way, Location start, List<Location> nodes) {
        street.setId(way.id);
        street.setName(way.tags.get("name"));
        street.setTags(way.tags);
        street.setStreetNodes(nodes);
        double length = 0;
        Location previous = start;
        for (Location location : nodes) {
            length += location.distance(previous);
            previous = location;
        }
        street.setLengthInMetres((int) length);
    }

    /** Every node added so far. */
    public Collection<Location> getAllLocations() {
        return nodes.values();
    }

    /** The nodes with tags. */
    public List<Location> getPointsOfInterest() {
        List<Location> result = new ArrayList<>();
        for (Location location : nodes.values()) {
            if (location.getTags() != null) {
                result.add(location);
            }
        }
        return result;
    }

    /**
     * The named ways that are not in the graph (parks, railways, buildings...), as streets that belong
     * to no graph, their highway tag telling what they are.
     */
    public List<Street> getNonGraphWays() {
        List<Street> result = new ArrayList<>();
        for (Way way : ways.values()) {
            List<Location> locations = way.locations();
            if (way.isInGraph() || !way.tags.containsKey("name") || locations.size() < 2) {
                continue;
            }
            Street street = new Street();
            street.setStartAndEndLocation(locations.get(0), locations.get(locations.size() - 1));
            fill(street, way, locations.get(0), new ArrayList<>(locations.subList(1, locations.size())));
            street.setHighwayTag(DESCRIBING_KEYS.stream().filter(way.tags::containsKey).map(way.tags::get)
                    .findFirst().orElse("way"));
            result.add(street);
        }
        return result;
    }

    private class Way {
        final String id;
        final List<String> refs = new ArrayList<>();
        final Map<String, String> tags = new HashMap<>();

        Way(String id) {
            this.id = id;
        }

        boolean isInGraph() {
            return tags.containsKey("waterway") || tags.containsKey("highway") && !UNBUILT_HIGHWAYS.contains(tags.get("highway"));
        }

        /** The way's nodes that are known, a node repeated straight after itself taken once. */
        List<Location> locations() {
            List<Location> result = new ArrayList<>();
            for (String ref : refs) {
                Location location = nodes.get(ref);
                if (location != null && (result.isEmpty() || !result.get(result.size() - 1).equals(location))) {
                    result.add(location);
                }
            }
            return result;
        }
    }
}
