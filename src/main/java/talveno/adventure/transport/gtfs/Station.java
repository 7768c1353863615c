package talveno.adventure.transport.gtfs;

/**
 * Defines a station.
 *
 * This class is identical but for readability is different from the base one
 */
public class Station extends Stop {
    public Station(String stopId, String name, String lat, String lon) {
        // The empty station id marks this stop as a station, as getStationId documents.
        super(stopId, name, lat, lon, "");
    }
}
