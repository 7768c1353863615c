/*
 * Saves each map navigation change into user preferences as the last location. registerPlugin
 * takes the preferences service before adding itself as a navigation listener, so locationChanged
 * always has a service to write to.
 */
package talveno.adventure.plugins;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.UserPreferencesService;
import talveno.osm.mappanel.NavigationListener;
import talveno.osm.mappanel.NavigationLocation;

/**
 * Plugin for tracking the last map position appearing in the MapPanel
 */
public class LastLocationTrackerPlugin implements AdventurePlugin,
        NavigationListener {

    private UserPreferencesService userPreferencesService;

    @Override
    public void registerPlugin(API api) {
        userPreferencesService = api.getUserPreferencesService();
        api.getMapPanel().addNavigationListener(this);
    }

    @Override
    public void locationChanged(NavigationLocation navigationLocation) {
        userPreferencesService.setLastLocation(navigationLocation);
    }

}
