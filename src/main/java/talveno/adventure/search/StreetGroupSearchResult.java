package talveno.adventure.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import talveno.osm.GeoRectangle;
import talveno.osm.Street;

/**
 * Groups together collections of streets into a single search
 * result which will make it easier to view and interact with.
 */
public class StreetGroupSearchResult extends SearchResult {
    private String highwayDescription;
    private String name;
    /**
     * Holds one bounding box per added street, in the same order as the streets list.
     */
    private List<GeoRectangle> geoRectangles;
    private List<Street> streets;
    
    /**
     * This only sets the name and type that every later street must match. The street itself is
     * not added.
     */
    public StreetGroupSearchResult(Street street) {
        name = street.getName();
        highwayDescription = street.getHighwayDescription();
        
        geoRectangles = new ArrayList<>();
        streets = new ArrayList<>();
    }
    
    /**
     * Checks if a streets has the same name and
     * type of highway.
     *
     * @param street  The street to check for grouping
     * @return  True if the street is to be added to this search result.
     */
    private boolean matches(Street street) {
        if(street.getName().equals(name) && street.getHighwayDescription().equals(highwayDescription)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Adds the street to this result.
     *
     * @throws IllegalArgumentException  If this result is not similar to the added street.
     */
    public void addStreet(Street street) {
        if(!matches(street)) {
            throw new IllegalArgumentException("Does not match street");
        }
        
        streets.add(street);
        
        // The view window is the box around all the per-street boxes.
        geoRectangles.add(GeoRectangle.getBoundingBox(street.getAllLocations()));
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String getType() {
        return highwayDescription;
    }
    
    @Override
    public GeoRectangle getViewWindow() {
        return GeoRectangle.getBoundingBoxFromGeoRectangles(geoRectangles);
    }
    
    public List<Street> getStreets() {
        // Returns a read-only view, so streets can only be added through addStreet.
        return Collections.unmodifiableList(streets);
    }
}
