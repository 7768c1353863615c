/*
 * Shows the itinerary of the selected route in an "Itinerary" tab and keeps it in step with the
 * adventure. Adventure changes, route table selections and new adventures all reload the panel
 * from the API's selected route. Choosing a section in the panel's table scrolls the map to that
 * section's bounding box.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.RouteSection;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.RouteTableSelectionEvent;

public class ItineraryPlugin implements AdventurePlugin {

    private RouteItineraryPanel routeItineraryPanel;
    private API api;

    @Override
    public void registerPlugin(final API api) {
        this.routeItineraryPanel = new RouteItineraryPanel();

        JTable routeTable = routeItineraryPanel.getRouteTable();

        routeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                RouteSection routeSection = routeItineraryPanel.getSelectedRouteSection();
                // A null section means nothing is selected, so there is nothing to scroll to.
                if (routeSection != null) {
                    api.scrollToBoundingBox(routeSection.boundingBox);
                }
            }
        });
        this.api = api;
        api.addTab("Itinerary", routeItineraryPanel);
        // Registration comes after the api field is set, because every event handler reads that
        // field through updateItinerary.
        api.registerEventListener(this);
    }

    private void updateItinerary() {
        routeItineraryPanel.setRoute(api.getSelectedRoute());
    }

    @Subscribe
    public void handleAdventureChangedEvent(AdventureChangedEvent event) {
        updateItinerary();
    }

    @Subscribe
    public void handleRouteSelectedEvent(RouteTableSelectionEvent event) {
        updateItinerary();
    }

    @Subscribe
    public void handleNewAdventureEvent(NewAdventureEvent event) {
        updateItinerary();
    }
}
