package talveno.randomwalk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.Graphs;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;

import talveno.CodeTimer;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;

/**
 * Builds random closed walks from home, one street at a time. At each step it prefers unvisited
 * places and never takes a street that would make the shortest way back home exceed the maximum
 * distance.
 */
public class AlwaysFindAlgorithm {

  public static RandomWalkChooser getWalk(Graph<Location, Street> graph,
      Location homeLocation, double maximumDistance, double minimumDistance, int timeLimit) {
    RandomWalkChooser result = new RandomWalkChooser();
    ShortestPaths shortestPaths = new ShortestPaths(graph, homeLocation);
    
    long startTime = System.currentTimeMillis();
    // A do-while, so at least one walk is built even when timeLimit is 0 or negative.
    do {
      CodeTimer timer = new CodeTimer("AlwaysFind");
      Walk nextWalk = getWalk(graph, homeLocation, maximumDistance, shortestPaths);
      timer.addTime("Finished");
      if (nextWalk.getWeight() > minimumDistance) {
        result.addResult(nextWalk);
        // Both directions are stored, so each accepted walk counts twice in the chooser.
        result.addResult(nextWalk.reverse());
      }
    } while (System.currentTimeMillis() - startTime <= timeLimit);
    return result;
  }

  private static Walk getWalk(Graph<Location, Street> graph,
      Location homeLocation,
      double maximumDistance, ShortestPaths shortestPaths) {
    Location currentLocation = homeLocation;
    Walk walkSoFar = new Walk(graph, new ArrayList<Street>(), new ArrayList<Location>(), 0);
    Street nextStreet;
    Location nextLocation;
    do {
      nextStreet = findNextStreet(graph, homeLocation,
          currentLocation, walkSoFar,
          maximumDistance, shortestPaths);
      if (nextStreet == null) {
        // No street fits from home: the walk stays empty.
        return walkSoFar;
      }
      nextLocation =
          Graphs.getOppositeVertex(graph,
              nextStreet, currentLocation);
      
      walkSoFar = walkSoFar.addToWalk(graph,
          nextLocation, nextStreet,
          graph.getEdgeWeight(nextStreet));
      currentLocation = nextLocation;
    } while (!currentLocation.equals(homeLocation) || walkSoFar.getEdgeList().isEmpty());
    return walkSoFar;
  }

  /**
   * @param graph
   * @param homeLocation
   * @param currentLocation
   * @param walkSoFar
   * @param maximumDistance
   * @param shortestPaths
   * @return A new Street or null if no street can be found.
   */
  private static Street findNextStreet(Graph<Location, Street> graph,
      Location homeLocation,
      Location currentLocation, Walk walkSoFar,
      double maximumDistance, ShortestPaths shortestPaths) {
    double lengthSoFar = walkSoFar.getWeight();
    Set<Street> adjacentEdges = graph.edgesOf(currentLocation);
    List<Street> nonVisitedStreets = new ArrayList<Street>();
    for(Street street : adjacentEdges) {
      Location nextLocation = street.getEnd();
      if (!nextLocation.equals(currentLocation) && !walkSoFar.visits(nextLocation)) {
        nonVisitedStreets.add(street);
      }
    }
    // This holds the adjacent streets that were not kept as unvisited. They are a fallback when
    // every unvisited way is too long or none exists.
    List<Street> visitedStreets = new ArrayList<Street>(adjacentEdges);
    visitedStreets.removeAll(nonVisitedStreets);
    
    Street nextStreet = chooseAStreet(graph, nonVisitedStreets, lengthSoFar, maximumDistance, currentLocation, shortestPaths);
    if (nextStreet != null) {
      return nextStreet;
    }
    // Deal with dead ends.
    nextStreet = chooseAStreet(graph, visitedStreets, lengthSoFar,
        maximumDistance, currentLocation, shortestPaths);
    if (nextStreet != null) {
      return nextStreet;
    }
    // Last resort, with no length check: take the first street of the shortest path home. At home
    // that path has no streets, and there is none.
    GraphPath<Location, Street> shortestPath = new DijkstraShortestPath<Location, Street>(graph).getPath(currentLocation, homeLocation);
    return shortestPath.getEdgeList().isEmpty() ? null : shortestPath.getEdgeList().get(0);
  }

  /**
   * @param graph
   * @param candidateStreets
   * @param distanceSoFar
   * @param maximumDistance
   * @param currentLocation
   * @param shortestPaths
   * @return A street to use or null.  Chooses random streets from candidateStreets.
   */
  private static Street chooseAStreet(Graph<Location, Street> graph,
      List<Street> candidateStreets, double distanceSoFar, double maximumDistance,
      Location currentLocation, ShortestPaths shortestPaths) {
    
    // Shuffles the caller's list in place, so the first acceptable street is a random one.
    Collections.shuffle(candidateStreets);
    for(Street street : candidateStreets) {
      Location nextLocation = street.getEnd();
      if (!nextLocation.equals(currentLocation)) {
        // A strict bound. With 1200 m so far, a 100 m street and 500 m from its end back home,
        // 1800 < 2000 accepts the street for a 2000 m maximum.
        if (shortestPaths.getShortestPathLengthToTarget(nextLocation) + graph.getEdgeWeight(street) + distanceSoFar < maximumDistance) {
          return street;
        }
      }
    }
    return null;
  }

}
