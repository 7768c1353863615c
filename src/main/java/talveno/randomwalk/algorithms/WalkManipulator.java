/*
 * Shortens a walk by cutting out U-turns, where the walk goes along a street and straight back to
 * where it started. Each pass finds the first such pair of consecutive streets where the turning
 * vertex has another street to offer, and rebuilds the walk without both streets. Passes repeat
 * until none applies.
 */
package talveno.randomwalk.algorithms;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.jgrapht.Graph;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;

public class WalkManipulator
{

    public static Walk removeAllUTurns(Walk walk, Graph<Location, Street> graph)
    {
        Preconditions.checkNotNull(walk, "walk is null");
        Walk result = null;
        // The loop keeps the last non-null walk: when a pass returns null, the previous walk
        // becomes the result.
        while (result == null)
        {
            Walk newWalk = removeUTurn(walk, graph);
            if (newWalk == null)
            {
                result = walk;
            }
            walk = newWalk;
        }
        return result;
    }

    private static Walk removeUTurn(Walk walk, Graph<Location, Street> graph)
    {
        Preconditions.checkNotNull(walk, "walk is null");
        Street previousStreet = null;
        int index = 0;
        for (Street street : walk.getEdgeList())
        {
            // A U-turn is a street that ends where the previous street started.
            if (previousStreet != null && street.getEnd().equals(previousStreet.getStart()))
            {
                // The pair is removed only if the turning vertex has at least one edge other than
                // these two streets. At a dead end whose only edges are these two, the U-turn is
                // kept.
                for (Street possibleStreet : graph.edgesOf(previousStreet.getEnd()))
                {
                    // Ensure there's an option for a new street
                    if (possibleStreet.equals(street) || possibleStreet.equals(previousStreet)) continue;

                    System.out.println("Removed u-turn:" + street.getName() + " " + previousStreet.getStart().getOpenStreetMapID() + " -> " + previousStreet.getEnd().getOpenStreetMapID());
                    return removeUTurnStreet(walk, index, graph);
                }
            }
            previousStreet = street;
            index++;
        }
        return null;
    }

    private static Walk removeUTurnStreet(Walk walk, int index, Graph<Location, Street> graph)
    {
        // Returning null here also ends removeAllUTurns, which keeps the current walk as it is.
        if (index <= 1)
        {
            // A U-turn at the start of the walk is not removed
            return null;
        }

        List<Street> newEdgeList = new ArrayList<Street>();
        List<Location> newLocationList = new ArrayList<Location>();
        double totalWeight = 0;
        for (int i = 0; i < walk.getEdgeList().size(); ++i)
        {
            Street street = walk.getEdgeList().get(i);
            // Both the returning street and the one before it are dropped. With streets s0, s1,
            // s2, s3 and index 2, only s0 and s3 remain, and the locations and weight are rebuilt
            // from the kept streets.
            if (i == index || i == index - 1) continue;
            newEdgeList.add(street);
            newLocationList.add(street.getEnd());
            totalWeight += graph.getEdgeWeight(street);
        }
        return new Walk(graph, newEdgeList, newLocationList, totalWeight);
    }


}
