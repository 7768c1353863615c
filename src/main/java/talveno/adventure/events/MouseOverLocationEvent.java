package talveno.adventure.events;

import talveno.osm.Location;

/**
 * Posted when the mouse is over a location.
 */
public class MouseOverLocationEvent {
    private final Location location;

    public MouseOverLocationEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
