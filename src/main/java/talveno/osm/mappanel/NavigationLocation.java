package talveno.osm.mappanel;

/** A map view: the latitude and longitude of its top-left corner and its slippy map zoom. */
public class NavigationLocation {
    private final double lat;
    private final double lng;
    private final int zoom;

    public NavigationLocation(double lat, double lng, int zoom) {
        this.lat = lat;
        this.lng = lng;
        this.zoom = zoom;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public String toString() {
        return lat + "," + lng + " zoom " + zoom;
    }
}
