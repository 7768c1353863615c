package talveno.adventure.events;

import talveno.osm.Street;

/**
 * Posted when the mouse moves over a street; the street is null when it is over none.
 */
public class MouseOverStreetEvent {
    private final Street street;

    public MouseOverStreetEvent(Street street) {
        this.street = street;
    }

    public Street getStreet() {
        return street;
    }
}
