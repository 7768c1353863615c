package talveno.adventure.events;

/**
 * Posted when elevations have been downloaded and routes re-measured.
 */
public class ElevationsDownloadEvent {
}
