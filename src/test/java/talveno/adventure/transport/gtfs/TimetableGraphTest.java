/*
 * Writes a tiny GTFS feed into a temporary folder, builds a timetable graph from a start time, and
 * asks for the route between two parent stations. The feed has one weekday service, one route, one
 * trip, two stations each with one child platform, and two stop times. The assertions pin down the
 * sequence of vertices the graph produces and the path weight in seconds.
 */
package talveno.adventure.transport.gtfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.jgrapht.GraphPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.adventure.transport.ConcreteStopTime;

class TimetableGraphTest {

    @Test
    void routeOfATwoStopTripInAMadeUpFeed(@TempDir Path folder) throws IOException {
        // Service WD runs Monday to Friday through 2016, so the Wednesday used below falls inside
        // it and the trip runs that day.
        Files.writeString(folder.resolve("calendar.txt"),
                "\"service_id\",\"monday\",\"tuesday\",\"wednesday\",\"thursday\",\"friday\",\"saturday\",\"sunday\",\"start_date\",\"end_date\"\n"
                + "\"WD\",\"1\",\"1\",\"1\",\"1\",\"1\",\"0\",\"0\",\"20160101\",\"20161231\"\n");
        Files.writeString(folder.resolve("routes.txt"), "\"route_id\",\"agency_id\"\n\"R1\",\"NSWTrains\"\n");
        Files.writeString(folder.resolve("trips.txt"), "\"route_id\",\"service_id\",\"trip_id\"\n\"R1\",\"WD\",\"T1\"\n");
        Files.writeString(folder.resolve("stops.txt"),
                "\"stop_id\",\"stop_code\",\"stop_name\",\"stop_lat\",\"stop_lon\",\"location_type\",\"parent_station\",\"wheelchair_boarding\"\n"
                + "\"A\",\"\",\"Alpha\",\"-34.0\",\"151.0\",\"1\",\"\",\"1\"\n"
                + "\"A1\",\"\",\"Alpha 1\",\"-34.0\",\"151.0\",\"\",\"A\",\"1\"\n"
                + "\"B\",\"\",\"Beta\",\"-33.9\",\"151.1\",\"1\",\"\",\"1\"\n"
                + "\"B1\",\"\",\"Beta 1\",\"-33.9\",\"151.1\",\"\",\"B\",\"1\"\n");
        // The stop times name the platforms A1 and B1, while the route is asked between stations A
        // and B. The expected path shows the graph linking each station to its child platform.
        Files.writeString(folder.resolve("stop_times_trimmed.txt"),
                "\"trip_id\",\"arrival_time\",\"departure_time\",\"stop_id\"\n"
                + "\"T1\",\"08:00:00\",\"08:00:00\",\"A1\"\n"
                + "\"T1\",\"08:30:00\",\"08:31:00\",\"B1\"\n");
        GTFSLoader loader = new GTFSLoader(folder.toFile());

        // A Wednesday, an hour before the train.
        TimetableGraph graph = new TimetableGraph(loader, LocalDateTime.of(2016, 4, 13, 7, 0));
        GraphPath<ConcreteStopTime, TrainEdge> route = graph.getRoute(loader.getStation("A"), loader.getStation("B"));

        List<String> stops = route.getVertexList().stream().map(ConcreteStopTime::toString).collect(Collectors.toList());
        // The path starts at station Alpha at the query time and goes to the platform departure at
        // 08:00. It then reaches the platform arrival at 08:30 and ends at a Beta node with no
        // time, which prints as null.
        assertEquals(List.of("Alpha 2016-04-13T07:00 Arrival", "Alpha 1 2016-04-13T08:00 Departure",
                "Beta 1 2016-04-13T08:30 Arrival", "Beta null Arrival"), stops);
        // 90 minutes to the arrival, plus 1 for the edge into the finish node.
        assertEquals(90 * 60 + 1, route.getWeight());
    }
}
