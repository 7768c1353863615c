/*
 * Provides an Edit menu Undo entry, bound to Ctrl+Z, that undoes the last step of the selected
 * route's walk. It subscribes on the event bus to adventure changes and route selection changes
 * and after each one relabels the item as "Undo " plus the current undo description, or disables
 * it when there is none. registerPlugin must run before any event arrives, since both handlers
 * read the api and undoMenuItem fields.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.WalkCompiler;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.RouteTableSelectionEvent;

public class UndoMenuPlugin implements AdventurePlugin {
    private API api;
    private JMenuItem undoMenuItem;

    @Override
    public void registerPlugin(API api) {
        this.api = api;
        undoMenuItem = getUndoAction(api);
        api.addMenuItem(API.MenuType.EDIT, undoMenuItem);
        // Registered last, after api and undoMenuItem are set, because the handlers use both.
        api.registerEventListener(this);
    }

    private JMenuItem getUndoAction(final API api) {
        final JMenuItem undoMenuItem = new JMenuItem("Undo");
        undoMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no selected route the command does nothing.
                if (api.getSelectedRoute() == null) {
                    return;
                }
                api.getSelectedRoute().getWalkCompiler().undo();
            }
        });
        undoMenuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl Z"));
        // Stays disabled until an event supplies an undo description.
        undoMenuItem.setEnabled(false);
        return undoMenuItem;
    }

    @Subscribe
    public void handleAdventureChangedEvent(AdventureChangedEvent event) {
        updateUndoMenuItem();
    }

    private void updateUndoMenuItem() {
        String undoDescription = null;
        if (api.getSelectedRoute() != null) {
            WalkCompiler walkCompiler = api.getSelectedRoute().getWalkCompiler();
            undoDescription = walkCompiler != null ? walkCompiler.getCurrentUndoDescription() : null;
        }
        final String finalUndoDescription = undoDescription;
        // The description is read on the thread delivering the event, but the menu item is changed
        // on the Swing event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            if (finalUndoDescription == null) {
                undoMenuItem.setText("Undo");
                undoMenuItem.setEnabled(false);
            } else {
                undoMenuItem.setText("Undo " + finalUndoDescription);
                undoMenuItem.setEnabled(true);
            }
        });
    }

    @Subscribe
    public void handleRouteSelectedEvent(RouteTableSelectionEvent event) {
        updateUndoMenuItem();
    }
}
