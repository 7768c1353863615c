package talveno.randomwalk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jgrapht.Graph;

import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;

/**
 * Provides the facility to get some number of random walks.
 * TODO Use a deque instead of immutable list.
 * 
 */
public class DepthFirstWalkFinder extends AbstractWalkFinder implements WalkFinder {

  // WalkChooser to store the results in.
  private WalkChooser walkChooser;
  
  // Stop processing if we have at least this number of valid results
  private final long enoughResults;

  private ShortestPaths shortestPaths;

  private Map<Segment, Integer> history;

  private Walk walkSoFar;

  private int threshold;

  /**
   * One step that produced a partial walk. It is kept so that branches that revisit a location can
   * be explored later.
   */
  private static class SearchResult {
    Walk walk;
    
    /** Type is either RESULT_YES or RESULT_DUPLICATE_LOCATION.
     * A search duplicates its location if the location is already on the list of nodes we
     * are dealing with on our walk.
     */
    int type;
    
    Location nextVertex;
  }
  
  private static final int RESULT_YES = 1;

  private static final int RESULT_DUPLICATE_LOCATION = 2;

  /**
   * @param neighbourhood The neighbourhood in which we are creating the walks.
   * @param homeVertex The vertex the walks must start and end from.
   */
  public DepthFirstWalkFinder(Location homeVertex, Location target, Graph<Location, Street> neighbourhood,
      Walk walk, long processingTime, long enoughResults,
      ShortestPaths shortestPaths, Map<Segment, Integer> history, int threshold) {
    super(neighbourhood, homeVertex, processingTime, target);
    if (walk == null) {
      // The search continues from the end of this walk, so a walk is required.
      throw new NullPointerException("walksSoFar");
    }
    this.enoughResults = enoughResults;
    this.walkSoFar = walk;
    this.shortestPaths = shortestPaths;
    this.history = history;
    this.threshold = threshold;
  }

  @Override
  public void getWalks(int minimumLength, int maximumLength, WalkChooser walkChooser) {
    // Equal bounds are rejected too. A complete walk must lie strictly between them.
    if (minimumLength >= maximumLength) {
        throw new IllegalArgumentException("minimum length must be less than max length: Min=" + minimumLength + " Max=" + maximumLength);
    }
    this.minimumLength = minimumLength;
    this.maximumLength = maximumLength;
    this.walkChooser = walkChooser;
    // Copied because the recursion adds and removes entries on this list. The walk's own list is
    // left alone.
    List<Location> locationsSoFar = new ArrayList<Location>(walkSoFar.getAllLocations());
    SearchContext searchContext = new SearchContext(processingTimeLimit, enoughResults);
    findPaths(walkSoFar, locationsSoFar, searchContext);
  }
    
  /**
   * @param locationsSoFar The set of locations we have been to so far.  Will be allowed to be modified.
   */
  private void findPaths(Walk walkSoFar, List<Location> locationsSoFar,
      SearchContext searchContext) {
    if (searchContext.stopSearching()) {
      return;
    }
    nodeVisited(locationsSoFar);
    Location currentVertex = walkSoFar.getEndVertex();
    // Streets explored fewer than threshold times come first, each group in random order.
    List<Street> workingEdges = sortEdges(neighbourhood.edgesOf(currentVertex), history, threshold, currentVertex);
    List<SearchResult> maybeWalks = new ArrayList<SearchResult>();
    boolean foundResult = false;
    forAllEdges:
    {
      for (Street street : workingEdges) {
        // The return value is not used. The stop is checked after the step instead.
        searchContext.addSearch();
        Location nextVertex = street.getEnd();
        Walk newWalk = null;
        SearchResult result = continueWalkLargeGraph(walkSoFar, locationsSoFar,
              nextVertex, street);
        if (searchContext.stopSearching()) {
          break forAllEdges;
        }
        // If we found a full walk we set newWalk and re-curse after the else clause.
        // Result of RESULT_DUPLICATE_LOCATION:
        // Here we should merge the walks and return - we know the points beyond the back-trace will be covered by the other walks
        // TODO: Change this to simply not continue exploring this walk.
        if (result != null) {
          if (result.type == RESULT_YES) {
            newWalk = result.walk;
          } else  {
            maybeWalks.add(result);
          }
        }
        if (newWalk == null) {
          continue;
        }
        foundResult = true;
        // Pushed before the recursion and popped after it. A stop breaks out before the pop, which
        // leaves the list longer, but the search ends there anyway.
        locationsSoFar.add(nextVertex);
        findPaths(newWalk, locationsSoFar, searchContext);
        if (searchContext.stopSearching()) {
          break forAllEdges;
        }
        // Remove the last element (quickest way to remove)
        locationsSoFar.remove(locationsSoFar.size() - 1);
      }
    }
    // Branches that revisit a location are tried only if no fresh branch was found here and the
    // walk is past half the maximum. The half is integer division: a maximum of 5001 gives a
    // threshold of 2500.
    if (!foundResult && walkSoFar.getWeight() > this.maximumLength/2) {
      // We might want to allow other walks even if we found the target.
      // What about allowing walks near the edge of the target?
      for(SearchResult searchResult : maybeWalks) {
        locationsSoFar.add(searchResult.nextVertex);
        findPaths(searchResult.walk, locationsSoFar, searchContext);
        if (searchContext.stopSearching()) {
          return;
        }
        // Remove the last element (quickest way to remove)
        locationsSoFar.remove(locationsSoFar.size() - 1);
      }
    }
  }

  /** Shuffles the new edges (those that we have not expanded in some history) and the old edges, and
   * adds these shuffled lists to a single list.
   * @param edges
   * @param history
   * @param threshold
   * @return
   */
  private List<Street> sortEdges(Collection<Street> edges,
      Map<Segment, Integer> history, int threshold, Location currentVertex) {
    List<Street> newEdges = new ArrayList<Street>();
    List<Street> exploredEdges = new ArrayList<Street>();
    for(Street street : edges) {
      Location end = street.getEnd();
      // Stop ping-ponging.
      if (end.equals(currentVertex)) {
        continue;
      }
      
      Segment segment = new Segment(street.getId(), street.getStart().getOpenStreetMapID(), street.getEnd().getOpenStreetMapID());
      Integer timesExplored = history.get(segment);
      // A missing entry means the street has never been explored.
      if (timesExplored == null || timesExplored < threshold) {
        newEdges.add(street);
      } else {
        exploredEdges.add(street);
      }
    }
    Collections.shuffle(newEdges);
    Collections.shuffle(exploredEdges);
    // The newEdges list is reused as the result, with explored streets appended after the new
    // ones.
    List<Street> result = newEdges;
    result.addAll(exploredEdges);
    return result;
  }

  /**
   * @param walkSoFar The walk that is currently being looked at.  If this is adjusted to become a full walk,
   * the walk will be stored in the chooser.  This walk may be modified to allow the new street and nextVertex
   * to be added.
   * @param locationsSoFar The list of locations on the path so far.
   * @param nextVertex The next vertex we wish to add
   * @return The results of the search.
   */
  private SearchResult continueWalkLargeGraph(Walk walkSoFar,
      List<Location> locationsSoFar, Location nextVertex, Street street) {
    
    // Don't traverse the same street
    if (walkSoFar.getEdgeList().contains(street)) {
      return null;
    }

    if (!nextVertex.equals(street.getEnd())) {
      throw new IllegalArgumentException("Next vertex should be end of this street");
    }
    // Reaching the target again does not count as a revisit, so a walk may pass through it.
    boolean seenLocation = locationsSoFar.contains(nextVertex) && !nextVertex.equals(targetVertex);
    
    // Tidy up the walk a bit.  We don't want back-tracks around dead ends.
    boolean uTurn = nextVertex.equals(walkSoFar.getLastStreet().getStart());
    if (uTurn) {
      boolean deadEnd = true;
      forAllAdjacentEdges:
      for(Street possibleStreet : neighbourhood.edgesOf(street.getStart())) {
        // Any other street at this vertex means it is not a dead end, so the U-turn is refused.
        if (!possibleStreet.equals(street) && !possibleStreet.equals(walkSoFar.getLastStreet())) {
          deadEnd = false;
          break forAllAdjacentEdges;
        }
      }
      if (!deadEnd) {
        return null;
      }
    }
    
    // TODO Remove the length constraint from here and have this as a wrapper
    // Just do the length to shortest paths stuff.
    double streetLength = neighbourhood.getEdgeWeight(street);
    if (!nextVertex.equals(targetVertex)) {
      // Check against shortest distance to the target.
      double shortestPath = shortestPaths.getShortestPathLengthToTarget(nextVertex);
      int adjustment = 0;

      // Prunes walks that cannot reach the target within the maximum. With 1500 m walked, a 200 m
      // street and 400 m remaining, 2100 is over a 2000 m maximum, so the step is rejected.
      if (shortestPath + walkSoFar.getWeight() + streetLength > (maximumLength - adjustment)) {
        // We cannot get back to the target in time.
        return null;
      }
    }

    Walk newWalk = walkSoFar.addToWalk(neighbourhood, nextVertex, street, streetLength);
    if (nextVertex.equals(targetVertex)) {
      // We've found a complete walk.
      if (newWalk.getWeight() > minimumLength &&
        newWalk.getWeight() < maximumLength) {
        // Only walks strictly between the bounds are stored. The search never continues past the
        // target because null is returned either way.
        walkChooser.addResult(newWalk);
        addResult();
      }
      return null;
    } else {
      // We haven't found a complete walk
      SearchResult result = new SearchResult();
      result.walk = newWalk;
      // A step onto an already visited location is held back as RESULT_DUPLICATE_LOCATION rather
      // than explored at once.
      result.type = seenLocation ? RESULT_DUPLICATE_LOCATION : RESULT_YES;
      result.nextVertex = nextVertex;
      return result;
    }
  }

  /**
   * Looks through all of the nodes in the graph and finds the one that is closest to the given 
   * Lat/Lng point.
   * Ignores how far you have to go along the streets to get there.
   * @param longitude
   * @param latitude
   * @return
   */
  public static Location findNearestLocation(Graph<Location, Street> graph,
          double longitude, double latitude) {
      // Uses straight-line distance between points, not distance along streets. An empty graph
      // gives null.
      double closestDistance = Double.MAX_VALUE;
      Location closest = null;
      Location home = new Location(latitude, longitude);
      for (Location location : graph.vertexSet()) {
          double distance = home.distance(location);
          if (distance < closestDistance) {
              closest = location;
              closestDistance = distance;
          }
      }
      return closest;
  }

  /**
   * Looks through all of the nodes in the graph and finds the one that is closest to the given 
   * Lat/Lng point.
   * @param location
   * @return
   */
  public static Location findNearestLocation(Graph<Location, Street> graph,
          Coordinate location) {
      return findNearestLocation(graph, location.getLongitude(), location.getLatitude());
  }

}
