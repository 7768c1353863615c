/*
 * Sends both the File menu's Exit Application item and the window's close button through
 * exitProgram. That method asks checkOKToLoseChanges first; only if the answer is yes does it
 * dispose the main window and post an ApplicationShutdownEvent, and otherwise nothing happens.
 */
package talveno.adventure.plugins;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.events.ApplicationShutdownEvent;

public class ExitApplicationPlugin implements AdventurePlugin {
    @Override
    public void registerPlugin(API api) {
        api.addMenuItem(API.MenuType.FILE, new JMenuItem(getExitProgramAction(api)));

        api.getTopLevelWindow().addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exitProgram(api);
            }
        });
    }

    private Action getExitProgramAction(API api) {
        return new AbstractAction("Exit Application") {
            @Override
            public void actionPerformed(ActionEvent e) {
                exitProgram(api);
            }
        };
    }

    private void exitProgram(API api) {
        if (api.checkOKToLoseChanges("Exiting now")) {
            // The window is disposed before the shutdown event is posted, so the event's listeners
            // run after the frame has gone.
            api.getTopLevelWindow().dispose();
            api.postEvent(new ApplicationShutdownEvent());
        }
    }

}
