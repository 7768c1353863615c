/*
 * Keeps one flag that says whether the adventure has unsaved changes. Any AdventureChangedEvent
 * sets it. A new or loaded adventure clears it, and so does any change of save file, including a
 * plain save.
 */
package talveno.adventure.persistence;

import com.google.common.eventbus.Subscribe;

import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.SaveFileChangedEvent;

public class UnsavedDataTracker {

    /**
     * Starts false, since a fresh tracker has seen no change.
     */
    private boolean adventureModified;

    public boolean isAdventureModified() {
        return adventureModified;
    }

    // -------------------------------------------------------------
    // Event Handlers
    // -------------------------------------------------------------

    @Subscribe
    public void handleNewAdventure(NewAdventureEvent event) {
        adventureModified = false;
    }

    @Subscribe
    public void handleAdventureChanged(AdventureChangedEvent event) {
        adventureModified = true;
    }

    @Subscribe
    public void handleSaveFileChanged(SaveFileChangedEvent event) {
        adventureModified = false;
    }
}
