/*
 * Holds one GTFS stop's id, name, parent station id and parsed coordinate. Identity rests on the
 * stop id alone, which lets graphs and maps merge separate instances of the same stop.
 */
package talveno.adventure.transport.gtfs;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;

public class Stop {
    private String stopId;
    private String stationId;
    private String name;
    private Coordinate location;

    public Stop(String stopId, String name, String lat, String lon, String stationId) {
        if(stopId == null) {
            throw new NullPointerException("stopId");
        }
        this.stopId = stopId;
        this.name = name;
        // Latitude and longitude arrive as text, and Double.parseDouble throws
        // NumberFormatException if either is non-numeric.
        location = new CoordinateImpl(Double.parseDouble(lat), Double.parseDouble(lon));
        this.stationId = stationId;
    }

    public String getStopId() {
        return stopId;
    }

    /**
     * @return The id of the station associated with this stop or an empty string if it is a station
     */
    public String getStationId() {
        return stationId;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means that a Station and a Stop with the same id are never equal.
        if (o == null || getClass() != o.getClass()) return false;

        Stop stop = (Stop) o;

        if (!stopId.equals(stop.stopId)) return false;

        return true;
    }

    public Coordinate getLocation() {
        return location;
    }

    @Override
    public int hashCode() {
        return stopId.hashCode();
    }
}
