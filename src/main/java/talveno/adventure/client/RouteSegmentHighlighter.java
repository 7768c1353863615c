/*
 * Paints the numbers 1, 2, 3 and so on onto the map, to mark where the current route passes each
 * quarter of its equivalent walking distance. It walks every location of every street in the
 * route, adds up a weighted distance, and records the first location past each threshold. Nothing
 * is drawn when there is no route or the route has no compiled walk.
 */
package talveno.adventure.client;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import talveno.adventure.AdventureSource;
import talveno.adventure.Route;
import talveno.adventure.WalkMeasurements;
import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

public class RouteSegmentHighlighter implements MapPanelPainter {
	private static final int SEGMENTS = 4;
	private final AdventureSource adventureSource;

	public RouteSegmentHighlighter(AdventureSource adventureSource) {
		this.adventureSource = adventureSource;
	}

	@Override
	public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
		Route route = adventureSource.getCurrentRoute();
		if (route != null && route.getWalkCompiler().getWalk() != null) {
			// Each label is drawn at the pixel point of the location that crossed its threshold.
			List<Coordinate> coordinates = getSegments(route, SEGMENTS);
			int index = 1;
			for (Coordinate coordinate : coordinates) {
				Point point = mapPanel.getPixelPoint(coordinate);
				g2.drawString(Integer.toString(index), point.getX(), point.getY());
				index++;
			}
		}
	}

	/**
	 * Returns the first location past each threshold, in route order; it can return fewer than
	 * segments entries if the running total never passes the later thresholds.
	 */
	private List<Coordinate> getSegments(Route route, int segments) {
		int totalLength = route.getWalkMeasurements().getEquivalentWalkingDistance();
		int index = 0;
		double currentDistance = 0;
		int nextThreshold = calculateThreshold(totalLength, segments, index);
		List<Coordinate> result = new ArrayList<>();
		// The walk's start vertex is the previous point for the first step.
		Location lastLocation = route.getWalkCompiler().getWalk().getStartVertex();
		for (Street street : route.getWalkCompiler().getWalk().getEdgeList()) {
			for (Location location : street.getAllLocations()) {
				currentDistance += calculateDistance(location, lastLocation, street);
				// One location can pass at most one threshold, even when a long step jumps past
				// several.
				if (currentDistance > nextThreshold) {
					result.add(location);
					index++;
					nextThreshold = calculateThreshold(totalLength, segments, index);
				}
				lastLocation = location;
			}
		}
		return result;
	}

	/**
	 * Integer division runs first. With a total of 1000 and 4 segments, the thresholds are 250,
	 * 500, 750 and 1000.
	 */
	private int calculateThreshold(int totalLength, int segments, int index) {
		return totalLength / segments * (index + 1);
	}

	private double calculateDistance(Location location, Location previousLocation, Street street) {
		double rawDistance = location.distance(previousLocation);
		int climb = 0;
		// A negative elevation on either end means the climb is not counted. Descents also add
		// nothing.
		if (location.getElevation() >= 0 && previousLocation.getElevation() >= 0) {
			climb = Math.max(0, location.getElevation() - previousLocation.getElevation());
		}
		// Example: a 50-unit step that climbs 3 with a terrain multiplier of 1 counts as (50 + 30)
		// * 1 = 80.
		return (rawDistance + climb * 10) * WalkMeasurements.getWalkingTerrainMultiplier(street);
	}
}
