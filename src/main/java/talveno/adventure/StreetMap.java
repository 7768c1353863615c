package talveno.adventure;

import edu.lorvoza.cs.levy.CG.Checker;
import edu.lorvoza.cs.levy.CG.KDTree;
import edu.lorvoza.cs.levy.CG.KeyDuplicateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jgrapht.Graph;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Geography;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Holds the routing graph, a KD tree of all locations keyed by latitude then longitude, and the
 * tiles covered. Each location also keeps a reference to one street passing through it; where
 * streets share a location, the last street processed wins.
 */
public class StreetMap {

    /** Located the nearest location to the starting location, used
     * to find the nearest start location.  This is the high resolution
     * version which contains all nodes and ways.
     */
    private KDTree<Location> allLocationsKDTree;
    /**
     * The graph representing all possible routes for the map.
     */
    private Graph<Location, Street> graph;
    /** List of SlippyTileNumber in this map.
     */
    private List<SlippyTileNumber> tileList;
    /** Last used ID.  Used for making new IDs for created streets.
     */
    private static long lastLocationID = System.currentTimeMillis();
    /**
     * Responsible for setting the weights of all street edges in the graph
     */
    private StreetLengthCompiler streetLengthCompiler = new StreetLengthCompiler();

    /**
     * The tile list is copied, so addTileToTileList never changes the caller's list. Edges start
     * with walking weights and waterways excluded until calculateEdgeWeights is called.
     */
    public StreetMap(Graph<Location, Street> osmGraph, Collection<Location> allLocations, List<SlippyTileNumber> tileList) {
        initialiseGraphs(osmGraph);
        this.tileList = new ArrayList<>(tileList); 
        compileStreetToLocationMap(osmGraph.edgeSet());
        compileAllLocationsKDTree(allLocations);
    }

    private void compileAllLocationsKDTree(Collection<Location> locations) {
        // Two dimensions: key[0] is latitude and key[1] is longitude, the order every query here
        // must use.
        allLocationsKDTree = new KDTree<Location>(2);
        for (Location location : locations) {
            addToTree(allLocationsKDTree, location);
        }
    }

    /** Sets the graph and initialises its edge weights for walking.
     */
    private void initialiseGraphs(Graph<Location, Street> osmGraph) {
        graph = osmGraph;
        streetLengthCompiler.setStreetWeights(graph, MobilityType.WALKING,false);
    }

    /**
     * Gets the graph.
     *
     * @return the graph
     */
    public Graph<Location, Street> getGraph() {
        return graph;
    }
    
    /** Returns list of SlippyTileNumber that are represented by this street map.  This is
     * an unmodifiable list.
     * 
     * @return list of tiles in this map.
     */
    public List<SlippyTileNumber> getTileList() {
        return Collections.unmodifiableList(tileList);
    }
    
    /** Adds a tile to the end of the tile list if it is not already there.
     * 
     * @param slippyTileNumber the tile to add.
     */
    public void addTileToTileList(SlippyTileNumber slippyTileNumber) {
        // Check to see if tile is already in the list
        if (tileList.contains(slippyTileNumber)) {
            return;
        }
        // Add the tile to the list
        tileList.add(slippyTileNumber);
    }

    /**
     * Finds the nearest street to this coordinate.
     * @param coordinate the coordinates to search for.
     * @return the nearest street, or null if there is no street nearby.
     */
    public Street nearestStreet(Coordinate coordinate) {
        return nearestStreet(coordinate, null);
    }

    /**
     * Finds the nearest street to this coordinate which matches the specified predicate.  If the predicate is null always matches.
     * @param coordinate the coordinates to search for.
     * @return the nearest street which matches the predicate, or null if there is no street nearby.
     */
    public Street nearestStreet(Coordinate coordinate, Predicate<Street> predicate) {
        // Get the nearest location to this point
        Location nearestLocation = nearestStreetLocation(coordinate, predicate);
        if (nearestLocation == null) {
            return null;
        }
        Street result = nearestLocation.getStreet();
        // A location's street is cleared when that street is removed, so a found location may have
        // none.
        if (result == null) {
            return null;
        }
        // Get the distance to the nearest location
        double nearestDistanceSquared = result.distanceSquared(coordinate);
        // Can we find a nearer Street only based on start and end locations.
        Street anotherCandidate = nearestStraightLineStreet(graph, coordinate, predicate);
        // The nearest location can belong to a farther street, because a two-point street has no
        // inner nodes and can pass closer than either end. Both candidates are compared by squared
        // distance. The scan covers every edge on each call.
        if (anotherCandidate != null) {
            double checkDistanceSquared = anotherCandidate.distanceSquared(coordinate);
            if (checkDistanceSquared < nearestDistanceSquared) {
                result = anotherCandidate;
            }
        }
        return result;
    }

    /**
     * Finds the nearest location which is part of a street to this coordinate.
     * @param coordinate the coordinates to search for.
     * @return the nearest street location, or null if there is no street nearby.
     */
    public Location nearestStreetLocation(Coordinate coordinate) {
        return nearestStreetLocation(coordinate, null);
    }


    /**
     * Finds the nearest location which is part of a street to this coordinate which matches the specified predicate.
     * If the predicate is null then it returns the nearest location belonging to any street.
     * @param coordinate the coordinates to search for.
     * @param predicate a filter for locations
     * @return the nearest street location which match the predicate, or null if there is no matching location nearby.
     */
    public Location nearestStreetLocation(Coordinate coordinate, final Predicate<Street> predicate) {
        // Query the KD Tree for the closest Location
        final double[] key = new double[2];
        key[0] = coordinate.getLatitude();
        key[1] = coordinate.getLongitude();
        // The checker makes the tree skip rejected locations, so the single result is the nearest
        // usable one, or the list is empty.
        List<Location> locations = allLocationsKDTree.nearest(key, 1, new Checker<Location>() {
            /**
             * Only consider points you have a Street.
             */
            @Override
            public boolean usable(Location v) {

                Street matchingStreet = v.getStreet();
                // A location without a street is rejected before the predicate runs, so the
                // predicate never sees null.
                if (predicate == null || matchingStreet == null) {
                    return matchingStreet != null;
                }

                return predicate.test(matchingStreet);
            }
        });
        return getLocationOrNull(locations);
    }

    /**
     * Returns null when the search found nothing.
     */
    private Location getLocationOrNull(List<Location> locations) {
        Location result=null;
        if (!locations.isEmpty()) {
            // This is the closest location.
            result=locations.get(0);
        }
        return result;
    }

    /**
     * Finds all locations with tags within the range of the coordinate.
     * @param coordinate the location to search around
     * @param range in metres
     * @return the points of interest within the range
     */
    public List<Location> nearbyPointsOfInterest(Coordinate coordinate, int range) {
        // Convert range from metres to degrees
        double degreesRange = Geography.convertMetresToDegreesLatitude(range);
        // Query the KD Tree for Locations within the range
        double[] key = new double[2];
        key[0] = coordinate.getLatitude();
        key[1] = coordinate.getLongitude();
        // The radius is in degrees of latitude and is applied to longitude as well, so the area
        // searched is a circle in degree space.
        List<Location> locations = allLocationsKDTree.nearestEuclidean(
                key, degreesRange);
        List<Location> result = new ArrayList<Location>();
        for (Location location : locations) {
            // Points of interest are locations with a tags map; locations without tags are dropped
            // after the search.
            if (location.getTags() != null) {
                result.add(location);
            }
        }
        return result;
    }

    /** Gets the nearest point of interest.
     *
     * @param coordinate the location to search for.
     * @return the nearest point of interest.  Returns null if no nearby POI.
     */
    public Location nearestPointOfInterest(Coordinate coordinate) {
        // Query the KD Tree for the closest Location
        final double[] key = new double[2];
        key[0] = coordinate.getLatitude();
        key[1] = coordinate.getLongitude();
        List<Location> locations = allLocationsKDTree.nearest(key, 1, new Checker<Location>() {
            @Override
            public boolean usable(Location location) {
                return location.getTags() != null;
            }
        });
        return getLocationOrNull(locations);

    }

    /** Finds the nearest location at the end of the street.
     *
     * @param coordinate where to search from
     * @param predicate   a Predicate on the Street to filter on.  Can be null, to not filter on the Street object.
     * @return the location at one end of the street.
     */
    public Location nearestStreetEndLocation(Coordinate coordinate, final Predicate<Street> predicate) {
        // Query the KD Tree for the closest street end location
        final double[] key = new double[2];
        key[0] = coordinate.getLatitude();
        key[1] = coordinate.getLongitude();
        List<Location> locations = allLocationsKDTree.nearest(key, 1, new Checker<Location>() {
            /**
             * Only consider points you have a Street.
             */
            @Override
            public boolean usable(Location v) {
                Street parentStreet = v.getStreet();

                // Skip locations without a street, or whose street does not match the predicate
                if ( parentStreet == null) {
                    return false;
                }
                if (predicate != null && !predicate.test(parentStreet)) {
                    return false;
                }

                // Only graph vertices qualify, so inner nodes of a street are skipped and the
                // result is a street end or junction.
                return graph.vertexSet().contains(v);
            }
        });
        return getLocationOrNull(locations);
    }


    /**
     * Does this map cover this coordinate.
     * @param coordinate  The coordinates we are checking
     * @return true if there is any tile which covers this coordinate
     */
    public boolean containsCoordinate(Coordinate coordinate) {
        for (SlippyTileNumber tile : tileList) {
            // If the tile contains this coordinate return true.
            if (tile.getBounds().asGeoRectangle().contains(coordinate)) {
                return true;
            }
        }
        return false;
    }

    /** Add this vertex to the OSM Map.
     *
     * @param newLocation the location to add as a vertex
     */
    public void addVertex(Location newLocation) {
        // Only the graph and the KD tree are updated; the location's street reference is left as
        // it is.
        graph.addVertex(newLocation);
        // Make a KD Tree entry for this.
        addToTree(allLocationsKDTree, newLocation);
    }

    /** Updates the street reference in the location objects.
     *
     * @param street the street to add to the map
     */
    private void addStreetToLocationMap(Street street) {
        if (street == null) {
            throw new NullPointerException();
        }
        // Update all StreetLocations
        for(Location location : street.getAllLocations()) {
            // Overwrites any street already set on a shared location.
            location.setStreet(street);
        }
    }

    /**
     * Returns all of the locations in the area determined by the rectangle.
     * @param area find all nodes in this area
     * @return all of the locations
     */
    public List<Location> getAllLocationsInArea(GeoRectangle area) {
        // Keys keep the tree's order, latitude then longitude, so the Y value comes before the X
        // value.
        double [] lowKey = {area.getLatitude(), area.getLongitude()};
        double [] highKey = {area.getMaxY(), area.getMaxX()};
        return allLocationsKDTree.range(lowKey, highKey);
    }



    /** Finds the nearest street to you by just looking at the start and end locations.
     *
     * @param graph        the graph to search.
     * @param coordinate   the user coordinate.
     * @param predicate    a filter on the streets, or null to accept all streets.
     * @return             the nearest street, or null if there is no street nearby.
     */
    private static Street nearestStraightLineStreet(Graph<Location, Street> graph, Coordinate coordinate, Predicate<Street> predicate) {
        Street result=null;
        double nearestDistance = Double.MAX_VALUE;
        // Calculate the distance to the closest edge
        for(Street street : graph.edgeSet()) {
            // Skip streets with more than two nodes.  The distance is done by KDTree
            if (street.getAllLocations().size()>2) {
                continue;
            }
            // Skip streets which don't match predicate
            if (predicate!=null && !predicate.test(street)) {
                continue;
            }
            double distance = Geography.distToSegmentSquared(coordinate, street.getStart(), street.getEnd());
            if (distance<nearestDistance) {
                nearestDistance=distance;
                result=street;
            }
        }
        return result;
    }

    /**
     * Calculate which streets pass through each location
     */
    private void compileStreetToLocationMap(Set<Street> streets) {

        for (Street street : streets) {
            addStreetToLocationMap(street);
        }
    }

    /**
     * Given a location put it in the searchable KDTree. 
     * @param theKdtree the tree to add the location to
     * @param location the location to add to the tree
     */
    private void addToTree(KDTree<Location> theKdtree, Location location) {
        double[] key = new double[2];
        key[0] = location.getLatitude();
        key[1] = location.getLongitude();
        try {
            // Locations with identical coordinates share one key, so only the first one inserted
            // stays searchable.
            theKdtree.insert(key, location);
        } catch (KeyDuplicateException kde) {
            // There was already a key there for the same point.
        }
    }

    /** Add a new street to this osm map.
     * 
     * @param startLocation    the location for the start of the street.  If this defined,
     *                          then the end location must also be defined.
     * @param endLocation      the location for the end of the street.  If this is
     *                          defined, then the start location must also be defined.
     * @param streetNodes      the nodes in between the start location
     *                          and the end location.  If the array is null, it is
     *                          assumed that the start and end locations are
     *                          connected by a straight line.  If the start and end
     *                          locations are null, then this can be null to
     *                          indicate that no new vertices and streets are needed.
     * @param openStreetMapID  The assigned OSM ID for this Street.  If null, then the software will
     *                          assign an openStreetMapID on request.
     * @param copyValuesFrom   Copy values from this street if not null
     */
    public void addStreet(Location startLocation, Location endLocation,
        List<Location> streetNodes,
        String openStreetMapID, Street copyValuesFrom) {
        if (openStreetMapID == null) {
            // Generated IDs come from a static counter, so the counter moves on for every map in
            // the process.
            openStreetMapID = generateOpenStreetMapID();
        }
        // Add the new streets
        addNewStreet(graph, startLocation, endLocation, streetNodes,
            openStreetMapID, copyValuesFrom, false);
    }

    /**
     * Splits a Street in two at a given Location.
     * @param street to split in two
     * @param targetLocation the location to split at.  It must be contained in the street
     */
    public void splitStreet(Street street, Location targetLocation) {
        // Example: splitting A,B,C,D at C adds A to C with nodes [B, C] and C to D with nodes [D].
        // Both parts keep the original ID and copy its values.
        if (!street.getAllLocations().contains(targetLocation)) {
            throw new IllegalArgumentException("Street " + street + " does not contain " + targetLocation);
        }
        // Add the targetLocation into the graph.
        addVertex(targetLocation);

        // Now split the street in two.
        List<Location> streetNodes = new ArrayList<Location>();
        for(Location location : street.getAllLocations()) {
            if (!location.equals(street.getStart())) {
                streetNodes.add(location);
            }
            if (location.equals(targetLocation)) {
                addStreet(street.getStart(), targetLocation, streetNodes, street.getId(), street);
                // Start a new list.
                streetNodes = new ArrayList<Location>();
            }

        }
        addStreet(targetLocation, street.getEnd(), streetNodes, street.getId(), street);
        // The new streets are added before the old one is removed. Their locations then already
        // point at the new streets, and removeStreet clears only references to the old edge. Both
        // directions are removed because addNewStreet always adds a pair.
        removeStreet(street.getStart(), street.getEnd(), street.getId());
        removeStreet(street.getEnd(), street.getStart(), street.getId());

    }

    /** Returns the street for two endpoints.
     * 
     * @param startLocation    street must start here
     * @param endLocation      street must end here.
     * @param openStreetMapId  street must have this ID (not necessarily the
     *                          id from the original OSM file), or null for any ID
     * @return                 the requested Street, or an exception if there
     *                          are no such streets.
     */
    public Street getStreet(Location startLocation, Location endLocation, String openStreetMapId) {
        // JGraphT returns null here when either location is not a vertex. With a null ID the first
        // edge found is returned.
        Set<Street> edges = graph.getAllEdges(startLocation, endLocation);
        if (edges != null) {
            for (Street street : edges) {
                // Look for the street between these locations which has this ID.
                if (openStreetMapId == null || street.getId().equals(openStreetMapId)) {
                    return street;
                }
            }
        }
        throw new IllegalStateException("No Street found from " + startLocation + " to " + endLocation +
            " with osmid " + openStreetMapId);
    }

    /** Removes one directed edge from the map.  The
     * KDTree is not updated.
     * @param startLocation    the starting location for the street.  Must be
     *                          in the map.
     * @param endLocation      the ending location.  Must have a straight line
     *                          connection with the startLocation.  If must also be in the map.
     * @param openStreetMapId  the openStreetMapID used for this line.  Must be in map
     */
    private void removeStreet(Location startLocation, Location endLocation, String openStreetMapId) {
        // Throws IllegalStateException if no such edge exists. The KD tree keeps this street's
        // locations.
        Street streetToRemove = getStreet(startLocation, endLocation, openStreetMapId);

        graph.removeEdge(streetToRemove);
        // Remove streets from locations
        for (Location location : streetToRemove.getAllLocations()) {
            // Compared by identity, so a location that now points at another street keeps that
            // reference.
            if (location.getStreet()==streetToRemove) {
                location.setStreet(null);
            }
        }
    }

    /**
     * Adds a street and its reverse to the graph.
     *
     * @param graph currently always graph
     * @param startLocation     the start of the street
     * @param endLocation       the end of the street
     * @param streetNodes       the nodes of the street, can be null
     * @param openStreetMapID can't be null
     * @param copyValuesFrom can be null.  If null then it is a path footway.
     * @param cycling           if true then we only add the edges to the graph.
     */
    private void addNewStreet(Graph<Location, Street> graph, Location startLocation,
                              Location endLocation, List<Location> streetNodes,
                              String openStreetMapID,
                              Street copyValuesFrom,
                              boolean cycling) {
        if (openStreetMapID == null) {
            // Unlike addStreet, this does not generate a missing ID.
            throw new NullPointerException("openStreetMapID");
        }
        // Add the edge and set its identifier
        Street newStreet = graph.addEdge(startLocation, endLocation);
        newStreet.setId(openStreetMapID);

        // Null nodes leave the street as a straight line between its two ends.
        if (streetNodes != null) {
            // Make a copy of this list
            newStreet.setStreetNodes(new ArrayList<Location>(streetNodes));
        }

        if (copyValuesFrom!=null) {
            newStreet.copyValues(copyValuesFrom);
        } else {
            newStreet.setHighwayTag("path");
            newStreet.setTags(new HashMap<String, String>());
        }

        // Set the length of the new street
        int lengthInMetres = calculateStreetLength(newStreet);
        newStreet.setLengthInMetres(lengthInMetres);

        // The reverse copies from newStreet only after its values and length are set, so it takes
        // those.
        Street reverseStreet = graph.addEdge(endLocation, startLocation);
        // Copy the values of the new street into the reverse street.
        reverseStreet.copyValues(newStreet);
        // If the street nodes are specified then set them.
        reverseStreet.setStreetNodesReverse(streetNodes);

        // New edges get walking or cycling weights under the multiplier last set. This happens
        // even after calculateEdgeWeights for another mobility type, and without the waterway and
        // access rules of setStreetWeights.
        graph.setEdgeWeight(newStreet, cycling ? streetLengthCompiler.calculateCyclingWeight(newStreet): streetLengthCompiler.calculateWalkingWeight(newStreet));
        graph.setEdgeWeight(reverseStreet, cycling ? streetLengthCompiler.calculateCyclingWeight(reverseStreet) : streetLengthCompiler.calculateWalkingWeight(reverseStreet));

        // When cycling, location references and the KD tree are left unchanged; addStreet always
        // passes false.
        if (!cycling) {
            // Update the street references of the locations
            addStreetToLocationMap(newStreet);
            // The reverse street is processed last, so shared locations end up pointing at it.
            addStreetToLocationMap(reverseStreet);
            // If we made new endpoints we need to add them to the KDTree
            for (Location location : newStreet.getAllLocations()) {
                // Add them to the spatial index
                addToTree(allLocationsKDTree,location);
            }
        }
    }

    /** Calculates the length of a street, does not set it.
     *
     * @param newStreet the street to measure
     * @return the length of the street in metres
     */
    private int calculateStreetLength(Street newStreet) {
        // The first location adds nothing, so a street with fewer than two locations measures 0.
        Location previousLocation=null;
        // Calculate the length of the line
        double result=0.0;
        for(Location location : newStreet.getAllLocations()) {
            if (previousLocation!=null) {
                result+=location.distance(previousLocation);
            }
            previousLocation=location;
        }
        // This is the length of the new line
        return (int) result;
    }

    /**
     * Remove all edges from the graph which are likely to be too loud to walk along.
     */
    public void removeLoudWalkingStreets() {
        // Only edges with these highway tags are removed. Vertices, the KD tree and locations'
        // street references stay as they are.
        List<String> badStreets = Arrays.asList(
                        "tertiary", "secondary", "secondary_link",
                        "primary", "primary_link",
                        "trunk", "trunk_link",
                        "motorway", "motorway_link");
        // Edges are collected first and removed afterwards, so edgeSet is not changed while it is
        // being iterated.
        Collection<Street> removeStreets = new ArrayList<Street>();
        for (Street street : graph.edgeSet()) {
            if (badStreets.contains(street.getHighwayTag())) {
                removeStreets.add(street);
            }
        }
        graph.removeAllEdges(removeStreets);
    }

    /**
     * Checks if the map has no vertices.
     * @return true if the map does not have any vertices
     */
    public boolean isEmpty() {
        // A null graph counts as not empty.
        return graph != null && graph.vertexSet().isEmpty();
    }

    /**
     * Calculate the edge weights for all edges in the graph based on the mobility type
     */
    public void calculateEdgeWeights(MobilityType mobilityType, AlgorithmType algorithmType, boolean includeWaterways) {
        TerrainMultiplier terrainMultiplier;
        // Any algorithm type other than QUICKEST uses the quietest multipliers, which have no CAR
        // entry, so CAR throws there.
        if (algorithmType == AlgorithmType.QUICKEST) {
            switch (mobilityType) {
                case MOUNTAIN_BIKE:
                    terrainMultiplier = QuickestTerrainMultiplier.MOUNTAIN_BIKE;
                    break;
                case WALKING:
                    terrainMultiplier = QuickestTerrainMultiplier.WALKING;
                    break;
                case CAR:
                    terrainMultiplier = QuickestTerrainMultiplier.CAR;
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognised MobilityType: " + mobilityType);
            }
        } else {
            switch (mobilityType) {
                case MOUNTAIN_BIKE:
                    terrainMultiplier = QuietestTerrainMultiplier.CYCLING;
                    break;
                case WALKING:
                    terrainMultiplier = QuietestTerrainMultiplier.WALKING;
                    break;
                default:
                    throw new IllegalArgumentException("Not handled MobilityType: " + mobilityType);
            }
        }
        // Must come before setStreetWeights, which reads the multiplier for walking and cycling
        // weights.
        streetLengthCompiler.setTerrainMultiplier(terrainMultiplier);
        streetLengthCompiler.setStreetWeights(graph, mobilityType, includeWaterways);
    }

    /**
     * The counter is static and seeded from the clock when the class loads, so it is shared by
     * every map. Example: a counter of 1000 gives "C1001".
     */
    private static String generateOpenStreetMapID() {
        // Generated ids start with C.  The lastLocationID makes sure the
        // ids are unique within this map.  The ids are not necessarily
        // unique wrt other files.
        lastLocationID++;
        return "C" + lastLocationID;
    }
}
