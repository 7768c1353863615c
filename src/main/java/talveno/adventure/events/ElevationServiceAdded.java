/*
 * Holds the elevation service that was added, set once at construction, for subscribers to read
 * back through its getter.
 */
package talveno.adventure.events;

import talveno.osm.elevation.ElevationService;

/**
 * Posted when an elevation service has been added.
 */
public class ElevationServiceAdded {
    private final ElevationService elevationService;

    public ElevationServiceAdded(ElevationService elevationService) {
        this.elevationService = elevationService;
    }

    public ElevationService getElevationService() {
        return elevationService;
    }
}
