/*
 * Sets the main window title to "Adventure Plan", the software version, a dash, and then the save
 * file's name or "New Adventure". The title is refreshed on each SaveFileChangedEvent. The version
 * is read once, at registration, from the /version.txt classpath resource, and is empty if the
 * resource is missing or cannot be read.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.events.SaveFileChangedEvent;

/**
 * Updates the frame title with the software version and the current save file name.
 */
public class FrameTitlePlugin implements AdventurePlugin {
    private String softwareVersion;
    /**
     * Kept so that the event handler can reach the window after registration.
     */
    private API api;

    @Override
    public void registerPlugin(API api) {
        this.api = api;
        softwareVersion = readSoftwareVersion();
        // Null means no save file yet, so the title ends in "New Adventure".
        setFrameTitle(null);
        api.registerEventListener(this);
    }

    private void setFrameTitle(File saveFile) {
        String title = "Adventure Plan " + softwareVersion + " - ";
        if (saveFile != null) {
            // Example: version "1.2" and a file named trip.adv give "Adventure Plan 1.2 -
            // trip.adv".
            title += saveFile.getName();
        } else {
            title += "New Adventure";
        }
        api.getTopLevelWindow().setTitle(title);
    }

    private String readSoftwareVersion() {
        InputStream resourceAsStream = getClass().getResourceAsStream("/version.txt");
        String versionText = "";
        if (resourceAsStream != null) {
            // Try-with-resources closes the reader, and with it the resource stream, even when
            // reading fails.
            try (InputStreamReader reader = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8)) {
                // The whole resource text goes into the title as read, without trimming.
                versionText = CharStreams.toString(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("version file not found");
        }
        return versionText;
    }

    @Subscribe
    public void handleSaveFileChanged(SaveFileChangedEvent event) {
        setFrameTitle(event.getSaveFile());
    }
}
