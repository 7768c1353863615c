package talveno.adventure.events;

/**
 * Posted when new map data has been added to the street map.
 */
public class MapExtendedEvent {
}
