package talveno.adventure.events;

import talveno.adventure.Adventure;

/**
 * Posted when a different adventure has become the current one.
 */
public class NewAdventureEvent {
    private final Adventure adventure;

    public NewAdventureEvent(Adventure adventure) {
        this.adventure = adventure;
    }

    public Adventure getAdventure() {
        return adventure;
    }
}
