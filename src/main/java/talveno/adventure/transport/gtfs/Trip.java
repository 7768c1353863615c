/*
 * One trip's service id and its ordered stop times. The list is stored as given, in the same order
 * that the loader built it.
 */
package talveno.adventure.transport.gtfs;

import java.util.List;

public class Trip {
    
    private String serviceId;
    private String tripId;
    private List<StopTime> stops;

    public Trip(String serviceId, String tripId, List<StopTime> stops) {
        this.serviceId = serviceId;
        this.tripId = tripId;
        this.stops = stops;
    }

    public String getServiceId() {
        return serviceId;
    }

    public List<StopTime> getStops() {
        return stops;
    }
}
