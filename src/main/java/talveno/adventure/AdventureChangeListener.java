package talveno.adventure;

/**
 * Callbacks from Adventure. On an add or a delete, adventureChanged comes first, followed by
 * routeAdded or routeDeleted.
 */
public interface AdventureChangeListener {

    /**
     * Invoked when the adventure has changed in some way, such as routes being
     * added, deleted, reordered or edited.
     */
    void adventureChanged();

    /**
     * Invoked when a route has been added. As the main effect will be the adding of a row
     * to the routes table, a separate API is provided so one can do custom behaviours
     * in these circumstances.
     */
    void routeAdded();

    /**
     * Invoked when a route has been deleted. As the main effect will be the deleting of a row
     * from the routes table, a separate API is provided so one can do custom behaviours
     * in these circumstances.
     */
    void routeDeleted();
}
