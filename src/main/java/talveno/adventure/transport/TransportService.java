/*
 * Answers two queries over data from a GTFS loader. Nearest-station lookups use a two-dimensional
 * KD tree of every station keyed by latitude and longitude, built once in the constructor.
 * Fastest-trip lookups build a TimetableGraph from the loader and a departure time and ask it for
 * a route between two stations. main loads one data set, looks up stations near several places and
 * prints routes, timing each stage.
 */
package talveno.adventure.transport;

import edu.lorvoza.cs.levy.CG.KDTree;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;

import org.jgrapht.GraphPath;

import talveno.CodeTimer;
import talveno.adventure.CommonLocations;
import talveno.adventure.transport.gtfs.GTFSLoader;
import talveno.adventure.transport.gtfs.Station;
import talveno.adventure.transport.gtfs.TimetableGraph;
import talveno.adventure.transport.gtfs.TrainEdge;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;

/**
 * App which uses the data loader
 */
public class TransportService {

    /**
     * Keys are plain latitude and longitude degree pairs, not projected to metres, so nearness is
     * measured in degrees.
     */
    private KDTree<Station> stationLocations;
    private GTFSLoader gtfsLoader;

    public TransportService(GTFSLoader gtfsLoader)  {
        this.gtfsLoader = gtfsLoader;
        stationLocations = initialiseStationLocations(gtfsLoader);
    }

    public GraphPath<ConcreteStopTime, TrainEdge> getFastestTrip(Station start, Station end, LocalDateTime departureTime)  {
        // A new graph is built on every call from the departure time, so each call pays the build
        // cost. main instead reuses one graph for several routes from the same start time.
        TimetableGraph timetableGraph = new TimetableGraph(gtfsLoader, departureTime);
        return timetableGraph.getRoute(start, end);
    }

    /**
     * Read in all the stations and add them to a KDTree.
     */
    private KDTree<Station> initialiseStationLocations(GTFSLoader gtfsLoader) {
        // The dimension 2 must match the length of the arrays made by createKey.
        KDTree<Station> result = new KDTree<Station>(2);

        for (Station station : gtfsLoader.getStations()) {
            double[] key = createKey(station.getLocation());
            result.insert(key, station);
        }

        return result;
    }

    public Station getNearestStation(Coordinate location) {
        double[] key = createKey(location);
        return stationLocations.nearest(key);
    }

    private double[] createKey(Coordinate location) {
        // The order latitude then longitude must be the same for every insert and query, since the
        // tree compares keys position by position.
        double[] result = new double[2];
        result[0] = location.getLatitude();
        result[1] = location.getLongitude();
        return result;
    }

    public static void main(String[] args)  {

        try {
            CodeTimer codeTimer = new CodeTimer("Find Route");


            GTFSLoader loader = new GTFSLoader(new File("C:\\Users\\jdoe\\Documents\\Projects\\Adventure Route Planner\\squadleader_adventure\\resources\\full_greater_sydney_gtfs_static"));
            codeTimer.addTime("Created GTFS Loader");

            TransportService transportService = new TransportService(loader);
            codeTimer.addTime("Created TransportService");

            Station loftusStation = transportService.getNearestStation(new CoordinateImpl(-34.0436, 151.048));
            System.out.println("Nearest station to loftus is " + loftusStation + " at " + loftusStation.getLocation());

            Station hurstvilleStation = transportService.getNearestStation(CommonLocations.HURSTVILLE);
            System.out.println("Nearest station to hurstville is " + hurstvilleStation + " at " + hurstvilleStation.getLocation());


            Station stLeonardsStation = transportService.getNearestStation(CommonLocations.ST_LEONARDS);
            System.out.println("Nearest station to St Leonards is " + stLeonardsStation + " at " + stLeonardsStation.getLocation());

            Station muswellbrookStation = transportService.getNearestStation(CommonLocations.MUSWELLBROOK);
            System.out.println("Nearest station to muswellbrook is " + muswellbrookStation + " at " + muswellbrookStation.getLocation());

            Station maitland = transportService.getNearestStation(CommonLocations.MAITLAND);
            System.out.println("Nearest station to maitland is " + maitland + " at " + maitland.getLocation());

            Station gosford = transportService.getNearestStation(CommonLocations.GOSFORD);
            System.out.println("Nearest station to gosford is " + gosford + " at " + gosford.getLocation());


            Station hamilton = transportService.getNearestStation(CommonLocations.NEWCASTLE);
            System.out.println("Nearest station to hamilton is " + hamilton + " at " + hamilton.getLocation());

            Station adamstown = transportService.getNearestStation(CommonLocations.ADAMSTOWN);
            System.out.println("Nearest station to adamstown is " + adamstown + " at " + adamstown.getLocation());


            LocalDateTime departureTime = LocalDateTime.of(2016, 4, 13, 4, 0, 0);

            // One graph serves every route below, so they all use the same departure time.
            TimetableGraph timetableGraph = new TimetableGraph(loader, departureTime);
            GraphPath<ConcreteStopTime, TrainEdge> adamstownToHamilton = timetableGraph.getRoute(adamstown, hamilton);
            printRoute("Adamstown to Hamilton", adamstownToHamilton);

            GraphPath<ConcreteStopTime, TrainEdge> hamiltonToMaitland = timetableGraph.getRoute(hamilton, maitland);
            printRoute("Hamilton to MAITLAND", hamiltonToMaitland);


            GraphPath<ConcreteStopTime, TrainEdge> loftusToMaitland = timetableGraph.getRoute(loftusStation, maitland);
            printRoute("Loftus to MAITLAND", loftusToMaitland);
            GraphPath<ConcreteStopTime, TrainEdge> loftusToMuswellbrook = timetableGraph.getRoute(loftusStation, muswellbrookStation);
            printRoute("Loftus to Muswellbrook", loftusToMuswellbrook);

            codeTimer.addTime("Calculate route");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void printRoute(String name, GraphPath<ConcreteStopTime, TrainEdge> route) {
        System.out.println("Route for " + name);
        // Only each edge's start event is printed, so the final arrival at the destination does
        // not appear.
        for (TrainEdge edge : route.getEdgeList()) {
            System.out.println(edge.getStart());
        }
        // The weight is divided by 60.0 to print minutes, so it is taken as seconds: a weight of
        // 5400 prints as 90.0 minutes.
        System.out.println("Total time is " + route.getWeight() / 60.0 + " minutes");
        System.out.println();
    }
}
