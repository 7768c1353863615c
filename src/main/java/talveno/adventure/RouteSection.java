/*
 * A plain record of one stretch of a route, built by RouteSectionGenerator for consecutive streets
 * that share a description. It carries the stretch's distances along the route, an elevation
 * summary, a bounding box and the streets. All fields are public and mutable.
 */
package talveno.adventure;

import java.util.List;

import talveno.osm.GeoRectangle;
import talveno.osm.Street;

public class RouteSection
{
    public String label; // e.g. "Brooke's Hill"
    public double startDistance; // Cumulative distance in km from start of route to start of section
    public double endDistance; // Cumulative distance in km
    /**
     * Elevations come straight from location data; RouteSectionGenerator treats negative values as
     * missing.
     */
    public int endElevation;
    public int startElevation;
    public int minimumElevation;
    public int totalClimb;
    public int totalDescent;
    public GeoRectangle boundingBox;
    public List<Street> streets;
    public String type; // e.g "unsealed track"

    public RouteSection(String label, String type, double startDistanceInMetres, double endDistanceInMetres, int startElevation, int endElevation, int minimumElevation, int totalClimb, int totalDescent, GeoRectangle boundingBox, List<Street> streets)
    {
        this.label = label;
        this.type = type;
        // The constructor takes metres but stores kilometres: a start of 2500 m and an end of 4000
        // m are stored as 2.5 and 4.0.
        this.startDistance = startDistanceInMetres / 1000;
        this.endDistance = endDistanceInMetres / 1000;
        this.startElevation = startElevation;
        this.endElevation = endElevation;
        this.minimumElevation = minimumElevation;
        this.boundingBox = boundingBox;
        this.streets = streets;
        this.totalClimb = totalClimb;
        this.totalDescent = totalDescent;
    }

    /**
     * With the values above, the length is 4.0 − 2.5 = 1.5 km.
     */
    public double getLengthInKm()
    {
        return this.endDistance - this.startDistance;
    }

    public GeoRectangle getBoundingBox()
    {
        return boundingBox;
    }

}
