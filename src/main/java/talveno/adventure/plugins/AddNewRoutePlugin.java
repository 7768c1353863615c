/*
 * Adds a route-table action and a left-click map listener that both start a new route, named by
 * getNewRouteName. When the adventure's street map is still empty, a route can't be added yet, so
 * addFirstTileToMap first downloads a tile at the map centre and adds the route only once that
 * succeeds. When the map already has data, the route is added straight away. registerPlugin must
 * run first, because it stores the API that the dialog and error callbacks read.
 */
package talveno.adventure.plugins;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.osm.mappanel.MapPanelMouseAdapter;

/**
 * Optionally prompt to give a new route a name and add to the 'routes' list.
 * If this is the first route
 * (and therefore no tiles have been downloaded) then add the first tile to the
 * map.
 *
 */
public class AddNewRoutePlugin implements AdventurePlugin {

    /**
     * While this is false, getNewRouteName returns the fixed name "New Route" without showing a
     * dialog, so the null (cancelled) checks below never fire.
     */
    private final static boolean PROMPT_FOR_ROUTE_NAME = false;

    /**
     * Set by registerPlugin and read by promptForNewRouteName and getNoInternetCallback, which
     * take no API parameter.
     */
    private API api;

    @Override
    public void registerPlugin(final API api)  {
        this.api = api;

        api.addRouteTableAction(getAddNewRouteAction(api));
        api.getMapPanel().addMapPanelMouseListener(getStartNewRouteMouseListener(api));
    }

    private Action getAddNewRouteAction(final API api) {
        return new AbstractAction("Add new Route",
                new ImageIcon(getClass().getResource("/images/icons_plus.png"))) {

            public void actionPerformed(ActionEvent e) {

                String routeName = getNewRouteName();
                if (routeName == null) return;  //user has cancelled

                // With no map data, the route is created only inside the tile-download success
                // callback, not here.
                if (api.getAdventure().getStreetMap().isEmpty()) {
                    addFirstTileToMap(api, routeName);
                } else {
                    api.getAdventure().addNewRoute(routeName);
                }
            }
        };
    }

    private MapPanelMouseAdapter getStartNewRouteMouseListener(final API api) {
        return new MapPanelMouseAdapter() {

            public void mouseClicked(double latitude, double longitude, MouseEvent mouseEvent) {
                // Only the left button starts a route; other buttons are ignored.
                if (mouseEvent.getButton()!=MouseEvent.BUTTON1) return;

                if (api.getAdventure().getStreetMap().isEmpty()) {
                    String routeName = getNewRouteName();
                    if (routeName != null) {
                        addFirstTileToMap(api, routeName);
                    }
                } else if (!api.getAdventure().getStreetMap().isEmpty() &&
                        !api.getAdventureSource().isInEditMode()) {
                    String routeName = getNewRouteName();
                    if (routeName != null) {
                        api.getAdventure().addNewRoute(routeName);
                    }
                }
            }
        };
    }

    private String getNewRouteName() {
        return PROMPT_FOR_ROUTE_NAME ? promptForNewRouteName() : "New Route";
    }

    private String promptForNewRouteName() {
        return JOptionPane.showInputDialog(api.getTopLevelWindow(), "Enter a name for the new Route", "New Route");
    }

    /**
     * The success callback adds the route only if the adventure still has no routes, so a success
     * arriving after routes already exist does not add another one.
     */
    private void addFirstTileToMap(final API api, final String routeName) {
        Runnable onSuccess = new Runnable() {
            public void run() {
                if (api.getAdventure().getRoutes().isEmpty()) {
                    api.getAdventure().addNewRoute(routeName);
                }
            }
        };

        // Downloads the tile around the current map centre, then runs onSuccess or the no-internet
        // callback.
        api.getAdventureState().addNewTile(
                api.getTopLevelWindow(),
                api.getMapPanel().getCentreCoordinate(),
                onSuccess,
                getNoInternetCallback());
    }

    /**
     * Reports a failed download through api.notifyError instead of throwing on the caller's
     * thread.
     */
    private Runnable getNoInternetCallback() {
        return new Runnable() {
            public void run() {
                api.notifyError(new RuntimeException("Map Data could not be downloaded. Check your internet connection"));
            }
        };
    }
}
