/*
 * Finds the longest route that only goes strictly downhill, using a memoised search. Vertices are
 * processed from lowest to highest, and each records its best run: the total distance and the
 * first downhill street to take. The walk is then rebuilt by starting from the vertex with the
 * longest run and following each recorded street to the next vertex's run.
 */
package talveno.randomwalk.algorithms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgrapht.Graph;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;

public class LongestDownhillFinder
{

    public Walk longestDownhillPath(Graph<Location, Street> graph)
    {
        List<Location> nodes = new ArrayList<Location>(graph.vertexSet());
        // Sorting by ascending elevation means lower vertices usually resolve first, so later
        // vertices mostly find their downhill neighbours already in the map.
        Collections.sort(nodes, new Comparator<Location>() {
            @Override
            public int compare(Location o1, Location o2)
            {
                return o1.getElevation() - o2.getElevation();
            }
        });
        // This map holds one run for each vertex. It works as the memo for the search and as the
        // next-step table for building the walk.
        Map<Location,Dowhill> nodeRuns = new HashMap<Location,Dowhill>();
        for (Location location : nodes)
        {
            Dowhill run = getLongestDownhill(graph, location, nodeRuns);
            nodeRuns.put(location, run);
        }
        return constructWalk(graph, nodeRuns);
    }

    private Walk constructWalk(Graph<Location, Street> graph, Map<Location, Dowhill> nodeRuns)
    {
        List<Dowhill> dowhills = new ArrayList<Dowhill>(nodeRuns.values());
        Collections.sort(dowhills);
        // The comparator sorts runs by descending distance, so the first one is the longest run in
        // the graph.
        Dowhill start = dowhills.get(0);
        List<Location> locations = new ArrayList<Location>();
        List<Street> streets = new ArrayList<Street>();
        Dowhill current = start;
        // A run of distance zero has no downhill street, which marks the end of the path.
        while (current.distance > 0)
        {
            streets.add(current.street);
            locations.add(current.street.getEnd());
            current = nodeRuns.get(current.street.getEnd());
        }
        return new Walk(graph, streets, locations, start.distance);
    }

    private Dowhill getLongestDownhill(Graph<Location, Street> graph, Location location, Map<Location,Dowhill> nodeRuns)
    {
        if (nodeRuns.containsKey(location))
        {
            return nodeRuns.get(location);
        }
        // The default run has distance 0 and no street, so a vertex with no downhill street ends a
        // run there.
        Dowhill longestResult = new Dowhill(location, 0, null);
        for (Street street : graph.edgesOf(location))
        {
            Location nextVertex = street.getEnd();
            if (nextVertex.equals(location))
            {
                continue;
            }

            // It's not downhill so carry on looking
            if (street.getClimb() >= 0)
            {
                continue;
            }
            Dowhill longestDownhill = nodeRuns.get(nextVertex);
            if (longestDownhill == null)
            {
                longestDownhill = getLongestDownhill(graph, street.getEnd(), nodeRuns);
            }
            // If B's best run is 50 m and the street from A to B is 100 m and downhill, A gets a
            // run of 150 m through that street. Only a strictly longer run replaces the current
            // best.
            int runLength = longestDownhill.distance + street.getLengthInMetres();
            if (runLength > longestResult.distance)
            {
                longestResult = new Dowhill(location, runLength, street);
            }
        }
        nodeRuns.put(location, longestResult);
        return longestResult;
    }

    private static class Dowhill implements Comparable<Dowhill>
    {
        int distance;
        Location location;
        Street street;

        private Dowhill(Location location, int distance, Street street)
        {
            this.location = location;
            this.distance = distance;
            this.street = street;
        }

        @Override
        public int compareTo(Dowhill o)
        {
            // Reversed subtraction orders runs from longest to shortest.
            return o.distance - distance;
        }
    }
}
