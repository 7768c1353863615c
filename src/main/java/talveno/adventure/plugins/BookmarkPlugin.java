/*
 * Lets the user save named map locations and jump back to them later. A map popup action asks for
 * a name and stores the clicked coordinate; a View menu item, bound to Ctrl+B, lists the saved
 * bookmarks and scrolls the map to the chosen one. All bookmarks are kept as one JSON string under
 * a single user-preferences key. Every change reads the whole list, changes it and writes it back.
 * registerPlugin must run first, because it stores the API that every other method uses.
 */
package talveno.adventure.plugins;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.awt.event.ActionEvent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;

/**
 * A plugin so that the user can flag a location on the map and easily return to it
 * later.
 *
 */
public class BookmarkPlugin implements AdventurePlugin {

    private API api;
    /**
     * Preference key whose value is the JSON array of every saved bookmark.
     */
    private static final String BOOKMARKS_KEY = "LocationBookmarks";

    @Override
    public void registerPlugin(final API api) {
        this.api = api;
        api.addMapAction(getCreateBookmarkAction());
        api.addMenuItem(API.MenuType.VIEW, getGotoBookmarkAction());
    }

    private JMenuItem getGotoBookmarkAction() {
        JMenuItem result = new JMenuItem(new AbstractAction("Goto Bookmark...") {
            public void actionPerformed(ActionEvent e) {
                List<LocationBookmark> bookmarks = readBookmarks();
                // With no saved bookmarks the dialog is skipped entirely, so bookmarks.get(0)
                // below is never reached on an empty list.
                if (bookmarks.isEmpty()) {
                    return;
                }

                // Passing an array of choices makes the dialog show a selection list instead of a
                // text field; each entry is labelled by LocationBookmark.toString, and it returns
                // null on cancel.
                LocationBookmark selected = (LocationBookmark) JOptionPane
                        .showInputDialog(api.getTopLevelWindow(),
                                "Select Bookmark", "Select Bookmark", JOptionPane.PLAIN_MESSAGE, null,
                                bookmarks.toArray(), bookmarks.get(0));
                if (selected!=null) {
                    Coordinate targetCoordinate = selected.coordinate;
                    // The chosen coordinate becomes the centre of a bounding box of size 2000, and
                    // the map scrolls to fit that box.
                    GeoRectangle area = GeoRectangle.getBoundingBoxFromCentre(
                            targetCoordinate.getLatitude(),
                            targetCoordinate.getLongitude(), 2000);
                    api.scrollToBoundingBox(area);
                }
            }
        });
        result.setAccelerator(KeyStroke.getKeyStroke("ctrl B"));
        return result;
    }

    private Action getCreateBookmarkAction() {
        return new AbstractAction("Add Bookmark...") {
            public void actionPerformed(ActionEvent e) {
                // The coordinate is copied from the map panel before the modal name dialog opens,
                // and that copy is what gets stored.
                CoordinateImpl coordinatePressed = new CoordinateImpl(api.getMapPanel().getPopupMenuTriggerCoordinate());
                String bookmarkName = JOptionPane.
                        showInputDialog(api.getTopLevelWindow(), "Enter a name for the bookmark");
                // Null means the dialog was cancelled; an empty name is still accepted and saved.
                if (bookmarkName==null) {
                    return;
                }

                addBookmark(bookmarkName, coordinatePressed);
            }
        };
    }

    /**
     * Appends without checking names, so two bookmarks with the same description are both stored,
     * even though equals treats them as equal.
     */
    private void addBookmark(String bookmarkName, CoordinateImpl coordinate) {
        List<LocationBookmark> existingBookmarks = readBookmarks();
        existingBookmarks.add(new LocationBookmark(bookmarkName, coordinate));
        saveBookmarks(existingBookmarks);
    }

    private void saveBookmarks(List<LocationBookmark> bookmarks) {
        // Gson writes the description and coordinate fields of each bookmark into a JSON array.
        String gsonString = new Gson().toJson(bookmarks);
        api.getUserPreferencesService().getPreferences().put(BOOKMARKS_KEY, gsonString);
    }

    private List<LocationBookmark> readBookmarks() {
        String savedData = api.getUserPreferencesService().getPreferences().
                get(BOOKMARKS_KEY, null);
        // A missing key yields a new, modifiable empty list, so addBookmark can append to it.
        if (savedData==null) {
            return new ArrayList<LocationBookmark>();
        }

        // The TypeToken keeps the generic element type, so Gson builds LocationBookmark objects
        // rather than untyped maps.
        Type listType = new TypeToken<ArrayList<LocationBookmark>>(){}.getType();
        List<LocationBookmark> result = new Gson().fromJson(savedData, listType);
        // Sorting by description gives the selection dialog alphabetical, case-sensitive order
        // (String.compareTo puts capital letters before lower-case ones).
        Collections.sort(result);
        return result;
    }

    /**
     * Equality, hashing and ordering all use only the description and ignore the coordinate;
     * toString supplies the label shown in the selection dialog.
     */
    private static class LocationBookmark implements Comparable<LocationBookmark> {
        String description;
        CoordinateImpl coordinate;

        private LocationBookmark(String description, CoordinateImpl coordinate) {
            this.description = description;
            this.coordinate = coordinate;
        }

        @Override
        public String toString() {
            return description;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LocationBookmark that = (LocationBookmark) o;
            return description.equals(that.description);
        }

        @Override
        public int hashCode() {
            return Objects.hash(description);
        }

        public int compareTo(LocationBookmark o) {
            return description.compareTo(o.description);
        }
    }
}
