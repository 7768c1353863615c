package talveno.adventure.plugins;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;

/**
 * Adds the distance scale painter, starting from the saved user preference, together with a View
 * menu checkbox that turns it on or off. Each toggle updates the painter, saves the choice to
 * preferences and repaints the window.
 */
public class DistanceScalePlugin implements AdventurePlugin {

    public void registerPlugin(API api) {
        DistanceScalePainter distanceScalePainter =
                new DistanceScalePainter(api.getUserPreferencesService().isShowDistanceScale());
        api.addMapPanelPainter(distanceScalePainter);
        api.addMenuItem(API.MenuType.VIEW,
                getViewDistanceScaleAction(distanceScalePainter, api));
    }

    private JMenuItem getViewDistanceScaleAction(final DistanceScalePainter distanceScalePainter, final API api) {
        final JCheckBoxMenuItem result = new JCheckBoxMenuItem("Distance Scale");
        result.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                distanceScalePainter.setEnabled(result.isSelected());
                api.getUserPreferencesService().setShowDistanceScale(result.isSelected());
                api.getTopLevelWindow().repaint();
            }
        });

        // setSelected does not fire ActionEvents, so syncing the checkbox here does not write the
        // preference back or trigger a repaint.
        result.setSelected(distanceScalePainter.isEnabled());

        return result;
    }
}
