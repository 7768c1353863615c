/*
 * Runs the adventure file dialogs. chooseSaveFile opens a chooser at the remembered save folder,
 * appends the ".adv" extension when it is missing, and asks before overwriting an existing file;
 * it returns null whenever the user backs out. handleSaveFileChanged, driven by the event bus,
 * stores the saved file's folder, which later chooseSaveFile calls start from, and adds the file
 * to the recent files.
 */
package talveno.adventure.client;

import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import talveno.adventure.API;
import talveno.adventure.UserPreferencesService;
import talveno.adventure.events.SaveFileChangedEvent;

/**
 * Chooses adventure files and keeps track of the last used save folder
 * and the recent files.
 */
public class SaveFolderTracker {
    private static final String ADVENTURE_FILE_EXTENSION = ".adv";
    private UserPreferencesService userPreferencesService;

    public SaveFolderTracker(UserPreferencesService userPreferencesService) {
        this.userPreferencesService = userPreferencesService;
    }

    public File chooseSaveFile(Component parentWindow) {
        File saveFolder = this.userPreferencesService.getSaveFolder();
        File saveFile = chooseAdventureFile(parentWindow, saveFolder, "Save");

        if (saveFile == null) return null;

        // Applied before the existence check, so the overwrite prompt tests the name that will
        // actually be written.
        saveFile = enforceFileExtension(saveFile, ADVENTURE_FILE_EXTENSION);

        if(saveFile.exists())
        {
            int confirm = JOptionPane.showConfirmDialog(parentWindow, "File already exists. Overwrite?", "Save as...", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            // OK_OPTION and YES_OPTION share a value, so only OK continues; cancelling or closing
            // the dialog returns null.
            if(confirm != JOptionPane.YES_OPTION){
                return null;
            }
        }
        return saveFile;
    }

    /**
     * Returns the selected file, or null if the dialog is not approved; no extension is added
     * here.
     */
    public static File chooseAdventureFile(Component parentWindow, File saveFolder, String buttonText) {
        JFileChooser chooser = API.createFileChooser(saveFolder);

        FileFilter fileFilter = new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                // Directories pass the filter so the user can browse into folders.
                return f.isDirectory() || f.getName().toLowerCase().endsWith(ADVENTURE_FILE_EXTENSION);
            }
            @Override
            public String getDescription()
            {
                return "Adventure Plan files (*" + ADVENTURE_FILE_EXTENSION + ")";
            }
        };
        chooser.addChoosableFileFilter(fileFilter);
        chooser.setFileFilter(fileFilter);

        int dialogResult = chooser.showDialog(parentWindow, buttonText);
        File result = null;
        if (dialogResult == JFileChooser.APPROVE_OPTION) {
            result = chooser.getSelectedFile();
        }
        return result;
    }

    private File enforceFileExtension(File file, String extension) {
        File result = file;
        // This check ignores case, like the chooser filter, so "trip.ADV" stays "trip.ADV".
        if (!file.getName().toLowerCase().endsWith(extension))
            result = new File(file.getParent(), file.getName() + extension);
        return result;
    }

    @Subscribe
    public void handleSaveFileChanged(SaveFileChangedEvent event) {
        // A null save file leaves the preferences untouched.
        if (event.getSaveFile() != null) {
            userPreferencesService.setSaveFolder(event.getSaveFile().getParentFile());
            userPreferencesService.addRecentFile(event.getSaveFile());
        }
    }
}
