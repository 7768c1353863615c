/*
 * Relays an Adventure's change callbacks onto a Guava EventBus and answers selection queries by
 * asking a RouteTablePanel. setAdventure must be called before getRoutes, and setRouteTablePanel
 * before getCurrentRoute or isInEditMode, because these read the stored fields directly.
 */
package talveno.adventure;

import com.google.common.eventbus.EventBus;

import java.util.List;

import talveno.adventure.client.RouteTablePanel;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.RouteAddedEvent;
import talveno.adventure.events.RouteDeletedEvent;

/**
 * Can expose events occurring in the Adventure class. Also is responsible for managing
 * the current Adventure.
 */
public class AdventureSource {

    private Adventure adventure;

    /**
     * Used to look up the selected route and whether editing is on.
     * */
    private RouteTablePanel routeTablePanel;

    private EventBus eventBus;

    public AdventureSource(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public List<Route> getRoutes() {
        return adventure.getRoutes();
    }

    public void setRouteTablePanel(RouteTablePanel routeTablePanel) {
        this.routeTablePanel = routeTablePanel;
    }

    public Route getCurrentRoute() {
        return routeTablePanel.getRouteTable().getSelectedRoute();
    }

    public boolean isInEditMode() {
        return routeTablePanel.isInEditMode();
    }

    public Adventure getAdventure() {
        return adventure;
    }

    public void setAdventure(Adventure adventure) {
        this.adventure = adventure;
        // Each call adds one listener to the given adventure, which maps each of its three
        // callbacks to a matching event. Guava's EventBus delivers to subscribers on the posting
        // thread, so handlers run inside the adventure's notification loop.
        adventure.addAdventureChangeListener(new AdventureChangeListener() {
            @Override
            public void adventureChanged() {
                eventBus.post(new AdventureChangedEvent());
            }

            @Override
            public void routeAdded() {
                eventBus.post(new RouteAddedEvent());
            }

            @Override
            public void routeDeleted() {
                eventBus.post(new RouteDeletedEvent());
            }
        });
    }
}
