package talveno.adventure.transport.gtfs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.CodeTimer;
import talveno.adventure.transport.ConcreteStopTime;

/**
 * Time-expanded graph. Each stop visit on a trip becomes an arrival node and a departure node, and
 * each station gets a start node and a finish node. Weights are elapsed seconds, and edges into a
 * finish node keep the default weight of 1. A path's total is therefore its final arrival time
 * minus the journey start, plus one.
 */
public class TimetableGraph {
    /**
     * The counter is tested after the edge is added, so up to 11 connections are made per platform
     * before the loop stops.
     */
    private static final int CONNECTIONS_LIMIT_PER_PLATFORM = 10;
    /**
     * Three minutes, needed only when changing to a different platform.
     */
    private static final int MINIMUM_CONNECTION_SECONDS = 60 * 3;

    // Graph representing timetables as nodes of a directed graph
    private Graph<ConcreteStopTime, TrainEdge> graph;

    // The auxiliary nodes and edges corresponding to stations for the start and finish nodes
    private Map<String, ConcreteStopTime> stationRouteStartStops, stationRouteFinishStops;

    /**
     * Creates the graph
     * @param loader A loaded GTFS network
     * @param departureTime The time the traveller is departing from train stations
     */
    public TimetableGraph(GTFSLoader loader, LocalDateTime departureTime) {
        CodeTimer codeTimer = new CodeTimer("Create timetable graph");

        // A pseudograph allows parallel edges and loops, so addEdge adds a new edge even between
        // nodes that are already linked.
        graph = new DirectedWeightedPseudograph<>(TrainEdge.class);

        System.out.println("Adding trips");
        addTrips(graph, departureTime, loader.getTrips(), loader.getServices());
        codeTimer.addTime("Add Trips");

        // Add Entry nodes basically
        System.out.println("Initialising stops");
        // Must run after addTrips, because addConnections needs both the trip nodes and these
        // station nodes.
        initialiseStationStops(graph, loader, departureTime);
        codeTimer.addTime("Initialise Stations Stops");

        System.out.println("Adding connections");
        addConnections(graph, loader, departureTime);
        codeTimer.addTime("Add Connections");

        System.out.println("Finished");
        System.out.println(codeTimer);
    }

    public GraphPath<ConcreteStopTime, TrainEdge> getRoute(Station start, Station end) {
        ConcreteStopTime startNode = stationRouteStartStops.get(start.getStopId());
        ConcreteStopTime endNode = stationRouteFinishStops.get(end.getStopId());

        // Dijkstra returns null when the finish node cannot be reached.
        return new DijkstraShortestPath<>(graph).getPath(startNode, endNode);
    }

    /**
     * Adds station nodes to the graph
     * @param graph A new graph to add nodes to 
     * @param loader A GTFSLoader storing stations and stops
     * @param startTime The time given to the station start nodes
     */
    private void initialiseStationStops(Graph<ConcreteStopTime, TrainEdge> graph,
                                        GTFSLoader loader, LocalDateTime startTime) {

        stationRouteStartStops = new HashMap<>(); // Station ID -> ConcreteStopTime
        stationRouteFinishStops = new HashMap<>(); // Station ID -> ConcreteStopTime
        for(Station station: loader.getStations()) {
            // Start nodes carry the journey start time, so edges from them weigh the wait until
            // departure. Finish nodes carry no time and are never passed to
            // calculateTimeDifference.
            ConcreteStopTime start = new ConcreteStopTime(startTime, station, false);

            graph.addVertex(start);
            stationRouteStartStops.put(station.getStopId(), start);

            ConcreteStopTime finish = new ConcreteStopTime(null, station, false);
            graph.addVertex(finish);
            stationRouteFinishStops.put(station.getStopId(), finish);
        }
    }

    private void addConnections(Graph<ConcreteStopTime, TrainEdge> graph, GTFSLoader gtfsLoader,
                                LocalDateTime journeyStartTime) {

        Multimap<String, ConcreteStopTime> concreteStopsByPlatform = compileStopsByPlatform(graph.vertexSet());

        System.out.println("Number of nodes to process is " + graph.vertexSet().size());
        int i = 0;
        for(ConcreteStopTime arrivalStopTime: graph.vertexSet()) {
            if(i % 10000 == 0) {
                System.out.println("Processed " + i);
            }
            i++;

            // skip the auxiliary station nodes
            if(arrivalStopTime.getStop() instanceof Station) {
                continue;
            }

            // Throws if a platform's parent station was not loaded as a station.
            Station station = gtfsLoader.getStation(arrivalStopTime.getStop().getStationId());

            if(arrivalStopTime.isDeparture()) {
                // Only departures at or after the journey start are reachable from the station
                // start node.
                if(arrivalStopTime.getDateTime().isBefore(journeyStartTime)) {
                    continue;
                }

                ConcreteStopTime stationStop = stationRouteStartStops.get(station.getStopId());

                TrainEdge edge = graph.addEdge(stationStop, arrivalStopTime);
                graph.setEdgeWeight(edge, calculateTimeDifference(stationStop, arrivalStopTime));
            } else {
                // Add edge to station end node
                ConcreteStopTime stationStop = stationRouteFinishStops.get(station.getStopId());
                // This edge keeps the default weight of 1.
                graph.addEdge(arrivalStopTime, stationStop);

                // Find out all the platforms in the station then find train departures from them
                // within an allotted time
                Collection<Stop> platforms = gtfsLoader.getPlatforms(arrivalStopTime.getStop().getStationId());
                for(Stop platform: platforms) {
                    int connections = 0;
                    // Candidates come in ConcreteStopTime's natural order, and together with the
                    // cap that order decides which departures get linked.
                    Collection<ConcreteStopTime> concreteStopTimes = concreteStopsByPlatform.get(platform.getStopId());
                    for(ConcreteStopTime departureStopTime: concreteStopTimes) {

                        // The departure of the same visit also qualifies, adding a second edge
                        // alongside the dwell edge from addTrips.
                        if(departureStopTime.isDeparture() &&
                                canCatchConnection(arrivalStopTime, departureStopTime)) {

                            TrainEdge newEdge = graph.addEdge(arrivalStopTime, departureStopTime);
                            if(newEdge != null) {
                                double timeDifference = calculateTimeDifference(arrivalStopTime,
                                                                               departureStopTime);
                                graph.setEdgeWeight(newEdge, timeDifference);
                            }

                            // Only connections that can be caught count toward the cap.
                            if(++connections > CONNECTIONS_LIMIT_PER_PLATFORM) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Can someone who arrives at 'arrivalStopTime' catch the train departing at 'departureStopTime'
     * @param arrivalStopTime The trip the passenger is coming off
     * @param departureStopTime The trip the passenger wishes to connect to
     */
    private boolean canCatchConnection(ConcreteStopTime arrivalStopTime, ConcreteStopTime departureStopTime) {
        // A departure at the same time as the arrival passes this check.
        if(departureStopTime.getDateTime().isBefore(arrivalStopTime.getDateTime())) {
            return false;
        }

        // Staying on the same platform needs no minimum wait.
        if(arrivalStopTime.getStop().equals(departureStopTime.getStop())) {
            return true;
        }

        // The test is strictly greater, so a change of exactly 180 seconds is refused.
        return calculateTimeDifference(arrivalStopTime, departureStopTime) > MINIMUM_CONNECTION_SECONDS;
    }

    /**
     * Compiles a list of stops at a platform
     * @param concreteStopTimes List of nodes
     * @return A mapping from platform to stops scheduled at this platform
     */
    private SortedSetMultimap<String, ConcreteStopTime> compileStopsByPlatform(Set<ConcreteStopTime> concreteStopTimes) {
        // TreeMultimap needs ConcreteStopTime to be comparable and keeps only one of any values
        // that compare equal. Start nodes are kept too, under their station id, but they are not
        // departures and so never become connections.
        SortedSetMultimap<String, ConcreteStopTime> result = TreeMultimap.create();
        for(ConcreteStopTime concreteStopTime: concreteStopTimes) {
            // Station information - no associated date time
            if(concreteStopTime.getDateTime() == null) {
                continue;
            }
            result.put(concreteStopTime.getStop().getStopId(), concreteStopTime);
        }

        return result;
    }


    /**
     * Adds all train trips running on the given day to a graph
     * @param startDate Start of the journey; its date is used to place generated nodes
     * @param trips List of trips to add
     * @param services All the train services "trips" may be involved in
     */
    private void addTrips(Graph<ConcreteStopTime, TrainEdge> graph, LocalDateTime startDate,
                          Collection<Trip> trips, Map<String, Service> services) {
        // Only the date decides which services run, so trips running past midnight count under the
        // day they start.
        LocalDate date = startDate.toLocalDate();

        int included = 0;
        for(Trip trip: trips) {
            // Check to see if it's running on this date - if not then continue
            if(!services.get(trip.getServiceId()).isRunning(date)) {
                continue;
            }
            included ++;

            ConcreteStopTime previousDepartureNode = null;
            for (StopTime stopTime: trip.getStops()) {

                // Nodes for the arrival and departure
                ConcreteStopTime arrival = new ConcreteStopTime(
                        stopTime.getArrivalTime(date), stopTime.getStop(), false);
                ConcreteStopTime departure = new ConcreteStopTime(
                        stopTime.getDepartureTime(date), stopTime.getStop(), true);

                // Ignore this if it is leaving before the journey starts
                if (departure.getDateTime().isBefore(startDate)) {
                    continue;
                }

                graph.addVertex(arrival);

                // Add edge from the previous departure
                if (previousDepartureNode != null) {
                    TrainEdge newEdge = graph.addEdge(previousDepartureNode, arrival);
                    if(newEdge != null) {
                        double timeDifference = calculateTimeDifference(previousDepartureNode, arrival);
                        graph.setEdgeWeight(newEdge, timeDifference);
                    }
                }

                graph.addVertex(departure);
                // Dwell edge from arrival to departure at the same stop, weighted by the wait; it
                // is zero when the times match.
                TrainEdge connectingEdge = graph.addEdge(arrival, departure);
                if(connectingEdge != null) {
                    graph.setEdgeWeight(connectingEdge, calculateTimeDifference(arrival, departure));
                }

                previousDepartureNode = departure;
            }
        }

        System.out.println("Included " + included + " trips out of " + trips.size());
    }

    private double calculateTimeDifference(ConcreteStopTime earlierStop, ConcreteStopTime laterStop) {
        // Weights are whole seconds, e.g. 10:00 to 10:05 gives 300. Reversed times throw
        // IllegalArgumentException.
        Preconditions.checkArgument(!earlierStop.getDateTime().isAfter(laterStop.getDateTime()),
                "Earlier stop " + earlierStop + " is after later stop " + laterStop);

        return earlierStop.getDateTime().until(laterStop.getDateTime(), ChronoUnit.SECONDS);
    }
}
