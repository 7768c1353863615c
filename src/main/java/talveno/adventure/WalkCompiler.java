package talveno.adventure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;

import talveno.adventure.persistence.AdventureSaver;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Geography;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.Point;

/**
 * Creates a Walk object by choosing a set of streets that are adjacent to the
 * last street
 *
 */
public class WalkCompiler {

  /**
   * A click within this many pixels of an existing location snaps to it instead of creating a new
   * freehand location.
   */
  private static final int PIXEL_SENSITIVITY = 5;

  private final StreetMap streetMap;

  /**
   * transient is not serialized
   */
  private transient List<WalkChangeListener> changeListeners;

  /**
   * transient is not serialized
   */
  private transient Street firstStreet;

  /**
   * transient is not serialized
   */
  private transient Location firstFreehandLocation;

  /**
   * transient is not serialized
   */
  private transient boolean freehand;

  private Walk walk;
  private ChangeHistory changeHistory;
  /**
   * Static and shared by all compilers. It is seeded from the clock, so IDs generated in separate
   * runs are unlikely to repeat.
   */
  private static long lastLocationID = System.currentTimeMillis();

  private Adventure adventure;

  public WalkCompiler(final StreetMap streetMap, Adventure adventure) {
    changeListeners = new ArrayList<WalkChangeListener>();
    changeHistory = new ChangeHistory(adventure.getOsmGraph());
    this.streetMap = streetMap;
    this.adventure = adventure;
  }

  public WalkCompiler(StreetMap streetMap, Adventure adventure, Walk walk, ChangeHistory changeHistory) {
    // The delegated constructor builds a history from the graph, which is then replaced by one
    // built from the given history instead of sharing that reference.
    this(streetMap,adventure);
    this.walk = walk;
    this.changeHistory = new ChangeHistory(changeHistory);
  }



  public Location getFirstFreehandLocation() {
    return firstFreehandLocation;
  }

  public Street getFirstStreet() {
    return firstStreet;
  }

  public void addChangeListener(WalkChangeListener changeListener) {
    changeListeners.add(changeListener);
  }

  private String getChangeDescription(Street addedStreet) {
    return "Add " + addedStreet.getDescription();
  }

  private void notifyListeners() {
    for (WalkChangeListener changeListener : changeListeners) {
      changeListener.walkChanged();
    }
  }

  public Walk getWalk() {
    return walk;
  }

  /**
   * Returns true if the given Street is not a Waterway or waterways are to be included
   */
  private Predicate<Street> waterwayFilter = new Predicate<Street>() {
    @Override
    public boolean test(Street street) {
      // The adventure setting is read on every call, so a change applies to later lookups without
      // rebuilding the filter.
      return adventure.isIncludeWaterways() || !street.isWaterway();
    }
  };

  public Predicate<Street> getWaterwayFilter() {
    return waterwayFilter;
  }

  /**
   * Copy transient values from the previous compiler
   *
   */
  public void copyTransientValues(WalkCompiler previousCompiler) {
    Street previousFirstStreet = previousCompiler.firstStreet;
    if (previousFirstStreet != null) {
      // The street is looked up again by start, end and id in the current adventure's street map,
      // so firstStreet refers to that map's edge.
      firstStreet =
        adventure.getStreetMap().getStreet(previousFirstStreet.getStart(), previousFirstStreet.getEnd(), previousFirstStreet.getId());
    } else {
      firstStreet = null;
    }
    firstFreehandLocation = previousCompiler.firstFreehandLocation;
    freehand = previousCompiler.freehand;
  }

  /**
   * Takes a latitude and longitude and returns the list of Streets that gets you to
   * there. It works out whether you're on a Walk, whether you're able to continue
   * on that walk or you have to start a new one.
   *
   * @param lat The target latitude
   * @param lng The target longitude
   * @return The list of streets that will get you there
   */
  private List<Street> getShortestPath(double lat, double lng) {
    Coordinate coordinate = new CoordinateImpl(lat, lng);
    Street nearestStreet = streetMap.nearestStreet(coordinate, waterwayFilter);
    // Without a walk, routing starts from firstStreet; with none set yet (only a first freehand
    // location) there is no route.
    if (walk == null) {
      if (firstStreet == null) {
        return null;
      }
      if (firstStreet.isAdjacent(nearestStreet)) {
        return getAdjacentPath(firstStreet, nearestStreet);
      } else {
        return getShortestPathOneStreet(nearestStreet);
      }
    }
    Location currentLocation = walk.getEndVertex();
    if (nearestStreet == null) {
      return null;
    }
    GraphPath<Location, Street> pathToStart =
      new DijkstraShortestPath<Location, Street>(getGraph())
        .getPath(currentLocation, nearestStreet.getStart());
    GraphPath<Location, Street> pathToEnd =
      new DijkstraShortestPath<Location, Street>(getGraph())
        .getPath(currentLocation, nearestStreet.getEnd());
    // Check for one way road
    Street oppositeStreet = getGraph().getEdge(nearestStreet.getEnd(), nearestStreet.getStart());
    List<Street> result = null;
    // Arrives at the street's start unless the path to its end is shorter and a reverse edge
    // exists. With no reverse edge (one way), the start is always used, and there is no route
    // when it can't be reached.
    if (pathToStart != null
      && (pathToEnd == null || pathToStart.getWeight() < pathToEnd.getWeight() || oppositeStreet == null)) {
      result = new ArrayList<Street>(pathToStart.getEdgeList());
      result.add(nearestStreet);
    } else if (pathToEnd != null && oppositeStreet != null) {
      result = new ArrayList<Street>(pathToEnd.getEdgeList());
      result.add(oppositeStreet);
    } else {
      return null;
    }
    // The route is rejected when the click is farther than this from every street in it, measured
    // in the units of Street.distanceSquared.
    double maximumRadiansFromProposedRoute = 0.1;
    double distance = distanceToWalk(coordinate, result);
    if (distance > maximumRadiansFromProposedRoute) {
      return null;
    }
    return result;
  }

  /**
   * Find the closest portion of the proposed walk
   */
  private double distanceToWalk(Coordinate coordinate, Collection<Street> streets) {
    // Takes the smallest squared distance and applies one square root at the end. For example,
    // squares of 0.04 and 0.01 give 0.1. An empty collection gives the square root of
    // Double.MAX_VALUE.
    double result = Double.MAX_VALUE;
    for (Street street : streets) {
      result = Math.min(result, street.distanceSquared(coordinate));
    }
    return Math.sqrt(result);
  }

  /**
   * Takes two adjacent streets and returns a list of one street between
   * them
   *
   * @param firstStreet  The first Street
   * @param secondStreet The second Street
   * @return A list of a single Street.
   */
  private List<Street> getAdjacentPath(Street firstStreet, Street secondStreet) {
    // the trivial case
    List<Street> result = new ArrayList<Street>();
    Location secondLocation = firstStreet.getCommonLocation(secondStreet);
    // Picks the far end of secondStreet so that the edge leads away from firstStreet. getEdge
    // returns null when the graph has no edge in that direction.
    Location thirdLocation =
      secondStreet.getStart().equals(secondLocation) ? secondStreet.getEnd() : secondStreet.getStart();
    result.add(getGraph().getEdge(secondLocation, thirdLocation));
    return result;
  }

  /**
   * Takes a target Street and returns the path from the first Street to that
   * target
   *
   * @param endStreet The destination Street
   * @return The shortest path from the first Street given in constructor to
   * the given Street
   */
  private List<Street> getShortestPathOneStreet(Street endStreet) {
    if (endStreet == null) {
      return null;
    }
    // Covers every pairing of the ends of both streets. A null path means that pairing is
    // unreachable. On equal weights the earliest candidate is kept.
    Collection<GraphPath<Location, Street>> candidates = new ArrayList<GraphPath<Location, Street>>();
    Graph<Location, Street> graph = getGraph();
    candidates.add(new DijkstraShortestPath<Location, Street>(graph).getPath(firstStreet.getStart(), endStreet
      .getStart()));
    candidates.add(new DijkstraShortestPath<Location, Street>(graph).getPath(firstStreet.getStart(), endStreet
      .getEnd()));
    candidates.add(new DijkstraShortestPath<Location, Street>(graph).getPath(firstStreet.getEnd(), endStreet.getStart()));
    candidates.add(new DijkstraShortestPath<Location, Street>(graph).getPath(firstStreet.getEnd(), endStreet.getEnd()));
    double shortest = Double.MAX_VALUE;
    List<Street> shortestPath = null;
    for (GraphPath<Location, Street> path : candidates) {
      if (path != null && path.getWeight() < shortest) {
        shortest = path.getWeight();
        shortestPath = path.getEdgeList();
      }
    }
    if (shortestPath == null) {
      return null;
    }
    // Copy list so it can be modified
    shortestPath = new ArrayList<Street>(shortestPath);
    // add the last street, reversed if the path arrives at its end
    if (shortestPath.isEmpty()
      || !shortestPath.get(shortestPath.size() - 1).getEnd().equals(endStreet.getStart())) {
      // An empty path, or one not ending at endStreet's start, is taken to arrive at its end, so
      // the reverse edge is appended. Without a reverse edge, endStreet is left off.
      Street reverseStreet = graph.getEdge(endStreet.getEnd(), endStreet.getStart());
      if (reverseStreet != null) {
        shortestPath.add(reverseStreet);
      }
    } else {
      shortestPath.add(endStreet);
    }
    return shortestPath;
  }

  /**
   * Returns the proposed route along with the current street
   *
   * @param lat            The latitude to travel to
   * @param lng            The longitude to travel to
   * @param freehandRoute  If true, this proposed route would continue freehand making
   *                       this a freehand route
   * @param partialRoute   indicates whether this should be a street up to the given point
   * @return The proposed route. It may not contain a route
   */
  public ProposedRoute getProposedRoute(double lat, double lng, boolean freehandRoute, boolean partialRoute) {
    Coordinate coordinate = new CoordinateImpl(lat, lng);
    Street involvedStreet = null;
    List<Street> proposedRoute = null;
    Coordinate freehandLocation = null;
    StreetMap streetMap = adventure.getStreetMap();
    Street closestStreetToCoordinate = streetMap.nearestStreet(coordinate, waterwayFilter);
    // With no first street, freehand location or walk set, no route is proposed and only the
    // nearest street is reported.
    if (getFirstStreet() != null || getFirstFreehandLocation() != null
      || getWalk() != null) {
      // First street already set
      if (freehandRoute || isFreehand()) {
        freehandLocation = coordinate;
      } else {
        if (partialRoute) {
          proposedRoute = getProposedPartialRoute(coordinate);
          if (proposedRoute != null && !proposedRoute.isEmpty()) {
            involvedStreet = proposedRoute.get(proposedRoute.size() - 1);
          }
        } else {
          proposedRoute = getShortestPath(lat, lng);
          if (proposedRoute != null && !proposedRoute.isEmpty()) {
            involvedStreet = proposedRoute.get(proposedRoute.size() - 1);
          }
        }
      }
    }
    if (involvedStreet == null) {
      involvedStreet = closestStreetToCoordinate;
    }
    Coordinate freehandStart = calculateFreehandStart(freehandRoute, coordinate);
    return new ProposedRoute(proposedRoute, involvedStreet, freehandStart, freehandLocation);
  }

  /**
   * Works out where the proposed freehand route will start from
   *
   */
  private Coordinate calculateFreehandStart(boolean freehandRoute, Coordinate coordinate) {
    Coordinate freehandStart = null;
    // The start is taken from the walk end first, then the first freehand location, then the
    // nearer end of the first street.
    if (isFreehand() || freehandRoute) {
      if (getWalk() != null) {
        freehandStart = getWalk().getEndVertex();
      } else if (getFirstFreehandLocation() != null) {
        freehandStart = getFirstFreehandLocation();
      } else if (getFirstStreet() != null) {
        freehandStart = Geography.closestLocation(coordinate, getFirstStreet().getStart(), getFirstStreet().getEnd());
      }
    }
    return freehandStart;
  }

  /**
   * Adds a proposed route to the walk up to the given coordinate
   *
   * @param coordinate The coordinate to add the route to
   */
  public void addPartialStreet(Coordinate coordinate) {
    List<Street> path = getProposedPartialRoute(coordinate);
    // Nothing to add when no route reaches the point or the walk already ends there
    if (path == null || path.isEmpty()) {
      return;
    }
    Street nearestStreet = streetMap.nearestStreet(coordinate, waterwayFilter);
    // Split street and add split endpoint to navigation
    Street lastStreet = path.get(path.size() - 1);
    // The nearest street is split at the partial route's end before the detached partial copy is
    // swapped for the matching street from the map. That way the walk holds a real graph edge.
    // An end that is already a junction needs no split.
    if (!streetMap.getGraph().containsVertex(lastStreet.getEnd())) {
      streetMap.splitStreet(nearestStreet, lastStreet.getEnd());
    }
    path.remove(path.size() - 1);
    path.add(streetMap.getStreet(lastStreet.getStart(),lastStreet.getEnd(),lastStreet.getId()));
    Graph<Location, Street> graph = streetMap.getGraph();
    if (walk == null) {
      Street secondStreet = path.get(0);
      // Orients the first street so that it ends where the path begins.
      Location actualWalkStart = firstStreet.getEnd().equals(secondStreet.getStart()) ?
        firstStreet.getStart() : firstStreet.getEnd();
      Street actualFirstStreet = graph.getEdge(actualWalkStart, secondStreet.getStart());
      walk = new Walk(graph, actualFirstStreet);
    }
    for (Street street : path) {
      walk = walk.addToWalk(graph, street.getEnd(), street, graph.getEdgeWeight(street));
    }
    changeHistory.addVersion(walk, getChangeDescription(walk.getLastStreet()));
    notifyListeners();
  }

  /**
   * Tries to align the coordinate given with an existing locaton. If one isn't found close enough, adds a new location to the Street map
   *
   * @param coordinate The coordinate to find the location for
   */
  public void addFreehandCoordinate(MapPanel mapPanel, Coordinate coordinate) {
    // Set before snapping and cleared only when an existing location is found within range.
    freehand = true;
    Location nextLocation = null;
    Location nearestLocation = streetMap.nearestStreetEndLocation(coordinate, waterwayFilter);
    // Street end locations are preferred. Any street location is tried only when no end lies
    // within the pixel threshold.
    if (pixelDistanceToLocation(mapPanel, coordinate, nearestLocation) >= PIXEL_SENSITIVITY) {
      // No street getEnd in range.
      nearestLocation = streetMap.nearestStreetLocation(coordinate, waterwayFilter);
    }
    if (pixelDistanceToLocation(mapPanel, coordinate, nearestLocation) < PIXEL_SENSITIVITY) {
      // Found an exising Location to use
      nextLocation = nearestLocation;
      freehand = false;
    }
    if (nextLocation == null) {
      // No existing location found, so create one
      final Location newLocation = new Location(coordinate.getLatitude(), coordinate.getLongitude());
      // Generated IDs let undo recognise custom locations through AdventureSaver.isCustomLocation.
      newLocation.setID(generateOpenStreetMapID());
      streetMap.addVertex(newLocation);
      nextLocation = newLocation;
    }
    Location previousLocation = calculatePreviousLocation(nextLocation);
    if (previousLocation == null) {
      // First location
      firstFreehandLocation = nextLocation;
    } else {
      firstFreehandLocation = null;
      addSectionToWalk(nextLocation, previousLocation);
      notifyListeners();
      changeHistory.addVersion(walk, "Add freehand path to " + coordinate);
    }
  }

  /**
   * Find the previous location
   *
   */
  private Location calculatePreviousLocation(Coordinate nextLocation) {
    Location previousLocation = null;
    if (walk != null) {
      previousLocation = walk.getEndVertex();
    } else if (firstFreehandLocation != null) {
      previousLocation = firstFreehandLocation;
    } else {
      if (firstStreet != null) {
        // The cast relies on closestLocation returning one of the two Locations it was given.
        previousLocation = (Location) Geography.closestLocation(nextLocation, firstStreet.getStart(), firstStreet.getEnd());
      }
    }
    return previousLocation;
  }

  /**
   * Adds nextLocation to walk with a street from previousLocation to nextLocation
   *
   * @param nextLocation     The destination of the new street
   * @param previousLocation The start location of the new street
   */
  private void addSectionToWalk(Location nextLocation, Location previousLocation) {
    Graph<Location, Street> graph = streetMap.getGraph();
    // A location that is not yet a vertex is made one by splitting the nearest street at it.
    if (!graph.containsVertex(nextLocation)) {
      Street street = streetMap.nearestStreet(nextLocation, waterwayFilter);
      streetMap.splitStreet(street, nextLocation);
    }
    streetMap.addStreet(previousLocation, nextLocation, null, null, null);
    // The street is read back from the graph so the walk uses the graph's edge object.
    Street newStreet = graph.getEdge(previousLocation, nextLocation);
    if (walk == null && firstStreet != null) {
      Street actualFirstStreet = firstStreet;
      // The first street must end at previousLocation, so the reversed edge with the same id is
      // used otherwise.
      if (!previousLocation.equals(firstStreet.getEnd())) {
        // Use the reversed first street from the graph
        actualFirstStreet = streetMap.getStreet(firstStreet.getEnd(), firstStreet.getStart(), firstStreet.getId());
      }
      walk = new Walk(graph, actualFirstStreet);
      // The new section is weighted by straight distance between its two locations.
      walk = walk.addToWalk(graph, nextLocation, newStreet, nextLocation.distance(previousLocation));
    } else {
      if (walk == null) {
        walk = new Walk(graph, newStreet);
      } else {
        walk = walk.addToWalk(graph, nextLocation, newStreet, nextLocation.distance(previousLocation));
      }
    }
  }

  /**
   * Returns the distance in pixels between the current pixel location and
   * the given one on the map panel
   *
   */
  private double pixelDistanceToLocation(MapPanel mapPanel, Coordinate coordinate, Coordinate location) {
    Point pixel = mapPanel.getPixelPoint(coordinate);
    Point pixelOfNearestLocation = mapPanel.getPixelPoint(location);
    return pixel.distance(pixelOfNearestLocation);
  }


  /**
   * Returns a partial street at the location of the click
   * Find the nearest location on the graph
   * Look for ways to get to that location
   */
  private List<Street> getProposedPartialRoute(Coordinate coordinate) {
    StreetMap streetMap = adventure.getStreetMap();
    Location nearestStreetLocation = streetMap.nearestStreetLocation(coordinate, waterwayFilter);
    Street nearestStreet = streetMap.nearestStreet(coordinate, waterwayFilter);
    Street oppositeStreet = streetMap.getGraph().getEdge(nearestStreet.getEnd(), nearestStreet.getStart());
    if (getWalk() == null && firstStreet != null) {
      List<Street> proposedRoute = getShortestPathOneStreet(nearestStreet);
      // First Street is already set
      Street lastStreet = proposedRoute.get(proposedRoute.size() - 1);
      Street partialStreetFull;
      // When the route already ends on the clicked street in either direction, that street is
      // removed and re-oriented to start at the previous street's junction, then cut short at the
      // target.
      if (lastStreet.equals(nearestStreet) || lastStreet.equals(oppositeStreet)) {
        partialStreetFull = proposedRoute.remove(proposedRoute.size() - 1);
        Street secondLastStreet = proposedRoute.size() > 0 ? proposedRoute.get(proposedRoute.size() - 1) : firstStreet;
        if (!partialStreetFull.getStart().equals(secondLastStreet.getStart())
          && !partialStreetFull.getStart().equals(secondLastStreet.getEnd())) {
          partialStreetFull = streetMap.getStreet(partialStreetFull.getEnd(), partialStreetFull.getStart(), partialStreetFull.getId());
        }
      } else {
        if (nearestStreet.getStart().equals(lastStreet.getEnd())) {
          partialStreetFull = nearestStreet;
        } else {
          partialStreetFull = oppositeStreet;
        }
      }
      Street newStreet = calculatePartialStreet(partialStreetFull, nearestStreetLocation);
      proposedRoute.add(newStreet);
      return proposedRoute;
    }
    // Only a first freehand location is set: no route yet
    if (getWalk() == null) {
      return null;
    }

    // There's an existing walk so find the shorter path
    List<Street> streets = Arrays.asList(nearestStreet, oppositeStreet);
    List<Street> result = null;
    double shortestLength = Double.MAX_VALUE;
    for (Street street : streets) {
      // A one-way street has no opposite street
      if (street == null) {
        continue;
      }
      Location endLocation = street.getStart();
      List<Street> path = getShortestPath(getWalk().getEndVertex(), endLocation);
      if (path == null) {
        continue;
      }
      // A target at the street's start is reached by the path alone, with no partial street. An
      // empty path then means the walk already ends there.
      if (endLocation.equals(nearestStreetLocation)) {
        if (path.isEmpty()) {
          return path;
        }
      } else {
        path.add(calculatePartialStreet(street, nearestStreetLocation));
      }
      WalkMeasurements walkMeasurements = new WalkMeasurements(path);
      double distance = walkMeasurements.getEquivalentDistance(getMobilityType());
      if (distance < shortestLength) {
        result = path;
        shortestLength = distance;
      }
    }
    return result;
  }

  /**
   * Returns the shortest path between the two location on the current graph
   *
   * @param startLocation The start location
   * @param endLocation   The end location
   * @return The shortest path or null if there is no path
   */
  private List<Street> getShortestPath(Location startLocation, Location endLocation) {
    GraphPath<Location, Street> result =
      new DijkstraShortestPath<Location, Street>(getGraph()).getPath(startLocation, endLocation);
    return result == null ? null : new ArrayList<Street>(result.getEdgeList());
  }

  /**
   * Creates a partial copy of the street running from its start to the target location,
   * keeping the street nodes up to the target and summing their distances as its length.
   *
   * @param street         The street to split
   * @param targetLocation The target location which may not be an exact
   *                       location on the street loop, but an imaginary location
   */
  private Street calculatePartialStreet(Street street, Location targetLocation) {
    Street result = new Street();
    result.copyValues(street);
    result.setName(result.getName() + " - Partial");
    result.setStartAndEndLocation(street.getStart(), targetLocation);
    Location previousLocation = null;
    double lengthInMetres = 0;
    List<Location> streetNodes = new ArrayList<Location>();
    // The first location is only the starting point. Each later node is added with its distance,
    // stopping after the target. For example, nodes A, B, C, D with target C and legs of 10 and 20
    // give 30 metres and nodes [B, C]. A target not on the street keeps every node. The length is
    // truncated to int.
    for (Location location : street.getAllLocations()) {
      if (previousLocation == null) {
        previousLocation = location;
        continue;
      }
      lengthInMetres += location.distanceInMetres(previousLocation);
      streetNodes.add(location);
      if (location.equals(targetLocation)) {
        break;
      }
      previousLocation = location;
    }
    result.setStreetNodes(streetNodes);
    result.setLengthInMetres((int) lengthInMetres);
    return result;
  }

  public static String generateOpenStreetMapID() {
    lastLocationID++;
    return "C" + lastLocationID;
  }

  public void undo() {
    Walk previousWalk = changeHistory.undoLatestChange();
    if (previousWalk == null) {
      // When there is no earlier version, the walk's first edge becomes the first street again,
      // leaving only a first street selected.
      firstStreet = walk == null ? null : walk.getEdgeList().get(0);
    }
    walk = previousWalk;
    // The freehand flag is recomputed from whether the walk now ends at a generated custom
    // location.
    freehand = walk != null && AdventureSaver.isCustomLocation(walk.getLastStreet().getEnd().getOpenStreetMapID());
    notifyListeners();
  }

  public String getCurrentUndoDescription() {
    String undoDescription = changeHistory.getCurrentUndoDescription();
    // When the history gives no description, the last street of the walk, or else the first
    // street, is described.
    if (undoDescription == null) {
      if (walk != null) {
        undoDescription = "Add " + walk.getLastStreet().getDescription();
      } else {
        if (firstStreet != null) {
          undoDescription = "Add " + firstStreet.getDescription();
        }
      }
    }
    return undoDescription;
  }

  public boolean isFreehand() {
    return freehand;
  }

  private Graph<Location, Street> getGraph() {
    return streetMap.getGraph();
  }

  private MobilityType getMobilityType() {
    return adventure.getMobilityType();
  }


  public void setFirstStreet(Street street) {
    // The first street can be set only once.
    if (firstStreet != null) {
      throw new IllegalStateException("FirstStreet is already set");
    }
    firstStreet = street;
    notifyListeners();
  }

  /**
   * Continues the walk to the new coordinate
   *
   * @param coordinate The new coordinate
   */
  public void continueWalk(Coordinate coordinate) {
    List<Street> streetList = getShortestPath(coordinate.getLatitude(), coordinate.getLongitude());
    // When no route reaches the coordinate, nothing changes and no history version is added.
    if (streetList == null) {
      return;
    }
    Graph<Location, Street> graph = getGraph();
    if (walk == null) {
      Street secondStreet = streetList.get(0);
      // Orients the first street so that it ends where the new route begins.
      Location actualWalkStart = firstStreet.getEnd().equals(secondStreet.getStart()) ?
        firstStreet.getStart() : firstStreet.getEnd();
      Street actualFirstStreet = graph.getEdge(actualWalkStart, secondStreet.getStart());
      walk = new Walk(graph, actualFirstStreet);
    }
    for (Street street : streetList) {
      walk = walk.addToWalk(graph, street.getEnd(), street, graph.getEdgeWeight(street));
    }
    changeHistory.addVersion(walk, getChangeDescription(walk.getLastStreet()));
    notifyListeners();
  }

  public ChangeHistory getChangeHistory() {
    return changeHistory;
  }

  public interface WalkChangeListener {


    void walkChanged();

  }
}
