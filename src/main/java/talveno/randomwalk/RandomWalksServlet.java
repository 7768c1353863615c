/*
 * Answers a walk request by building search parameters, snapping the requested coordinates to the
 * nearest graph node, and then branching three ways. Explore coverage shows the streets reachable
 * within the length limit. A-to-B runs a quietness-weighted Dijkstra route between two snapped
 * points. Otherwise a depth-first search collects round walks between 95% and 105% of the target
 * length, and one of them is chosen using the user's history of travelled segments. A segment
 * counts as new while its visit count is below the shared static threshold. Replies are XML
 * strings built with XOM; timer and viaLocation are instance state reset during each request.
 */
package talveno.randomwalk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.interfaces.ShortestPathAlgorithm;
import org.jgrapht.alg.shortestpath.BellmanFordShortestPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;

import talveno.CodeTimer;
import talveno.adventure.CommonLocations;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.mapfetch.SearchGraphParameters;
import talveno.randomwalk.algorithms.WeightedEdgeReversedGraph;
import talveno.randomwalk.selection.SimplePercentageSelector;
import talveno.randomwalk.userhistory.PersistentUserHistory;

@SuppressWarnings("WeakerAccess")
public class RandomWalksServlet {

    /**
     * Passed as the time budget to TimedDepthFirstWalkFinder in findWalks.
     */
    private static final int DEFAULT_TIMOUT = 3000;
    private static final Logger log = Logger.getLogger(RandomWalksServlet.class.getName());
    /**
     * Set by getCondition and read by the anonymous via condition each time a walk is tested, so
     * it must keep the same value until finder.getWalks has finished.
     */
    private Location viaLocation;
    private CodeTimer timer;
    private MapDisplayer mapDisplayer = new MapDisplayer();
    /**
     * A segment visited fewer than this many times counts as new. With 1, a segment missing from
     * the history (count 0) is new and one visited once is not. It is static, so every instance
     * shares it.
     */
    private static int threshold = 1;

    /**
     * Times each stage with the per-request CodeTimer. A RuntimeException, such as the empty-graph
     * failure thrown by findWalks, is printed here and ends the request instead of propagating.
     */
    protected void doGet(String queryString) throws IOException {

        try {
            timer = new CodeTimer("Request");
            System.out.println(queryString);
            SearchParameters searchParameters = new SearchParameters();
            getSearchGraphParameters(searchParameters);
            Graph<Location, Street> originalGraph = null;
            // Without a graph there is nothing to search, so the request ends here.
            if (originalGraph == null) {
                return;
            }
            Graph<Location, Street> graph = originalGraph;
            timer.addTime("Copy graph");
            System.out.println("Graph has " + graph.vertexSet().size() + " vertexes and " + graph.edgeSet().size() + " edges");
            String response = "";

            Walk chosenWalk = null;
            searchParameters.getUserID();
            // The start is stored back into searchParameters because every later branch reads
            // getStartLocation rather than the raw coordinates.
            Location startLocation = DepthFirstWalkFinder.findNearestLocation(graph, searchParameters.getLongitude(), searchParameters.getLatitude());
            searchParameters.setStartLocation(startLocation);

            PersistentUserHistory history = getUserHistory();
            ResponseData responseData = null;
            // Explore coverage takes precedence over A-to-B, and A-to-B takes precedence over
            // round walks.
            if (searchParameters.isDisplayExploreCoverage()) {
                responseData = getExploreCoverageResponse(history, graph, searchParameters);
            } else if (searchParameters.isAToB()) {
                responseData = getAToBResponse(graph, searchParameters, history);
            } else {
                WalkChooser walks = generateListOfWalks(searchParameters, graph, history);
                if (searchParameters.isDisplayFrequencyGraph()) {
                    response = mapDisplayer.getFrequencyResponseXML(graph, walks);
                } else {
                    // The selector ranks the walks, so it is only reached when at least one walk
                    // was found.
                    if (!walks.isEmpty()) {
                        List<String> previousWalk = getPreviousWalk();
                        responseData = chooseRandomWalk(walks, history, previousWalk);
                    } else {
                        response = getFailureResponse("No walks found");
                    }
                }
                timer.addTime("ChooseWalk");
            }
            // The frequency-graph and failure branches set response directly and leave
            // responseData null, so this copy applies only to the branches that return
            // ResponseData.
            if (responseData != null) {
                response = responseData.response;
                chosenWalk = responseData.chosenWalk;
            }
            System.out.println(timer.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private PersistentUserHistory getUserHistory() {
        // TODO Fake up user history here if you like
        return null;
    }

    private List<String> getPreviousWalk() {
        return null;  // TODO Put Previous walk in here
    }

    /**
     * Wraps each walk in WalkMetrics and lets SimplePercentageSelector pick one by rank, using the
     * threshold, the user history and the previous walk. One walk is added per pass, so the loop
     * ends after a single selection. The result pairs a Routes XML document with the chosen walk.
     */
    private RandomWalksServlet.ResponseData chooseRandomWalk(WalkChooser walks, PersistentUserHistory history, List<String> previousWalk) {
        List<Walk> chosenWalks = new ArrayList<Walk>();
        Element routes = new Element("Routes");


        List<WalkMetrics> walkMetrics = new ArrayList<WalkMetrics>();

        for (Walk walk : walks.getAllWalks()) {
            walkMetrics.add(new WalkMetrics(walk));
        }
        Walk chosenWalk = null;
        while (chosenWalks.size() < 1) {
            SimplePercentageSelector selector = new SimplePercentageSelector();
            chosenWalk = selector.selectWalkByRank(walkMetrics, threshold, history, previousWalk);
            // With no history, every metre of the walk counts as new, so the full length is used.
            int newMetres = history == null ? chosenWalk.getLengthInMetres() : newMetres(chosenWalk, threshold, history.getHistory());
            chosenWalks.add(chosenWalk);
        }
        Document doc = new Document(routes);
        String response = doc.toXML();
        return new RandomWalksServlet.ResponseData(response, chosenWalk);
    }

    /**
     * The experimental path asks AlwaysFindAlgorithm for walks between the max and min lengths.
     * The default path runs the timed depth-first search in findWalks. Both stages are recorded
     * under the same timer label.
     */
    private WalkChooser generateListOfWalks(SearchParameters searchParameters, Graph<Location, Street> graph, PersistentUserHistory history) {
        WalkChooser result;
        if (searchParameters.isUseExperimentalAlgorithm()) {
            result = AlwaysFindAlgorithm.getWalk(
                    graph, searchParameters.getStartLocation(), searchParameters.getMaxLength(), searchParameters.getMinLength(), 8000);
        } else {
            result = findWalks(searchParameters.getStartLocation(), searchParameters, graph, history, threshold);
        }
        timer.addTime("FindWalks");
        return result;
    }

    /**
     * Multiplies every edge weight by its quietness factor, so Dijkstra minimises length scaled by
     * quietness rather than plain length; for example, a street of weight 100 with factor 2
     * becomes 200. The weights are changed on the graph passed in, so anything later using that
     * graph sees the scaled weights. An unreachable end gives a null path and the failure XML.
     */
    private RandomWalksServlet.ResponseData getAToBResponse(Graph<Location, Street> graph, SearchParameters searchParameters, PersistentUserHistory history) {
        for (Street street : graph.edgeSet()) {
            graph.setEdgeWeight(street, graph.getEdgeWeight(street) * Quietness.getQuietness(street));
        }
        Location start = DepthFirstWalkFinder.findNearestLocation(graph, searchParameters.getStartLocation());
        Location end = DepthFirstWalkFinder.findNearestLocation(graph, searchParameters.getEndLocation());
        DijkstraShortestPath<Location, Street> shortestPath = new DijkstraShortestPath<Location, Street>(graph);
        GraphPath<Location, Street> path = shortestPath.getPath(start, end);
        // The Walk is given the path weight, which is the quietness-scaled total rather than the
        // raw distance.
        Walk chosenWalk = path == null ? null : new Walk(graph, path.getEdgeList(), null, path.getWeight());
        String response;
        if (chosenWalk != null) {
            int newMetres = history == null ? chosenWalk.getLengthInMetres() : newMetres(chosenWalk, threshold, history.getHistory());
            response = "Found walk with new metres " + newMetres;
        } else {
            response = getFailureResponse("No walks found");
        }
        return new RandomWalksServlet.ResponseData(response, chosenWalk);
    }

    /**
     * Uses an empty count map when there is no history, so every street is shown below the
     * threshold. The graph is trimmed to the round-trip limit before it is drawn.
     */
    private RandomWalksServlet.ResponseData getExploreCoverageResponse(PersistentUserHistory history, Graph<Location, Street> graph, SearchParameters searchParameters) {
        Map<Segment, Integer> segmentCount = history == null ? new HashMap<Segment, Integer>() : history.getHistory();

        Graph<Location, Street> trimmedGraph = trimCoverage(graph, searchParameters.getStartLocation(), searchParameters.getMaxLength());
        String response = mapDisplayer.getExploreCoverageXML(trimmedGraph, segmentCount, threshold);
        return new RandomWalksServlet.ResponseData(response, null);
    }

    /**
     * A-to-B requests take their coordinates from the start and end locations. Round walks use the
     * request's own longitude and latitude and pass 0, 0 as the end point.
     */
    private SearchGraphParameters getSearchGraphParameters(SearchParameters searchParameters) {
        if (searchParameters.isAToB()) {
            return new SearchGraphParameters(searchParameters.getStartLocation().getLongitude(), searchParameters.getStartLocation().getLatitude(), searchParameters.getLength(), searchParameters.isCycling(), searchParameters.isNightTime(), searchParameters.getEndLocation().getLongitude(), searchParameters.getEndLocation().getLatitude());
        } else {
            return new SearchGraphParameters(searchParameters.getLongitude(), searchParameters.getLatitude(), searchParameters.getLength(), searchParameters.isCycling(), searchParameters.isNightTime(), 0, 0);
        }
    }

    /**
     * Compares weights truncated to int, so 1200.9 and 1200.2 both become 1200 and the first one
     * wins. A tie keeps the earlier walk, and an empty list gives null.
     */
    private Walk getShortestWalk(List<Walk> allWalks) {
        int bestLength = Integer.MAX_VALUE;
        Walk result = null;
        for (Walk walk : allWalks) {
            int length = (int) walk.getWeight();
            if (length < bestLength) {
                result = walk;
                bestLength = length;
            }
        }
        return result;
    }

    // Cut out all streets which we couldn't travel on because the route is too long
    private Graph<Location, Street> trimCoverage(Graph<Location, Street> graph, Location startLocation, int maxLength) {
        // A non-positive limit means no trimming, and the graph is returned untouched.
        if (maxLength <= 0) {
            return graph;
        }
        // Distances on the reversed graph from startLocation are distances from each node back to
        // the start. Added to the forward distances, they give the shortest round trip through
        // that node.
        Graph<Location, Street> reverseGraph = new talveno.randomwalk.algorithms.WeightedEdgeReversedGraph<Location, Street>(graph);

        BellmanFordShortestPath<Location, Street> bellmanFord = new BellmanFordShortestPath<Location, Street>(graph);
        ShortestPathAlgorithm.SingleSourcePaths<Location, Street> distanceToLocation = bellmanFord.getPaths(startLocation);

        BellmanFordShortestPath<Location, Street> reverseBellmanFord = new BellmanFordShortestPath<Location, Street>(reverseGraph);
        ShortestPathAlgorithm.SingleSourcePaths<Location, Street> distanceFromLocation = reverseBellmanFord.getPaths(startLocation);

        List<Street> deleteEdges = new ArrayList<Street>();
        for (Street street : graph.edgeSet()) {
            // Streets touching the start are always kept, so the trimmed graph still leaves the
            // start.
            if (street.getStart().equals(startLocation) || street.getEnd().equals(startLocation)) {
                continue;  // Make sure theve got some streets to work with
            }
            double totalDistanceStart = distanceToLocation.getWeight(street.getStart()) + distanceFromLocation.getWeight(street.getStart());
            double totalDistanceEnd = distanceToLocation.getWeight(street.getEnd()) + distanceFromLocation.getWeight(street.getEnd());
            // For example, with maxLength 5000, a node 2600 out and 2500 back gives 5100, which is
            // over 5000, so the street is removed. A street goes if either end exceeds the limit.
            if (totalDistanceStart > maxLength || totalDistanceEnd > maxLength) {
                deleteEdges.add(street);
            }
        }
        // Removals are collected first, because removing edges while iterating edgeSet would break
        // that iteration. The edges are removed from the caller's graph itself.
        for (Street street : deleteEdges) {
            graph.removeEdge(street);
        }
        return graph;
    }

    /**
     * A lower quietness measure wins, ties keep the earlier walk, and an empty list gives null.
     */
    private Walk getQuietestWalk(List<Walk> potentialWalks) {
        int bestQuiet = Integer.MAX_VALUE;
        Walk result = null;
        for (Walk walk : potentialWalks) {
            int quiet = Quietness.measureQuietness(walk);
            if (quiet < bestQuiet) {
                result = walk;
                bestQuiet = quiet;
            }
        }
        return result;
    }

    /**
     * Throws when the graph has no edges; doGet catches this. With finishAtHome the walk ends at
     * the node nearest CommonLocations.OUR_HOUSE, otherwise back at the start. Every walk found
     * within the min and max lengths is offered to the chooser, which drops walks failing the via
     * condition.
     */
    private RandomWalkChooser findWalks(Location startLocation, SearchParameters searchParamaters, Graph<Location, Street> graph, PersistentUserHistory history, int threshold) {
        System.out.println("Graph size is " + graph.edgeSet().size() + " edges");
        System.out.println("Graph size is " + graph.vertexSet().size() + " vertexes");
        if (graph.edgeSet().size() == 0) {
            throw new RuntimeException("The graph could not be created");
        }
        long start = System.currentTimeMillis();
        ResultCollator.Condition<Walk> condition = getCondition(searchParamaters, graph);
        Map<Segment, Integer> historyMap = history == null ? new HashMap<Segment, Integer>() : history.getHistory();

        WalkFinder finder = new TimedDepthFirstWalkFinder(startLocation, searchParamaters.isFinishAtHome() ? DepthFirstWalkFinder.findNearestLocation(graph, CommonLocations.OUR_HOUSE) : startLocation, graph, DEFAULT_TIMOUT, historyMap, threshold);
        RandomWalkChooser walks = new RandomWalkChooser();
        if (condition != null) {
            walks.addCondition(condition);
        }
        finder.getWalks(searchParamaters.getMinLength(), searchParamaters.getMaxLength(), walks);
        System.out.println("Time taken is " + (System.currentTimeMillis() - start));
        System.out.println("Total number of walks is " + walks.getTotalSize());
        return walks;
    }

    /**
     * A via point exists when the via longitude is non-zero. It is snapped to the nearest node,
     * and only walks whose locations include that node are accepted. With no via point, the result
     * is null and no condition is added.
     */
    private ResultCollator.Condition<Walk> getCondition(SearchParameters searchParameters, Graph<Location, Street> graph) {
        ResultCollator.Condition<Walk> result = null;
        viaLocation = null;
        if (searchParameters.hasViaLocation()) {
            viaLocation = DepthFirstWalkFinder.findNearestLocation(graph, searchParameters.getViaLongitude(), searchParameters.getViaLatitude());
            result = new ResultCollator.Condition<Walk>() {
                @Override
                public boolean include(Walk o) {
                    return o.getAllLocations().contains(viaLocation);
                }
            };
            System.out.println("looking for walks via " + viaLocation);
        }
        return result;
    }

    /**
     * With no previous walk, this is a plain random choice. Otherwise it makes up to 100 random
     * draws and takes the first sharing at most half the previous walk's vertices, else the draw
     * with the fewest shared vertices. For example, a previous walk of 20 allows 10 shared; a draw
     * sharing 12 is kept only until one with 10 or fewer appears. If every draw shares 20 or more,
     * the result is null.
     */
    private Walk chooseRandomWalkNotLike(WalkChooser walks, List<String> previousWalk) {
        Walk bestWalk = null;
        if (previousWalk == null) {
            return walks.chooseWalk();
        }
        int bestCommonVertices = previousWalk.size();
        int maximumInCommon = (int) (previousWalk.size() * 0.5);
        int numberOfTries = 100;
        for (int i = 0; i < numberOfTries; i++) {
            Walk candidate = walks.chooseWalk();
            int commonVertices = candidate.commonVertices(previousWalk);
            if (commonVertices <= maximumInCommon) {
                bestWalk = candidate;
                break;
            }
            if (commonVertices < bestCommonVertices) {
                bestWalk = candidate;
                bestCommonVertices = commonVertices;
            }
        }
        return bestWalk;
    }

    /**
     * Sorts the list from getAllWalks in place by total climb, ascending, and returns the first
     * entry; an empty list throws IndexOutOfBoundsException.
     */
    private Walk getLeastHillyWalk(WalkChooser walks) {
        List<Walk> allWalks = walks.getAllWalks();
        Collections.sort(allWalks, new Comparator<Walk>() {
            @Override
            public int compare(Walk o1, Walk o2) {
                return o1.getTotalClimb() - o2.getTotalClimb();
            }
        });
        return allWalks.get(0);
    }

    /**
     * Starts from a random walk and then scans every walk, keeping the lowest quietness and
     * tracking the highest for the log. The logged limit is one percent of the total, held between
     * 30 and 100: 5000 walks give 50 and 1000 walks give 30.
     */
    private Walk chooseRandomQuietWalk(WalkChooser walks) {
        Walk bestWalk = walks.chooseWalk();
        int bestQuietness = Quietness.measureQuietness(bestWalk);
        int worstQuietness = bestQuietness;
        int limit = walks.getTotalSize() / 100;
        limit = Math.max(limit, 30);
        limit = Math.min(limit, 100);
        System.out.println("Choosing from " + limit);
        int numWalks = 0; // debug only
        for (Walk candidate : walks) {
            numWalks++;
            int quietness = Quietness.measureQuietness(candidate);
            if (quietness < bestQuietness) {
                bestWalk = candidate;
                bestQuietness = quietness;
            }
            if (quietness > worstQuietness) {
                worstQuietness = quietness;
            }
        }
        System.out.println("Walks looked at = " + numWalks);
        System.out.println("Best quietness is " + bestQuietness);
        System.out.println("Worst quietness is " + worstQuietness);
        return bestWalk;
    }

    /**
     * Builds a Routes root holding one Error element whose message attribute carries the text.
     */
    private String getFailureResponse(String message) {
        System.out.println("Message=" + message);
        Element route = new Element("Routes");
        Element errorMessage = new Element("Error");
        errorMessage.addAttribute(new Attribute("message", message));
        route.appendChild(errorMessage);
        Document doc = new Document(route);
        return doc.toXML();
    }

    /**
     * Adds the lengths of streets whose segment has been visited fewer than threshold times. The
     * key uses the way ID and the OpenStreetMap IDs of the start and end nodes in travel order.
     * For example, with threshold 1, a 200 m street never visited and a 150 m street visited twice
     * give 200.
     */
    private int newMetres(Walk walk, int threshold, Map<Segment, Integer> history) {
        int result = 0;
        for (Street street : walk.getEdgeList()) {
            Segment segment = new Segment(street.getId(), street.getStart().getOpenStreetMapID(), street.getEnd().getOpenStreetMapID());
            int times = 0;
            Integer count = history.get(segment);
            if (count != null) times = count;
            if (times < threshold) {
                result += street.getLengthInMetres();
            }
        }
        return result;
    }

    /**
     * Pairs the XML reply with the walk it describes. The walk is null for coverage views and
     * failed searches.
     */
    private static class ResponseData {
        String response;
        Walk chosenWalk;

        private ResponseData(String response, Walk chosenWalk) {
            this.response = response;
            this.chosenWalk = chosenWalk;
        }
    }
}
