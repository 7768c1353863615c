/*
 * Adds a View menu item that opens the OpenStreetMap website in the desktop browser at the map
 * panel's current view.
 */
package talveno.adventure.plugins;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.osm.Coordinate;

public class OpenStreetMapWebsitePlugin implements AdventurePlugin {

    @Override
    public void registerPlugin(final API api) {
        api.addMenuItem(API.MenuType.VIEW, new JMenuItem(getOpenInOpenStreetMapWebsite(api)));
    }

    private Action getOpenInOpenStreetMapWebsite(final API api) {
        return new AbstractAction("Open in www.openstreetmap.org") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Without Desktop support for browsing the action silently does nothing.
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    return;
                }

                Coordinate centreCoordinate
                        = api.getMapPanel().getBoundingBox().getCentreCoordinate();
                // The URL fragment holds the zoom and the latitude and longitude of the visible
                // area's centre. For example, zoom 15 at -34.43,151.23 gives
                // #map=15/-34.43/151.23.
                String url = "http://www.openstreetmap.org/#map="
                        + api.getMapPanel().getNavigationLocation().getZoom() + "/"
                        + centreCoordinate.getLatitude() + "/"
                        + centreCoordinate.getLongitude();
                Desktop desktop = Desktop.getDesktop();

                // A malformed URI is only printed to standard error. A failure to launch the
                // browser goes to the API's error notification.
                try {
                    desktop.browse(new URI(url));
                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                } catch (IOException e1) {
                    api.notifyError(e1);
                }
            }
        };
    }

}
