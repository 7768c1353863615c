/*
 * Runs Bellman-Ford from a home vertex once, at construction, and then answers shortest-path
 * lengths to any target. Each answer is cached in a map, and home is seeded with 0.
 */
package talveno.randomwalk;

import java.util.HashMap;
import java.util.Map;

import org.jgrapht.Graph;
import org.jgrapht.alg.interfaces.ShortestPathAlgorithm;
import org.jgrapht.alg.shortestpath.BellmanFordShortestPath;

import talveno.osm.Location;
import talveno.osm.Street;

public class ShortestPaths {

    private final ShortestPathAlgorithm.SingleSourcePaths<Location, Street> paths;
    private BellmanFordShortestPath<Location, Street> bellmanFord;
    private Map<Location, Double> shortPaths = new HashMap<Location, Double>();

    public ShortestPaths(Graph<Location, Street> neighbourhood, Location homeVertex) {
        bellmanFord = new BellmanFordShortestPath<Location, Street>(neighbourhood);
        paths = bellmanFord.getPaths(homeVertex);
        shortPaths.put(homeVertex, 0d);
    }

    /**
     * The first lookup for a location reads the weight from the precomputed paths and stores it;
     * later lookups for the same location come straight from the map.
     */
    public double getShortestPathLengthToTarget(Location location) {
        Double result = shortPaths.get(location);
        if (result == null) {
            result = paths.getWeight(location);
            shortPaths.put(location, result);
        }
        return result;
    }
}
