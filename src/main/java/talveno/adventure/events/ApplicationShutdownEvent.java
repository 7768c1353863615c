package talveno.adventure.events;

/**
 * Posted just before the application exits.
 */
public class ApplicationShutdownEvent {
}
