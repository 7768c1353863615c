package talveno.adventure.search;

import talveno.osm.GeoRectangle;

/**
 * A generic search result which the UI can interpret to
 * understand what to show to the user to answer their question
 * in the GUI.
 *
 */
public abstract class SearchResult {
    
    public abstract String getName();
    
    public abstract String getType();
    
    /**
     * The bounding box of the entire search result.
     *
     * @return  The bounding box which will be viewed on the map when the result is selected.
     */
    public abstract GeoRectangle getViewWindow();
    
    @Override
    public String toString() {
        // Gives "name (type)", e.g. "High Street (residential)".
        return getName() + " (" + getType() + ")";
    }
}
