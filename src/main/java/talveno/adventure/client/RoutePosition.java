/*
 * Holds a point on a route: the index of its edge, the index of the location within that edge, and
 * the location itself.
 */
package talveno.adventure.client;

import talveno.osm.Location;

public class RoutePosition {
	private int edgeIndex;
	private int locationInEdgeIndex;
	private Location location;

	public RoutePosition(int edgeIndex, int locationInEdgeIndex, Location location) {
		this.edgeIndex = edgeIndex;
		this.locationInEdgeIndex = locationInEdgeIndex;
		this.location = location;
	}

	public int getEdgeIndex() {
		return edgeIndex;
	}

	public int getLocationInEdgeIndex() {
		return locationInEdgeIndex;
	}

	public Location getLocation() {
		return location;
	}
}
