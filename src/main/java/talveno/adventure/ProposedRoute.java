/*
 * Immutable snapshot of a candidate route. It holds an optional street list with its summed
 * length, an optional highlighted street, and an optional freehand segment given by start and end
 * coordinates.
 */
package talveno.adventure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import talveno.osm.Coordinate;
import talveno.osm.Street;

public class ProposedRoute
{
    private List<Street> proposedRoute;
    private Street highlightedStreet;
    private Coordinate freehandStart;
    private Coordinate freehandEnd;
    private int distance;

    public ProposedRoute(List<Street> proposedRoute, Street highlightedStreet, Coordinate freehandStart, Coordinate freehandEnd)
    {
        // A freehand start requires a freehand end, but an end with no start is accepted.
        if (freehandStart != null && freehandEnd == null)
            throw new NullPointerException("Freehand end");
        this.highlightedStreet = highlightedStreet;
        this.freehandStart = freehandStart;
        this.freehandEnd = freehandEnd;

        // With a null list, the route stays null and the distance stays 0. Otherwise a read-only
        // copy is kept, so later edits to the caller's list do not change this route.
        if (proposedRoute != null) {
            this.proposedRoute = Collections.unmodifiableList(new ArrayList<>(proposedRoute));
            for (Street street : proposedRoute)
                this.distance += street.getLengthInMetres();
        }
    }

    public int getDistanceInMetres()
    {
        return distance;
    }

    public List<Street> getProposedRoute()
    {
        return proposedRoute;
    }

    public Street getHighlightedStreet()
    {
        return highlightedStreet;
    }

    public Coordinate getFreehandStart()
    {
        return freehandStart;
    }

    public Coordinate getFreehandEnd()
    {
        return freehandEnd;
    }
}
