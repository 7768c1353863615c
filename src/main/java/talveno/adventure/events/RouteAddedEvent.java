package talveno.adventure.events;

/**
 * Posted when a route has been added to the adventure.
 */
public class RouteAddedEvent {
}
