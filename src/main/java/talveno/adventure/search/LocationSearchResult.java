package talveno.adventure.search;

import talveno.osm.GeoRectangle;
import talveno.osm.Location;

public class LocationSearchResult extends SearchResult {
    /**
     * The view is a 10,000 m box centred on the location, whatever the size of the place.
     */
    private static final int WINDOW_WIDTH_IN_METRES = 10_000;
    private Location location;
    
    public LocationSearchResult(Location location) {
        this.location = location;
    }
    
    @Override
    public String getName() {
        // This is null when the location has no name tag. SearchService only creates results for
        // named locations.
        return location.getTagValue("name");
    }
    
    @Override
    public String getType() {
        // When the place tag is missing, "location" is reported, e.g. "Oakwood (location)".
        String result = location.getTagValue("place");
        if(result == null) {
            result = "location";
        }
        return result;
    }
    
    /**
     * Some places can be quite small, but some are quite large.
     * Instead we will default to a width of 10KM around the location.
     *
     * @return  A reasonable window view to show for the result
     */
    @Override
    public GeoRectangle getViewWindow() {
        return GeoRectangle.getBoundingBoxFromCentre(
                location.getLatitude(),
                location.getLongitude(),
                WINDOW_WIDTH_IN_METRES
        );
    }
    
    public Location getLocation() {
        return location;
    }
}
