package talveno.adventure.events;

import java.io.File;

/**
 * Posted when the file the adventure is saved to changes; the file is null for an unsaved adventure.
 */
public class SaveFileChangedEvent {
    private final File saveFile;

    public SaveFileChangedEvent(File saveFile) {
        this.saveFile = saveFile;
    }

    public File getSaveFile() {
        return saveFile;
    }
}
