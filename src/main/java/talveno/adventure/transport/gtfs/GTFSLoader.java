/*
 * Reads GTFS-style timetable text files from one folder into in-memory lookups and turns the
 * stop-time rows into trips. The constructor calls the loaders in a fixed order. Calendar, routes,
 * trips and stops must be loaded before stop times, because loadStopTimes looks up platforms, trip
 * services, trip routes and route agencies built by the earlier steps. Every loader skips the
 * first line as a header. createNetworkGraph then links consecutive stops of each loaded trip into
 * a directed graph.
 */
package talveno.adventure.transport.gtfs;

import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;

import talveno.CodeTimer;

public class GTFSLoader {
    //routes.txt
    private static final int ROUTES_INDEX_ROUTE_ID = 0;
    private static final int ROUTES_INDEX_AGENCYID = 1;

    //trips.txt
    private static final int TRIPS_INDEX_ROUTEID = 0;
    private static final int TRIPS_INDEX_SERVICEID = 1;
    private static final int TRIPS_INDEX_TRIPID = 2;

    // stop_times.txt
    private static final int STOPTIMES_INDEX_TRIPID = 0;
    private static final int STOPTIMES_INDEX_ARRIVAL_TIME = 1;
    private static final int STOPTIMES_INDEX_DEPARTURE_TIME = 2;
    private static final int STOPTIMES_INDEX_STOPID = 3;

    // stops.txt
    private static final int STOPS_INDEX_STOPID = 0;
    private static final int STOPS_INDEX_NAME = 2;
    private static final int STOPS_INDEX_LAT = 3;
    private static final int STOPS_INDEX_LON = 4;
    private static final int STOPS_INDEX_LOCATION_TYPE = 5;
    private static final int STOPS_INDEX_PARENT_STATION = 6;

    /**
     * A stops.txt row whose location_type column equals this value becomes a Station; any other
     * value is treated as a possible platform.
     */
    private static final String LOCATIONTYPE_STATION = "1";

    private File dataFolder;
    /**
     * Splits on every comma, so fields in calendar, routes, trips and stop-time rows must not
     * contain commas; getValue then strips the surrounding quotes.
     */
    private Splitter splitter = Splitter.on(',');

    private Map<String, Stop> platforms;
    private Map<String, String> tripIdToServiceId;
    private Map<String, String> tripIdToRouteId;
    private List<Trip> trips;
    private HashMap<String, Station> stations;
    private Multimap<String, Stop> stationIdToPlatform; // set of platforms for a station
    private Map<String, String> routeToAgency; // key: route, Value: agency
    private Map<String, Service> services; // key: serviceId

    private DateTimeFormatter calendarDateFormat = DateTimeFormatter.ofPattern("uuuuMMdd");


    /**
     * The order of the load calls matters: loadStopTimes throws IllegalStateException if the
     * platform or trip-service maps have not been built yet.
     */
    public GTFSLoader(File dataFolder) throws IOException {
        this.dataFolder = dataFolder;

        CodeTimer codeTimer = new CodeTimer("GTFSLoader");
        loadServices();
        loadRouteAgencies();
        loadTrips();
        codeTimer.addTime("Load Trips");
        loadStops();
        codeTimer.addTime("Load Stops");
        loadStopTimes();
        codeTimer.addTime("Load StopTimes");

        System.out.println("There are " + stations.keySet().size() + " stations");
        System.out.println("There are " + platforms.keySet().size() + " platforms");
        System.out.println("There are " + trips.size() + " trips");
        System.out.println("There are " + services.keySet().size() + " services");
        System.out.println("Finished creating network");
    }

    private void loadRouteAgencies() throws IOException {
        routeToAgency = new HashMap<>();
        boolean firstLine = true;
        for(String line: readFileLines("routes.txt")) {
            if(firstLine) {
                firstLine = false;
                continue;
            }

            List<String> values = splitter.splitToList(line);
            // If a route id appears twice, the later row's agency overwrites the earlier one.
            routeToAgency.put(getValue(values, ROUTES_INDEX_ROUTE_ID), getValue(values, ROUTES_INDEX_AGENCYID));
        }
    }

    public Collection<Station> getStations() {
        return stations.values();
    }

    public Collection<Trip> getTrips() {
        return trips;
    }

    public Station getStation(String stationId) {
        Station result = stations.get(stationId);
        if(result == null) {
            throw new IllegalArgumentException("StationId not found: " + stationId);
        }
        return result;
    }

    public Collection<Stop> getPlatforms(String stationId) {
        // Platforms are only registered for stops that have a parent station, so an unknown
        // station id gives an empty collection rather than null.
        return stationIdToPlatform.get(stationId);
    }

    private void loadStops() throws IOException {
        platforms = new HashMap<>();
        stations = new HashMap<>();
        stationIdToPlatform = HashMultimap.create();

        // Splitting on the quote-comma-quote sequence lets names contain commas. For a row
        // "A","B","C" this gives the values "A (with a leading quote), B and C" (with a trailing
        // quote).
        Splitter splitter = Splitter.on("\",\"");
        boolean firstLine = true;
        for(String line: readFileLines("stops.txt")) {
            if(firstLine) {
                firstLine = false;
                continue;
            }

            List<String> values = new ArrayList<>(splitter.splitToList(line));
            // Removes the opening quote left on the first field. Inner fields carry no quotes
            // because the separator consumed them.
            values.set(0, values.get(0).substring(1));
            if(values.get(STOPS_INDEX_LOCATION_TYPE).equals(LOCATIONTYPE_STATION)) {
                Station station = new Station(values.get(STOPS_INDEX_STOPID),
                          values.get(STOPS_INDEX_NAME),
                          values.get(STOPS_INDEX_LAT),
                          values.get(STOPS_INDEX_LON));
                stations.put(station.getStopId(), station);
            } else {
                // Non-station rows with an empty parent_station are dropped. Any stop time that
                // refers to one of them later fails with "stop not found".
                if(!values.get(STOPS_INDEX_PARENT_STATION).equals("")) {
                    String stationId = values.get(STOPS_INDEX_PARENT_STATION);
                    Stop stop = new Stop(values.get(STOPS_INDEX_STOPID), values.get(STOPS_INDEX_NAME),
                                         values.get(STOPS_INDEX_LAT),
                                         values.get(STOPS_INDEX_LON),
                                         stationId);

                    platforms.put(stop.getStopId(), stop);
                    stationIdToPlatform.put(stationId, stop);
                }
            }
        }
    }

    private void loadTrips() throws IOException {
        tripIdToServiceId = new HashMap<>();
        tripIdToRouteId = new HashMap<>();
        boolean firstLine = true;
        for(String line: readFileLines("trips.txt")) {
            if(firstLine) {
                firstLine = false;
                continue;
            }
            List<String> values = splitter.splitToList(line);
            // Both maps are keyed by trip id, so a repeated trip id keeps only the last row's
            // service and route.
            tripIdToServiceId.put(getValue(values, TRIPS_INDEX_TRIPID), getValue(values, TRIPS_INDEX_SERVICEID));
            tripIdToRouteId.put(getValue(values, TRIPS_INDEX_TRIPID), getValue(values, TRIPS_INDEX_ROUTEID));
        }
    }

    /**
     * Drops the first and last character, for example "\"1234\"" becomes 1234. The raw field must
     * be at least two characters long, or substring throws.
     */
    private String getValue(List<String> values, int index) {
        String rawString = values.get(index);
        return rawString.substring(1, rawString.length() - 1);
    }

    private List<String> readFileLines(String filename) throws IOException {
        return Files.readLines(new File(dataFolder, filename), StandardCharsets.UTF_8);
    }

    private void loadServices() throws IOException {
        List<String> lines = readFileLines("calendar.txt");
        services = new HashMap<>();
        boolean firstLine = true;
        for(String line: lines) {
            if(firstLine) {
                firstLine = false;
                continue;
            }

            List<String> values = splitter.splitToList(line);
            String serviceId = getValue(values, 0);

            StringBuilder daysOfWeek = new StringBuilder();
            // Concatenates columns 1 to 7 into one flag string, such as 1111100 for weekdays only.
            // Service rejects any result that is not exactly seven characters.
            for(int i = 0; i < 7; i ++) {
                daysOfWeek.append(getValue(values, 1 + i));
            }

            // The start and end dates are eight-digit year-month-day values. Service throws if the
            // start is after the end.
            LocalDate startDate = LocalDate.parse(getValue(values, 8), calendarDateFormat);
            LocalDate endDate = LocalDate.parse(getValue(values, 9), calendarDateFormat);

            Service service = new Service(serviceId, startDate, endDate, daysOfWeek.toString());
            services.put(serviceId, service);
        }
    }

    private void loadStopTimes() throws IOException {
        if(platforms == null) {
            throw new IllegalStateException("platforms has not been initialised");
        }

        if(tripIdToServiceId == null) {
            throw new IllegalStateException("tripIdToServiceId has not been initialised");
        }

        CodeTimer codeTimer = new CodeTimer("LoadStopTimes");
        BufferedReader reader = new BufferedReader(new FileReader(new File(dataFolder, "stop_times_trimmed.txt")));
        // LinkedListMultimap keeps each trip's stop times in file order, and its keys in order of
        // first appearance. A trip's stop sequence is therefore the row order in the file; no
        // sequence column is read.
        Multimap<String, StopTime> stopTimes = LinkedListMultimap.create();
        boolean firstLine = true;

        try (reader) {
            while (true) {
                String line = reader.readLine();
                // The header is skipped before the null check, so an empty file gives a null first
                // line, then another null that ends the loop.
                if(firstLine) {
                    firstLine = false;
                    continue;
                }

                if(line == null) {
                    break;
                }

                List<String> values = splitter.splitToList(line);

                String stopId = getValue(values, STOPTIMES_INDEX_STOPID);
                Stop stop = platforms.get(stopId);
                // Every stop time must point at a platform. Station ids and parentless stops are
                // not in the platforms map.
                if(stop == null) {
                    throw new IllegalStateException("stop not found: " + stopId);
                }
                StopTime stopTime = new StopTime(stop,
                                                 getValue(values, STOPTIMES_INDEX_ARRIVAL_TIME),
                                                 getValue(values, STOPTIMES_INDEX_DEPARTURE_TIME));
                stopTimes.put(getValue(values, STOPTIMES_INDEX_TRIPID), stopTime);
            }
        }

        codeTimer.addTime("Read Lines");

        trips = new ArrayList<>();
        Multiset<String> count = HashMultiset.create();
        for(String tripId: stopTimes.keySet()) {
            Collection<StopTime> tripStops = stopTimes.get(tripId);
            // If the trip id was absent from trips.txt, the trip gets a null service id.
            String serviceId = tripIdToServiceId.get(tripId);
            Trip trip = new Trip(serviceId, tripId, new ArrayList<>(tripStops));
            trips.add(trip);

            String routeId = tripIdToRouteId.get(tripId);
            // Tallies the trips per agency through route lookups. The tally is only printed.
            count.add(routeToAgency.get(routeId));
        }
        System.out.println(count);

        codeTimer.addTime("Added trips");
    }

    public Graph<Stop, TrainEdge> createNetworkGraph()  {
        if(trips == null) {
            throw new IllegalStateException("trips has not been initialised");
        }

        // Vertices are Stop objects, merged by stop id. A repeated pair of consecutive platforms
        // from different trips adds no second edge, because this graph type does not allow
        // parallel edges.
        Graph<Stop, TrainEdge> network = new DefaultDirectedGraph<>(TrainEdge.class);

        for(Trip trip: trips) {
            Stop previousVertex = null;
            for(StopTime stop: trip.getStops()) {
                Stop stopVertex = stop.getStop();

                network.addVertex(stopVertex);

                // The first stop of each trip has no predecessor, so it only adds a vertex.
                if(previousVertex != null) {
                    network.addEdge(previousVertex, stopVertex);
                }
                previousVertex = stopVertex;
            }
        }

        return network;
    }

    public Map<String, Service> getServices() {
        return services;
    }
}
