/*
 * Wraps one Street as a search result, reading its name, highway description and extent from the
 * street. Equality and hash code use only name and type, so different streets sharing both count
 * as equal; SearchService uses this as a HashMap key to gather them into one group.
 */
package talveno.adventure.search;

import talveno.osm.GeoRectangle;
import talveno.osm.Street;

public class StreetSearchResult extends SearchResult {
    private Street street;
    
    public StreetSearchResult(Street street) {
        this.street = street;
    }
    
    @Override
    public String getName() {
        return street.getName();
    }
    
    @Override
    public String getType() {
        return street.getHighwayDescription();
    }
    
    /**
     * A GeoRectangle representing the View of the street.
     * (i.e. where the Street exists).
     *
     * @return  Initial view which contains the streets
     */
    @Override
    public GeoRectangle getViewWindow() {
        return GeoRectangle.getBoundingBox(street.getAllLocations());
    }
    
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        StreetSearchResult that = (StreetSearchResult) o;
        return getName().equals(that.getName()) && getType().equals(that.getType());
    }
    
    @Override
    public int hashCode() {
        return (getName().hashCode() * 17 + getType().hashCode());
    }
    
    @Override
    public String toString() {
        // Appends the OSM id, which equality ignores, so equal results can be told apart when
        // printed.
        return super.toString() + " OSM=" + street.getId();
    }
    
    public Street getStreet() {
        return street;
    }
}
