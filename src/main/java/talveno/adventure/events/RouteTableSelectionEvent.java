package talveno.adventure.events;

import talveno.adventure.Route;

/**
 * Posted when a route is selected in the route table.
 */
public class RouteTableSelectionEvent {
    private final Route route;

    public RouteTableSelectionEvent(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }
}
