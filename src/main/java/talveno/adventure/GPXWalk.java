/*
 * Builds GPX 1.1 text for one or more routes plus a set of waypoints, entirely in the constructor,
 * and exposes it through toString. getGPX writes the root element, then every waypoint, then one
 * rte per route in list order. Each point's elevation is looked up in the ElevationService as it
 * is written, so construction costs one lookup per waypoint and per written route point. Names
 * pass through escapeXml before insertion.
 */
package talveno.adventure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import talveno.adventure.plugins.CoordinateLoaderPlugin;
import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.elevation.ElevationService;

public class GPXWalk {

	private final ElevationService elevationService;
	/**
	 * Holds the finished GPX text, not a file or path; it is fixed once the constructor returns.
	 */
	private String gpxFile;

	private GPXWalk(List<Route> routes, List<CoordinateLoaderPlugin.DisplayedCoordinate> waypoints,
									ElevationService elevationService) {
		this.elevationService = elevationService;
		gpxFile = getGPX(routes, waypoints);
	}

	/**
	 * Wraps the single route in a list so both factories share one constructor path.
	 */
	public static GPXWalk getGPXWalk(Route route, List<CoordinateLoaderPlugin.DisplayedCoordinate> waypoints,
																	 ElevationService elevationService) {
		List<Route> routes = new ArrayList<>();
		routes.add(route);
		return new GPXWalk(routes, waypoints, elevationService);
	}

	public static GPXWalk getGPXWalk(List<Route> routes, List<CoordinateLoaderPlugin.DisplayedCoordinate> waypoints,
																	 ElevationService elevationService) {
		return new GPXWalk(routes, waypoints, elevationService);
	}

	private String getGPX(List<Route> routes, Collection<CoordinateLoaderPlugin.DisplayedCoordinate> waypoints) {

		StringBuilder builder = new StringBuilder();

		builder.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" xmlns:xsi=\"http://www.w3" +
						".org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix" +
						".com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" creator=\"talveno\">\n");

		appendWaypoints(builder, waypoints);

		for (Route route : routes) {
			addRouteToGpx(route, builder);
		}

		builder.append("</gpx>\n");
		return builder.toString();
	}

	private void addRouteToGpx(Route route, StringBuilder builder) {
		// Routes whose walk is not compiled are skipped without writing even an empty rte element.
		if (route.getWalkCompiler() == null || route.getWalkCompiler().getWalk() == null) {
			return;
		}
		builder.append("<rte>\n");
		builder.append("<name>");
		builder.append(escapeXml(route.getName()));
		builder.append("</name>\n");
		// Kept across streets, so a point shared where one street ends and the next begins is
		// written once.
		Coordinate previousPoint = null;
		// Streets are written in edge-list order, each with its points in its own order.
		for (Street street : route.getWalkCompiler().getWalk().getEdgeList()) {
			for (Coordinate coordinate : street.getAllLocations()) {
				//CHECKSTYLE:OFF
				//JAVAC allows us to compare references.
				if (coordinate != previousPoint) {
					// The test is on identity, so two distinct objects with equal coordinates are
					// both written.
					appendPoint(builder, coordinate);
				}
				//CHECKSTYLE:ON
				previousPoint = coordinate;
			}
		}
		builder.append("</rte>\n");
	}

	private void appendWaypoints(StringBuilder builder,
															 Collection<CoordinateLoaderPlugin.DisplayedCoordinate> waypoints) {
		for (CoordinateLoaderPlugin.DisplayedCoordinate displayedCoordinate : waypoints) {
			Location location = displayedCoordinate.asLocation();
			// Waypoints are written with lon before lat; attribute order carries no meaning in
			// XML.
			builder.append("<wpt lon=\"" + location.getLongitude()
							+ "\" lat=\"" + location.getLatitude() + "\">");
			builder.append(System.lineSeparator());
			builder.append("<ele>" + elevationService.getElevation(location) + "</ele>");
			builder.append(System.lineSeparator());
			builder.append("<name>" + escapeXml(location.getTagValue("name")) + "</name>");
			builder.append(System.lineSeparator());
			builder.append("</wpt>" + System.lineSeparator());
		}
	}

	/**
	 * No line separator follows the closing tag, so consecutive route points share a line.
	 */
	private void appendPoint(StringBuilder builder, Coordinate location) {
		builder.append("<rtept lat=\"");
		builder.append(location.getLatitude());
		builder.append("\" lon=\"");
		builder.append(location.getLongitude());
		builder.append("\">");
		builder.append(System.lineSeparator());
		builder.append("<ele>").append(elevationService.getElevation(location)).append("</ele>");
		builder.append(System.lineSeparator());
		builder.append("</rtept>");
	}

	//escapes characters that would otherwise break the generated XML
	private static String escapeXml(Object value) {
		// String.valueOf turns a null value into the text "null" instead of throwing.
		String text = String.valueOf(value);
		// The ampersand must be replaced first. Otherwise the entities added by the later
		// replacements would be escaped again, e.g. "a<b" would become "a&amp;lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		return gpxFile;
	}
}
