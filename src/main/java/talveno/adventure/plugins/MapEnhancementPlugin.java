/*
 * Adds the points-of-interest and fire-trail painters to the map. A View menu check box turns both
 * painters on or off together, with a repaint after each change.
 */
package talveno.adventure.plugins;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;

public class MapEnhancementPlugin implements AdventurePlugin {

    @Override
    public void registerPlugin(final API api) {
        final PointsOfInterestPainter pointsOfInterestPainter
                = new PointsOfInterestPainter(api.getAdventureSource());
        api.addMapPanelPainter(pointsOfInterestPainter);
        final FireTrailPainter fireTrailPainter = new FireTrailPainter(api.getAdventureSource());
        api.addMapPanelPainter(fireTrailPainter);

        final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem("Map Enhancements");
        // This runs before the listener is attached, so it does not change the painters' starting
        // state.
        menuItem.setSelected(true);
        // A ChangeListener fires on every change of the button model, such as hover or press, not
        // only on toggling. Each time, it re-applies the current selection to both painters and
        // repaints.
        menuItem.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                pointsOfInterestPainter.setEnabled(menuItem.isSelected());
                fireTrailPainter.setEnabled(menuItem.isSelected());
                api.repaint();
            }
        });
        api.addMenuItem(API.MenuType.VIEW, menuItem);
    }

}
