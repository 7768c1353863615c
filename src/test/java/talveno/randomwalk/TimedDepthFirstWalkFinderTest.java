/*
 * Tests the random-walk search pieces on small hand-built graphs. TimedDepthFirstWalkFinder
 * collects round walks inside a weight window on a 4 by 4 grid, ResultCollator chooses from a
 * partly filled batch, and AlwaysFindAlgorithm returns nothing when no out-and-back fits.
 * SimplePercentageSelector prefers a walk unlike the previous one. addBothWays adds two opposite
 * edges of weight 100, and outAndBack builds a two-edge walk with a highway tag.
 */
package talveno.randomwalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;
import org.junit.jupiter.api.Test;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.randomwalk.selection.SimplePercentageSelector;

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
                // Rows step south and columns step east. The edge weights are set to 100 by
                // addBothWays, not derived from these coordinates.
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
        // findNearestLocation takes longitude before latitude. (151.0033, -34.0027) lies at column
        // 3 and row 3, the south-east corner.
        Location home = DepthFirstWalkFinder.findNearestLocation(graph, 151.0033, -34.0027);
        assertEquals(grid[3][3], home);

        RandomWalkChooser walks = new RandomWalkChooser();
        // Collects walks that leave home and return to it, weighing between 1100 and 1300, into
        // the chooser.
        new TimedDepthFirstWalkFinder(home, home, graph, 1000, new HashMap<>(), 1).getWalks(1100, 1300, walks);

        assertFalse(walks.getAllWalks().isEmpty());
        for (Walk walk : walks.getAllWalks()) {
            // Each walk's own weight and the sum of its edges' graph weights must both be 1200, so
            // the two agree.
            assertEquals(1200, walk.getWeight(), 0.001);
            assertEquals(home, walk.getStartVertex());
            assertEquals(home, walk.getEndVertex());
            assertEquals(1200, walk.getEdgeList().stream().mapToDouble(graph::getEdgeWeight).sum(), 0.001);
        }
        // Choosing walks leaves the collected ones as they were.
        int found = walks.getAllWalks().size();
        // Choosing walks must not remove them from the collected set.
        walks.chooseWalk();
        walks.chooseWalk();
        assertEquals(found, walks.getAllWalks().size());
    }

    @Test
    void aCollatorChoosesFromAnUnfilledBatch() {
        // The batch holds room for ten, but only two results were added, so the choice must come
        // from those two.
        ResultCollator<String> collator = new ResultCollator<>(10);
        collator.addResult("a");
        collator.addResult("b");
        assertTrue(List.of("a", "b").contains(collator.chooseRandomObject()));
    }

    @Test
    void noWalkWhenNoStreetFitsOutAndBackFromHome() {
        Graph<Location, Street> graph = new DirectedWeightedPseudograph<>(Street.class);
        Location home = new Location(-34, 151);
        Location next = new Location(-34.0009, 151);
        graph.addVertex(home);
        graph.addVertex(next);
        addBothWays(graph, home, next);

        // The only street out of home weighs 100 each way, so the shortest out-and-back weighs
        // 200. That exceeds the 150 passed in, and the list comes back empty.
        assertTrue(AlwaysFindAlgorithm.getWalk(graph, home, 150, 0, 0).isEmpty());
    }

    /**
     * Three out-and-back walks north and south with equal turns: a is quietest, then b, then c, and
     * only a passes the previous walk's vertex. Among the quieter two, b is the one unlike it.
     */
    @Test
    void selectWalkPrefersWalksUnlikeThePreviousOne() {
        Graph<Location, Street> graph = new DirectedWeightedPseudograph<>(Street.class);
        Location home = new Location(-34, 151);
        home.setID("h");
        Walk a = outAndBack(graph, home, "a", -33.999, "footway");
        Walk b = outAndBack(graph, home, "b", -34.001, "cycleway");
        Walk c = outAndBack(graph, home, "c", -33.998, "residential");
        List<WalkMetrics> walks = List.of(new WalkMetrics(a), new WalkMetrics(b), new WalkMetrics(c));

        // The walks are wrapped in WalkMetrics in the order a, b, c. The previous walk is named by
        // the end vertex ID a.
        assertSame(b, new SimplePercentageSelector().selectWalk(walks, 1, null, List.of("a")).getWalk());
    }

    /**
     * Both edges get the same highway tag and a length of 100 m. The walk's weight is given
     * directly as 200, since the graph weights are left at their default.
     */
    private static Walk outAndBack(Graph<Location, Street> graph, Location home, String id, double latitude, String highway) {
        Location end = new Location(latitude, 151);
        end.setID(id);
        graph.addVertex(home);
        graph.addVertex(end);
        // Each walk has its own end vertex ID, so the walks differ only by that vertex and their
        // highway tag. Adding home again does nothing once it is present.
        Street out = graph.addEdge(home, end);
        Street back = graph.addEdge(end, home);
        for (Street street : List.of(out, back)) {
            street.setHighwayTag(highway);
            street.setLengthInMetres(100);
        }
        return new Walk(graph, List.of(out, back), null, 200);
    }

    /**
     * Adds a street in each direction between a and b, each with weight 100, so loops on the grid
     * weigh whole hundreds.
     */
    private static void addBothWays(Graph<Location, Street> graph, Location a, Location b) {
        graph.setEdgeWeight(graph.addEdge(a, b), 100);
        graph.setEdgeWeight(graph.addEdge(b, a), 100);
    }
}
