package talveno.randomwalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;
import org.junit.jupiter.api.Test;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;

class TimedDepthFirstWalkFinderTest {

    /**
     * A 4 x 4 grid of 100 m streets, both ways. Loops from the corner are even hundreds long, so
     * 1100..1300 only admits 1200 m loops.
     */
    @Test
    void walksFromTheGridCornerWeighWithinTheAskedBounds() {
        Graph<Location, Street> graph = new DirectedWeightedPseudograph<>(Street.class);
        Location[][] grid = new Location[4][4];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                grid[row][column] = new Location(-34 - row * 0.0009, 151 + column * 0.0011);
                grid[row][column].setID(row + "-" + column);
                graph.addVertex(grid[row][column]);
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                if (column < 3) {
                    addBothWays(graph, grid[row][column], grid[row][column + 1]);
                }
                if (row < 3) {
                    addBothWays(graph, grid[row][column], grid[row + 1][column]);
                }
            }
        }
        Location home = DepthFirstWalkFinder.findNearestLocation(graph, 151.0033, -34.0027);
        assertEquals(grid[3][3], home);

        RandomWalkChooser walks = new RandomWalkChooser();
        new TimedDepthFirstWalkFinder(home, home, graph, 1000, new HashMap<>(), 1).getWalks(1100, 1300, walks);

        assertFalse(walks.getAllWalks().isEmpty());
        for (Walk walk : walks.getAllWalks()) {
            assertEquals(1200, walk.getWeight(), 0.001);
            assertEquals(home, walk.getStartVertex());
            assertEquals(home, walk.getEndVertex());
            assertEquals(1200, walk.getEdgeList().stream().mapToDouble(graph::getEdgeWeight).sum(), 0.001);
        }
    }

    private static void addBothWays(Graph<Location, Street> graph, Location a, Location b) {
        graph.setEdgeWeight(graph.addEdge(a, b), 100);
        graph.setEdgeWeight(graph.addEdge(b, a), 100);
    }
}
