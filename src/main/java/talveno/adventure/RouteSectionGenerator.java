/*
 * Splits an ordered street list into sections, starting a new one whenever a street's description
 * differs from that of the current section's first street. It visits every location of every
 * street once, accumulating point-to-point distance, climb, descent and minimum elevation. At each
 * change, and at the end, these are flushed into a RouteSection and the per-section totals reset.
 * Distance keeps growing across sections, so each section's start and end are positions along the
 * whole route.
 */
package talveno.adventure;

import java.util.ArrayList;
import java.util.List;

import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;

public class RouteSectionGenerator
{
    public List<RouteSection> getRouteSections(List<Street> routeStreets)
    {
        double totalDistance = 0;
        int totalClimb = 0;
        int totalDescent = 0;
        double currentStreetStartDistance = 0;
        List<RouteSection> roadSections = new ArrayList<>();
        // The list must be non-empty, because get(0) throws on an empty one.
        Street firstStreet = routeStreets.get(0);
        // Starting lastLocation at the first street's start means the first distance step is
        // measured from the route's start point.
        Location lastLocation = firstStreet.getStart();
        Street currentStreet = firstStreet;
        int startElevation = firstStreet.getStart().getElevation();
        int lastElevation = startElevation;
        int minimumElevation = startElevation;
        List<GeoRectangle> boundingBoxes = new ArrayList<>();
        List<Street> streets = new ArrayList<>();

        for (Street street : routeStreets)
        {
            // Only adjacent streets are grouped, so descriptions A, B, A produce three sections,
            // not two.
            if (!street.getDescription().equals(currentStreet.getDescription()))
            {
                // The closing section ends at the elevation where the next street begins. Its end
                // distance is the total reached before this street's locations are added.
                RouteSection routeSection = new RouteSection(currentStreet.getDescription(),
                                                             currentStreet.getHighwayDescription(),
                                                             currentStreetStartDistance,
                                                             totalDistance,
                                                             startElevation,
                                                             street.getStart().getElevation(),
                                                             minimumElevation,
                                                             totalClimb, totalDescent,
                                                             GeoRectangle.getBoundingBoxFromGeoRectangles(boundingBoxes),
                                                             streets);
                roadSections.add(routeSection);
                // lastElevation and lastLocation are not reset, so the step from the previous
                // street into this one counts toward the new section's distance and climb.
                currentStreetStartDistance = totalDistance;
                currentStreet = street;
                startElevation = street.getStart().getElevation();
                minimumElevation = startElevation;
                totalClimb = 0;
                totalDescent = 0;
                boundingBoxes = new ArrayList<>();
                streets= new ArrayList<>();
            }
            for (Location location : street.getAllLocations())
            {
                // Each distance is measured from the previous location, so the gap between one
                // street's last point and the next street's first point is included.
                double newDistance = location.distance(lastLocation);
                totalDistance += newDistance;
                lastLocation = location;
                int elevation = location.getElevation();
                if (elevation >= 0) // check if elevation exists for location
                {
                    // The first known elevation is the base when the ones before it are missing.
                    if (lastElevation < 0)
                        lastElevation = elevation;
                    // Climb and descent add only positive changes: elevations 100, 130, 120 give a
                    // climb of 30 and a descent of 10.
                    totalClimb += Math.max(elevation - lastElevation, 0);
                    totalDescent += Math.max(lastElevation - elevation, 0);
                    lastElevation = elevation;
                    // When the section's start elevation was missing (negative), the first known
                    // elevation becomes the minimum.
                    minimumElevation = minimumElevation < 0 ? elevation : Math.min(minimumElevation, elevation);
                }
            }
            // Each street's own box is collected here and merged into one when the section is
            // flushed.
            boundingBoxes.add(GeoRectangle.getBoundingBox(street.getAllLocations()));
            streets.add(street);
        }

        // The final section is flushed here, with the elevation of the route's last location as
        // its end elevation.
        RouteSection routeSection = new RouteSection(currentStreet.getDescription(),
                                                     currentStreet.getHighwayDescription(),
                                                     currentStreetStartDistance,
                                                     totalDistance,
                                                     startElevation,
                                                     lastLocation.getElevation(),
                                                     minimumElevation,
                                                     totalClimb, totalDescent,
                                                     GeoRectangle.getBoundingBoxFromGeoRectangles(boundingBoxes),
                                                     streets);
        roadSections.add(routeSection);
        return roadSections;
    }
}
