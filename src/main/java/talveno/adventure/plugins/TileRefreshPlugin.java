/*
 * Adds two View menu entries: an action that asks the map panel to refresh its maps, and a
 * checkbox that switches the tile date overlay on and off. The painter is registered at once but
 * draws only while the checkbox is selected.
 */
package talveno.adventure.plugins;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;

public class TileRefreshPlugin implements AdventurePlugin {
    @Override
    public void registerPlugin(API api) {
        api.addMenuItem(API.MenuType.VIEW, new JMenuItem(getRefreshMapAction(api)));
        addTileDatePainter(api);
    }

    private void addTileDatePainter(final API api) {
        final TileDatePainter tileDatePainter = new TileDatePainter(api.getAdventureSource(), api.getFileOSMTileCache());
        final JMenuItem menuItem = new JCheckBoxMenuItem("Map tile info");
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The painter follows the checkbox, and the repaint shows or hides the overlay at
                // once instead of on the next redraw.
                tileDatePainter.setEnabled(menuItem.isSelected());
                api.repaint();
            }
        });
        api.addMenuItem(API.MenuType.VIEW, menuItem);
        api.addMapPanelPainter(tileDatePainter);
    }

    private Action getRefreshMapAction(final API api) {
        return new AbstractAction("Refresh Maps on screen") {
            @Override
            public void actionPerformed(ActionEvent e) {
                api.getMapPanel().refreshMaps();
            }
        };
    }
}
