/*
 * Links an elevation chart to a map. Each mouse position on the chart becomes a chart X value
 * scaled by 1000, which is walked along the displayed walk's locations to find the first point at
 * or past it. That point is stored as the current coordinate. Mouse moves also reposition the
 * chart's elevation label and repaint both panels, while double-clicks recentre the map on the
 * point. The map panel then calls paintOnMap, which rings the stored coordinate. setDisplayedWalk
 * must be called before any mouse event, and setChartType should match the chart being shown.
 */
package talveno.adventure.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.NavigationLocation;
import talveno.osm.mappanel.TileGeometry;

/**
 * Captures clicks and mouse-brushes on a {@link ChartPanel} and dispatches their coordinates to a {@link MapPanel} to update its centre and draw the mousemoved location
 * on the map.
 * 
 */
class ElevationChartToMapDisplayer implements ChartMouseListener, MapPanelPainter
{

	/**
	 * Radius in pixels; the ring drawn around the marked point spans 24 pixels.
	 */
	private static final int OVAL_RADIUS = 12;
	/**
	 * The walk most recently displayed in {@link MapPanel}.
	 */
	private Walk displayedWalk;
	/**
	 * Point shown on the map; while null, paintOnMap draws nothing.
	 */
	private Location coordinate;
	private final ElevationService elevationService;
	private final ChartPanel chartPanel;
	private final MapPanel mapPanel;

	/**
	 * Selects how X values map to locations; while null, cumulative distance is used, as for
	 * DISTANCE.
	 */
	private ElevationChart.ChartType chartType;

	/*
	 * The route position last pointed at on the chart.
	 */
	private RoutePosition lastMousedLocation;
	
	public ElevationChartToMapDisplayer(ChartPanel chartPanel, final MapPanel mapPanel, ElevationService elevationService)
	{
		this.chartPanel = chartPanel;
		this.mapPanel = mapPanel;
		this.elevationService = elevationService;

	}
	
	public RoutePosition getLastMousedLocation() {
		return lastMousedLocation;
	}
	
	public void setChartType(ElevationChart.ChartType chartType)
	{
		this.chartType = chartType;
	}
	
	/**
	 * Clearing the marked point stops a location from the previous walk from being painted.
	 */
	public void setDisplayedWalk(Walk displayedWalk)
	{
		this.displayedWalk = displayedWalk;
		this.coordinate = null;
		lastMousedLocation = null;
	}

	@Override
	public void chartMouseClicked(ChartMouseEvent event) {

		// Single clicks are ignored; only double-clicks recentre the map.
		if (event.getTrigger().getClickCount() < 2)
			return;

		double distance = getChartDistance(event).getX();
		
		coordinate = translateDistanceToCoordinate(displayedWalk, distance).getLocation();
		
		if (coordinate == null)
			return;
		
		// Keeps the map's current zoom; the target is offset by half the panel's width and height
		// relative to its slippy tile before being applied.
		NavigationLocation navigationLocation = new NavigationLocation(coordinate.getLatitude(), coordinate.getLongitude(), mapPanel.getNavigationLocation().getZoom());
		navigationLocation = TileGeometry.translateNavigation(navigationLocation, 
				TileGeometry.getSlippyTileFromNavigationLocation(navigationLocation),
				mapPanel.getWidth() / 2, mapPanel.getHeight() / 2);
		mapPanel.setNavigationLocation(navigationLocation);
	}

	@Override
	public void chartMouseMoved(ChartMouseEvent event) {

		double distance = getChartDistance(event).getX();
		
		lastMousedLocation = translateDistanceToCoordinate(displayedWalk, distance);

		coordinate = lastMousedLocation.getLocation();

		// Past the end of the walk, or left of the origin, nothing is marked; the map is repainted
		// so the old ring disappears.
		if (coordinate == null) {
			mapPanel.repaint();
			return;
		}

		int elevation = elevationService.getElevation(coordinate);
		
		XYPlot plot = chartPanel.getChart().getXYPlot();
		
		// The label sits 5% of the domain span to the right of the mouse and at 95% of the range
		// height; for a range of 100 to 300 m it goes at y = 290.
		double xPadding = 0.05 * (plot.getDomainAxis().getUpperBound() - plot.getDomainAxis().getLowerBound());
		double yPosition = 0.95 * (plot.getRangeAxis().getUpperBound() - plot.getRangeAxis().getLowerBound()) + plot.getRangeAxis().getLowerBound();
		double xPosition = (distance / 1000) + xPadding;
		
		// Only the first annotation whose class is exactly XYTextAnnotation is moved: the chart
		// adds the elevation label first, and the exact match skips pointer annotations, which are
		// XYTextAnnotation subclasses.
		for (Object annotation : plot.getAnnotations()) {
			if (!annotation.getClass().equals(XYTextAnnotation.class))
				continue;
			XYTextAnnotation elevationAnnotation = (XYTextAnnotation) annotation;
			
			elevationAnnotation.setX(xPosition);
			elevationAnnotation.setY(yPosition);
			elevationAnnotation.setText(elevation + " m");
			break;
		}

		mapPanel.repaint();
		chartPanel.repaint();
	}

	/**
	 * Scans every location in order until the running value reaches the requested one, then
	 * returns the street index, the index within that street and the location. For distance charts
	 * the value is metres walked, carried across street boundaries, with the first location at 0.
	 * For time charts it is the parsed time scaled by 1000, so 1.5 km or 1.5 hours both become
	 * 1500.
	 */
	private RoutePosition translateDistanceToCoordinate(Walk displayedWalk, double distance) {

		if (distance < 0)
			return new RoutePosition(0, 0, null);
		
		double totalDistance = 0;

		Location previousLocation = null;

		int edgeIndex = 0;
		for (Street street : displayedWalk.getEdgeList()) {
			
			int locationIndex = 0;
			
			for (Location location : street.getAllLocations()) {
				
				if (chartType == ElevationChart.ChartType.TIME)
				{
					String tagString = location.getTagString("localTime");
					// Points without a time are skipped, as the chart skips them.
					if (tagString.isEmpty()) {
						locationIndex++;
						continue;
					}
					totalDistance = ElevationChart.parseHourOfDayString(tagString);
				}
				else if (chartType == ElevationChart.ChartType.ELAPSED)
				{
					String elapsedTime = location.getTagValue("elapsedTime");
					long elapsedSeconds = ElevationChart.parseElapsedTimeString(elapsedTime);
					
					if (elapsedSeconds < 0) {
						locationIndex++;
						continue;
					}
					
					// For example, 75:30 gives 4530 s, about 1.258 hours, so 1258.3.
					totalDistance = ((elapsedSeconds/3600.0) * 1000);
				}
				else if (previousLocation != null) 
				{
					totalDistance += previousLocation.distance(location);
				}
				
				if (totalDistance >= distance)
					return new RoutePosition(edgeIndex, locationIndex, location);

				previousLocation = location;

				locationIndex++;
			}
						
			edgeIndex++;
		}
		return new RoutePosition(0, 0, null);
	}

	/**
	 * Converts the mouse position to axis values using the data area from the last rendering. X is
	 * multiplied by 1000 to undo the chart's division by 1000, so 2.3 on the axis gives 2300.
	 */
	private Point2D.Double getChartDistance(ChartMouseEvent event) {
		Point2D p = chartPanel.translateScreenToJava2D(new Point(event.getTrigger().getX(), event.getTrigger().getY()));
		XYPlot plot = (XYPlot) event.getChart().getPlot();
		ChartRenderingInfo info = chartPanel.getChartRenderingInfo();
		Rectangle2D dataArea = info.getPlotInfo().getDataArea();
		ValueAxis domainAxis = plot.getDomainAxis();
		RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
		ValueAxis rangeAxis = plot.getRangeAxis();
		RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();
		double chartX = domainAxis.java2DToValue(p.getX(), dataArea, domainAxisEdge);
		double chartY = rangeAxis.java2DToValue(p.getY(), dataArea, rangeAxisEdge);

		return new Point2D.Double(chartX * 1000, chartY);
	}

	@Override
	public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
		
		if (coordinate != null)
		{
			talveno.osm.mappanel.Point point = mapPanel.getPixelPoint(coordinate);

			// The elapsed time, when tagged, is written at the point itself, inside the ring.
			String totalTime = coordinate.getTagValue("elapsedTime");

			if (totalTime != null) {
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.drawString(totalTime, point.getX(), point.getY());
			}

			// Draw a circle around the marked location on the map
			g2.setColor(Color.RED);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.drawOval(point.getX() - OVAL_RADIUS, point.getY() - OVAL_RADIUS, OVAL_RADIUS * 2, OVAL_RADIUS * 2);
		}
	}
}
