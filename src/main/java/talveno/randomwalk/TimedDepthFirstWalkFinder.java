/*
 * Finds walks from the home vertex to the target by running one timed depth-first search for each
 * street leaving home, taken in random order. Each search gets an equal share of the processing
 * time limit and a walk that already contains its first street. All the searches add their results
 * to the same WalkChooser and share one ShortestPaths table built once on the reversed graph.
 * Timings and the number of walks found per street are printed as the searches run.
 */
package talveno.randomwalk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jgrapht.Graph;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.randomwalk.algorithms.WeightedEdgeReversedGraph;

public class TimedDepthFirstWalkFinder extends AbstractWalkFinder implements WalkFinder
{
    private final Map<Segment, Integer> history;
    /**
     * Passed unchanged, together with the history map, to every DepthFirstWalkFinder this class
     * creates.
     */
    private final int threshold;

    public TimedDepthFirstWalkFinder(Location startVertex, Location targetVertex, Graph<Location, Street> neighbourhood,
                                     long processingTimeLimit, Map<Segment, Integer> history, int threshold)
    {
        super(neighbourhood, startVertex, processingTimeLimit, targetVertex);
        this.history = history;
        this.threshold = threshold;
    }


    @Override
    public void getWalks(int minimumLength, final int maximumLength, WalkChooser walkChooser)
    {
        // Equal bounds are rejected too, so there is always a non-empty range of lengths.
        if (minimumLength >= maximumLength)
        {
            throw new IllegalArgumentException("minimum length must be less than max length. Min=" + minimumLength + " max=" + maximumLength);
        }
        // These inherited fields hold the bounds for this run, set before any search starts.
        this.minimumLength = minimumLength;
        this.maximumLength = maximumLength;


        List<Street> streets = new ArrayList<Street>();
        // Iterates over a copy of the edge set and skips every street whose end is the home
        // vertex, such as incoming edges or loops, so only streets leading away from home are
        // kept.
        for (Street street : new ArrayList<Street>(neighbourhood.edgesOf(homeVertex)))
        {
            Location nextVertex = street.getEnd();
            if (nextVertex.equals(homeVertex))
            {
                continue;
            }
            streets.add(street);
        }
        Collections.shuffle(streets);

        // Integer division shares the time evenly, e.g. 60000 ms over 4 streets gives 15000 ms per
        // street, and any remainder is dropped.
        long maxTime = processingTimeLimit / streets.size();
        System.out.println("MaxTime=" + maxTime);
        System.out.println("ProcessingTimeLimit=" + processingTimeLimit);
        long allStartTime = System.currentTimeMillis();

        // Reversing the graph and building ShortestPaths happens once, outside the loop, so every
        // per-street finder reuses the same table.
        Graph<Location, Street> reverseGraph = reverseGraph(neighbourhood);
        ShortestPaths shortestPaths = new ShortestPaths(reverseGraph, targetVertex);

        for (Street street : streets)
        {
            long startTime = System.currentTimeMillis();

            // Seeds the walk with home and the far end of the first street, weighted by that
            // street's edge weight, and starts the sub-search from that far end.
            final List<Location> locations = new ArrayList<Location>(Arrays.asList(homeVertex, street.getEnd()));
            Walk walkSoFar = new Walk(neighbourhood, new ArrayList<Street>(Arrays.asList(street)),
                            locations, neighbourhood.getEdgeWeight(street));
            final WalkFinder finder = new DepthFirstWalkFinder(street.getEnd(), targetVertex, neighbourhood, walkSoFar,
                    maxTime,
                    100L, shortestPaths, history, threshold);

            // The walk so far already weighs the first street, so the finder gets the full bounds.
            int startCount = walkChooser.getTotalSize();
            finder.getWalks(minimumLength, maximumLength, walkChooser);
            // The chooser is shared across streets, so this street's count is its size after the
            // search minus its size before.
            System.out.println("Number of walks found down " + street + " = " + (walkChooser.getTotalSize() - startCount));
            System.out.println("TimeTaken=" + (System.currentTimeMillis() - startTime) + "ms");
        }
        System.out.println("TotalTimeTaken=" + (System.currentTimeMillis() - allStartTime) + "ms");
    }

    private Graph<Location, Street> reverseGraph(Graph<Location, Street> neighbourhood)
    {
        return new WeightedEdgeReversedGraph<Location, Street>(neighbourhood);
    }
}
