/*
 * Puts the adventure lifecycle commands on the File menu: new, reopen from recent files, open,
 * save and save as. It also adds a map data refresh to the View menu, and all of these delegate to
 * the shared AdventureState. Actions that replace the current adventure first ask the API whether
 * unsaved changes may be lost, and failures go to the API's error notification. The Reopen submenu
 * is built from the preferences' recent-file list at registration and rebuilt whenever a
 * SaveFileChangedEvent arrives.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.UserPreferencesService;
import talveno.adventure.client.SaveFolderTracker;
import talveno.adventure.events.SaveFileChangedEvent;
import talveno.adventure.persistence.AdventureState;

public class LoadAndSavePlugin implements AdventurePlugin {

    private UserPreferencesService userPreferencesService;
    private JMenu recentFilesMenu;
    private AdventureState adventureState;
    private API api;

    @Override
    public void registerPlugin(final API api) {
        this.userPreferencesService = api.getUserPreferencesService();
        this.adventureState = api.getAdventureState();

        // The submenu is created empty here and filled by updateRecentFilesMenu.
        recentFilesMenu = new JMenu("Reopen");
        recentFilesMenu.setMnemonic('R');
        api.addMenuItem(API.MenuType.FILE, new JMenuItem(getNewAdventureAction()));
        api.addMenuItem(API.MenuType.FILE, recentFilesMenu);
        api.addMenuItem(API.MenuType.FILE, new JMenuItem(getLoadAdventureAction()));
        // getSaveAdventureAction already returns a menu item carrying the Ctrl+S accelerator, so
        // it is added without wrapping.
        api.addMenuItem(API.MenuType.FILE, (getSaveAdventureAction()));
        api.addMenuItem(API.MenuType.FILE, new JMenuItem(getSaveAdventureAsAction()));

        api.addMenuItem(API.MenuType.VIEW, new JMenuItem(getRefreshTilesAction()));

        updateRecentFilesMenu();

        // The frame's close button no longer closes or hides the frame on its own.
        api.getTopLevelWindow().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // The menu actions read api only when triggered, so setting it after the menus are built
        // works. Event registration follows so that handlers see it set.
        this.api = api;
        api.registerEventListener(this);
    }

    private Action getNewAdventureAction() {
         return new AbstractAction("New Adventure") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!api.checkOKToLoseChanges("Starting a new Adventure")) {
                    return;
                }
                // The new adventure uses the mobility type last stored in preferences.
                adventureState.startNewAdventure(userPreferencesService.getMostRecentMobilityType());
            }
        };
    }

    private Action getLoadAdventureAction() {
        return new AbstractAction("Open...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                File file = SaveFolderTracker.chooseAdventureFile(api.getTopLevelWindow(),
                        userPreferencesService.getSaveFolder(), "Open");
                if (file == null) {
                    return;
                }
                // The folder is remembered as soon as a file is chosen, even if the user then
                // declines to lose unsaved changes.
                userPreferencesService.setSaveFolder(file.getParentFile());
                if (!api.checkOKToLoseChanges("Opening another Adventure")) {
                    return;
                }
                try {
                    // Errors arrive two ways: thrown from loadAdventure, or reported through the
                    // error handler. Both end in api.notifyError.
                    adventureState.loadAdventure(api.getTopLevelWindow(),
                            file, getErrorHandler());
                } catch (Exception e1) {
                    api.notifyError(e1);
                }
            }
        };
    }

    private AdventureState.ErrorHandler getErrorHandler() {
        return new AdventureState.ErrorHandler() {
            @Override
            public void handleError(Throwable e) {
                api.notifyError(e);
            }
        };
    }

    private JMenuItem getSaveAdventureAction() {
        JMenuItem result = new JMenuItem("Save");
        result.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Adventure adventure = api.getAdventure();
                    // An adventure that has never been saved has no save file, so Save falls back
                    // to Save As and its dialog.
                    if (adventure.getSaveFile() == null) {
                        adventureState.saveAdventureAs(adventure,
                                api.getTopLevelWindow());
                    } else {
                        adventureState.saveAdventure(adventure, adventure.getSaveFile());
                    }
                } catch (Exception e1) {
                    api.notifyError(e1);
                }
            }
        });
        result.setAccelerator(KeyStroke.getKeyStroke("ctrl S"));
        return result;
    }

    private Action getSaveAdventureAsAction() {
        return new AbstractAction("Save as...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    adventureState.saveAdventureAs(api.getAdventure(),
                            api.getTopLevelWindow());
                } catch (Exception e1) {
                    api.notifyError(e1);
                }
            }
        };
    }
    private Action getRefreshTilesAction() {
        return new AbstractAction("Refresh Map Data") {
                    @Override
            public void actionPerformed(ActionEvent e) {
                // Refreshes only the area currently visible in the map panel.
                adventureState.refreshTiles(api.getMapPanel().getBoundingBox());
            }
        };
    }

    private void updateRecentFilesMenu() {
        // The list is read on the calling thread, while the menu is rebuilt later on the Swing
        // event thread.
        List<File> recentFiles = userPreferencesService.getRecentFiles();
        SwingUtilities.invokeLater(() -> {
            // Clearing first keeps entries from piling up across rebuilds.
            recentFilesMenu.removeAll();
            for (final File file : recentFiles) {
                // Each entry is labelled with the file's absolute path. Unlike Open, choosing an
                // entry does not change the save folder.
                Action openFile = new AbstractAction(file.getAbsolutePath()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (!api.checkOKToLoseChanges(
                                "Opening another Adventure")) {
                            return;
                        }
                        try {
                            adventureState.loadAdventure(api.getTopLevelWindow(),
                                    file, getErrorHandler());
                        } catch (Exception e1) {
                            api.notifyError(e1);
                        }
                    }
                };
                recentFilesMenu.add(openFile);
            }
        });
    }

    @Subscribe
    public void handleSaveFileChanged(SaveFileChangedEvent event)  {
        updateRecentFilesMenu();
    }


}
