package talveno.osm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jgrapht.Graph;

/**
 * A route through the street graph: streets joined end to start, with a weight. Walks are not
 * changed once made: addToWalk returns a new one.
 */
public class Walk {
    private final Graph<Location, Street> graph;
    private final List<Street> edges;
    private final Location startVertex;
    private final double weight;

    public Walk(Graph<Location, Street> graph, Street firstStreet) {
        this(graph, List.of(firstStreet), null, graph.getEdgeWeight(firstStreet));
    }

    /**
     * The vertices are taken from the streets; the given list only names the start of a walk
     * without streets, and may be null.
     */
    public Walk(Graph<Location, Street> graph, List<Street> edges, List<Location> vertices, double weight) {
        this.graph = graph;
        this.edges = new ArrayList<>(edges);
        this.weight = weight;
        if (!edges.isEmpty()) {
            startVertex = edges.get(0).getStart();
        } else {
            startVertex = vertices == null || vertices.isEmpty() ? null : vertices.get(0);
        }
    }

    public static Walk copyWalk(Walk walk) {
        return walk == null ? null : new Walk(walk.graph, walk.edges, walk.getAllLocations(), walk.weight);
    }

    /**
     * A new walk: this one with the street added and its weight added on. This one is unchanged.
     */
    public Walk addToWalk(Graph<Location, Street> graph, Location newEnd, Street street, double streetWeight) {
        List<Street> newEdges = new ArrayList<>(edges);
        newEdges.add(street);
        List<Location> vertices = startVertex == null ? List.of(street.getStart()) : List.of(startVertex);
        return new Walk(graph, newEdges, vertices, weight + streetWeight);
    }

    /**
     * The same way back, along the streets running the other way.
     */
    public Walk reverse() {
        List<Street> reversed = new ArrayList<>();
        double reversedWeight = 0;
        for (int i = edges.size() - 1; i >= 0; i--) {
            Street street = graph.getEdge(edges.get(i).getEnd(), edges.get(i).getStart());
            reversed.add(street);
            reversedWeight += graph.getEdgeWeight(street);
        }
        return new Walk(graph, reversed, List.of(getEndVertex()), reversedWeight);
    }

    public List<Street> getEdgeList() {
        return edges;
    }

    public Location getStartVertex() {
        return startVertex;
    }

    public Location getEndVertex() {
        return edges.isEmpty() ? startVertex : getLastStreet().getEnd();
    }

    public Street getLastStreet() {
        return edges.isEmpty() ? null : edges.get(edges.size() - 1);
    }

    public double getWeight() {
        return weight;
    }

    /**
     * The start, then the end of each street.
     */
    public List<Location> getAllLocations() {
        List<Location> result = new ArrayList<>();
        if (startVertex != null) {
            result.add(startVertex);
        }
        for (Street street : edges) {
            result.add(street.getEnd());
        }
        return result;
    }

    public GeoRectangle getBoundingBox() {
        List<Location> locations = new ArrayList<>();
        for (Street street : edges) {
            locations.addAll(street.getAllLocations());
        }
        return GeoRectangle.getBoundingBox(locations.isEmpty() ? getAllLocations() : locations);
    }

    public int getLengthInMetres() {
        int result = 0;
        for (Street street : edges) {
            result += street.getLengthInMetres();
        }
        return result;
    }

    /**
     * The sum of the climbs of the uphill streets.
     */
    public int getTotalClimb() {
        int result = 0;
        for (Street street : edges) {
            result += Math.max(0, street.getClimb());
        }
        return result;
    }

    public Collection<String> getOpenStreetMapIDs() {
        List<String> result = new ArrayList<>();
        for (Location location : getAllLocations()) {
            result.add(location.getOpenStreetMapID());
        }
        return result;
    }

    /**
     * How many of this walk's vertices have one of these ids.
     */
    public int commonVertices(Collection<String> openStreetMapIDs) {
        int result = 0;
        for (Location location : getAllLocations()) {
            if (openStreetMapIDs.contains(location.getOpenStreetMapID())) {
                result++;
            }
        }
        return result;
    }

    public boolean visits(Location location) {
        return getAllLocations().contains(location);
    }
}
