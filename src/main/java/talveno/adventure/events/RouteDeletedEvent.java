package talveno.adventure.events;

/**
 * Posted when a route has been removed from the adventure.
 */
public class RouteDeletedEvent {
}
