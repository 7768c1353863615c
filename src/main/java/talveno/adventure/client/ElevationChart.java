package talveno.adventure.client;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYBoxAnnotation;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import talveno.adventure.RouteSection;
import talveno.adventure.RouteSectionGenerator;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;

/**
 * Draws the elevation chart as an XYChart from JFreeCharts.
 *
 */
class ElevationChart {

	/**
	 * Every x value is divided by 1000 before plotting, so TIME and ELAPSED store hours multiplied
	 * by 1000 and the axis then shows plain hours.
	 */
	enum ChartType
	{
		DISTANCE("Distance from Start (km)"),
		TIME("Hour of Day"),
		ELAPSED("Time from Start (hrs)");
		
		private final String xAxisLabel;

		private ChartType(String xAxisLabel) {
			this.xAxisLabel = xAxisLabel;
		}
	}

	/*
	 * A list of colours to be used by each elevation source, according to its order in the list.
	 */
	private static final List<Color> ELEVATION_COLOURS = Arrays.asList(Color.BLUE, Color.MAGENTA, Color.ORANGE, Color.GREEN);

	/**
	 * Headroom above the highest point. For a route from 100 m to 500 m, the upper bound is 500 +
	 * 400 * 15 / 100 = 560.
	 */
	private static final int YAXIS_PADDING_PERCENTAGE = 15;

	private static final float ROUTE_SECTION_FONT_SIZE = 11f;

	
	/**
	 * Generates a chart of the walk, which may have its distances presented on different {@link ChartType}s.
	 * 
	 * @param walk the Route to interpret
	 * @param chartTitle a title to give the elevation series
	 * @param chartType how to display the distances on the X-axis
	 * @param elevationServices a list of elevation sources to use, in order of priority
	 * @return a JFreeChart representing the walk
	 */
	public static JFreeChart getElevationChart(Walk walk, String chartTitle, ChartType chartType,
			final ElevationService... elevationServices) {

		// The walk must have at least one street, because the first street seeds the elevation
		// range.
		List<Street> routeStreets = walk.getEdgeList();

		ElevationService elevationService = chooseElevationService(elevationServices, walk);

		// Initialise these with actual values taken from the first street. This avoids nonsense maximum and minimum values if
		// the whole route is beneath sea level or above the sky.
		Street firstStreet = routeStreets.get(0);
		double totalDistance = 0;
		int startElevation = elevationService.getElevation(firstStreet.getStart());
		int maximumElevation = startElevation;
		int minimumElevation = startElevation;

		Location lastLocation = firstStreet.getStart();

		// only the chosen elevation service is plotted
		ElevationService[] displayedElevationServices = new ElevationService[1];
		displayedElevationServices[0] = elevationService;

		final List<XYSeries> xySeriesList = createXYSeries(chartTitle, displayedElevationServices);
		
		for (Street street : routeStreets) {
			
			for (Location location : street.getAllLocations()) {
				
				double newDistance = location.distance(lastLocation);
				totalDistance += newDistance;
				
				if (chartType == ChartType.TIME)
				{
					String time = location.getTagValue("localTime");

					if (time == null)
						continue;
					
					// This overwrites the accumulated distance. A location with no localTime is
					// skipped without becoming lastLocation.
					totalDistance = parseHourOfDayString(time);
				}
				else if (chartType == ChartType.ELAPSED)
				{
					String elapsedTime = location.getTagValue("elapsedTime");
					long elapsedSeconds = parseElapsedTimeString(elapsedTime);
					
					if (elapsedSeconds < 0)
						continue;
					
					// Seconds become hours times 1000. For example, 5400 s gives 1500, which is
					// plotted at 1.5.
					totalDistance = ((elapsedSeconds/3600.0) * 1000);
				}

				for (int i=0; i< displayedElevationServices.length; i++)
				{
					ElevationService displayedElevationService = displayedElevationServices[i];
					// A negative elevation means none is known yet.
					int elevation = location.getElevation(); // first start with the cached elevation
					
					if (elevation < 0) {
						
						elevation = displayedElevationService.getElevation(location);
						
						// if no elevation found, try the other service to see if its data gives an answer
						if (elevation < 0 && displayedElevationServices.length == 1 && elevationServices.length > 1)
							elevation = (displayedElevationService == elevationServices[0] ? elevationServices[1] : elevationServices[0]).getElevation(location);
						
						// Zero is plotted but not cached, so a zero-height point is looked up
						// again on every call.
						if (elevation > 0)
							location.setElevation(elevation);
					}
					
					// Points with no elevation are left out of the series rather than plotted at
					// zero.
					if (elevation < 0) 
						continue;

					XYSeries xyseries = xySeriesList.get(i);

					xyseries.add(totalDistance / 1000, elevation);

					minimumElevation = Math.min(minimumElevation, elevation);
					maximumElevation = Math.max(maximumElevation, elevation);
				}
				lastLocation = location;
			}
		}
		
		// this last one is just to make sure there is a link from the first fill plot to the baseline for the others in AreaRenderer
		if (lastLocation.getElevation() >= 0)
			xySeriesList.get(0).add(totalDistance / 1000, lastLocation.getElevation());

		XYDataset firstDataset = new XYSeriesCollection(xySeriesList.get(0));

		JFreeChart chart = ChartFactory.createXYAreaChart("", chartType.xAxisLabel, "Elevation (m)", firstDataset);

		chart.clearSubtitles();
		
		XYPlot xyPlot = chart.getXYPlot();
		
		for (int i=0; i<xySeriesList.size(); i++) {
			
			XYSeries xySeries = xySeriesList.get(i);
			
			XYDataset dataset = new XYSeriesCollection(xySeries);
			
			xyPlot.setDataset(i, dataset);
			
			XYItemRenderer renderer = new XYAreaRenderer();
			// ELEVATION_COLOURS has four entries, so at most four series can be coloured.
			renderer.setSeriesPaint(0, ELEVATION_COLOURS.get(i));

			xyPlot.setRenderer(i, renderer);
		}
		
		createYAxis(maximumElevation, minimumElevation, xyPlot);

		RouteSectionGenerator routeSectionGenerator = new RouteSectionGenerator();

		List<RouteSection> routeSections = routeSectionGenerator.getRouteSections(routeStreets);

		addRouteSectionLabels(routeSections, maximumElevation, minimumElevation, xyPlot);

		return chart;
	}

	/**
	 * Parses "minutes:seconds" with an optional " mins" suffix, and minutes may exceed 59. For
	 * example, "75:30 mins" gives 4530. It returns -1 for null or when there are not exactly two
	 * fields, and non-numeric fields throw NumberFormatException.
	 */
	static long parseElapsedTimeString(String elapsedTime) {
		if (elapsedTime == null)
			return -1;

		elapsedTime = elapsedTime.replace(" mins", "");

		String[] fields = elapsedTime.split(":");

		if (fields.length != 2)
			return -1;

		int minutes = Integer.parseInt(fields[0]);
		int seconds = Integer.parseInt(fields[1]);

		long elapsedSeconds = (minutes * 60L) + seconds;
		return elapsedSeconds;
	}

	/**
	 * Reads fixed positions of "HH:MM:SS" and returns hours times 1000. For example, "14:30:00"
	 * gives 14500. Shorter strings throw.
	 */
	static double parseHourOfDayString(String time) {
		
		double hours = Integer.parseInt(time.substring(0, 2));
		double minutes = Integer.parseInt(time.substring(3, 5));
		double seconds = Integer.parseInt(time.substring(6, 8));
		
		minutes *= 60;
		minutes += seconds;
		
		hours += (minutes / 3600.0);
		
		hours *= 1000.0;
		
		return hours;
	}

	/**
	 * Picks the first service with an elevation at the walk's start, otherwise the first service.
	 * At least one service must be given.
	 */
	private static ElevationService chooseElevationService(
			final ElevationService[] elevationServices, Walk walk) {

		Location location = walk.getStartVertex();
		
		for (ElevationService elevationService : elevationServices) {
			
			int elevation = elevationService.getElevation(location);
			
			if (elevation >= 0)
				return elevationService;
		}
		
		return elevationServices[0];
	}

	private static List<XYSeries> createXYSeries(String chartTitle, ElevationService[] elevationServices) {
		List<XYSeries> xySeriesList = new ArrayList<>();
		
		for (ElevationService elevationService : elevationServices) {
			// A single series takes the chart title, and several series are named after their
			// services.
			chartTitle = elevationServices.length > 1 ? elevationService.getName() : chartTitle;
			XYSeries xyseries = new XYSeries(chartTitle);
			xySeriesList.add(xyseries);
		}
		return xySeriesList;
	}

	/**
	 * 
	 * @param maximumElevation highest elevation on the route
	 * @param minimumElevation lowest elevation on the route
	 * @param xyPlot y axis chart to format
	 */
	private static void createYAxis(int maximumElevation, int minimumElevation, XYPlot xyPlot) {
		ValueAxis rangeAxis = xyPlot.getRangeAxis();
		rangeAxis.setLowerBound(minimumElevation);
		rangeAxis.setUpperBound(maximumElevation + ((double) (maximumElevation - minimumElevation) * YAXIS_PADDING_PERCENTAGE) / 100);
	}

	/**
	 * 
	 * @param roadSections list of road sections, one or more per Street
	 * @param maximumElevation highest elevation on the route
	 * @param minimumElevation lowest elevation on the route
	 * @param xyPlot y axis chart to which to add annotations
	 */
	private static void addRouteSectionLabels(List<RouteSection> roadSections,
			int maximumElevation, int minimumElevation, XYPlot xyPlot) {
		// This is an empty label that the chart mouse listener moves and fills in. It must stay
		// the only plain XYTextAnnotation on the plot.
		XYTextAnnotation elevationLabel = new XYTextAnnotation("", 2, maximumElevation - 5);
		elevationLabel.setFont(elevationLabel.getFont().deriveFont(Font.BOLD, ROUTE_SECTION_FONT_SIZE));
		xyPlot.addAnnotation(elevationLabel);
		
		for (RouteSection roadSection : roadSections) {

			// The label points at the section's midpoint. A section from 2 to 4 is labelled at 3,
			// at the mean of its end elevations.
			final XYAnnotation pointer = new XYPointerAnnotation(roadSection.label, roadSection.startDistance
					+ ((roadSection.endDistance - roadSection.startDistance) / 2.0), (roadSection.startElevation + roadSection.endElevation) / 2.0,
					-0.25 * Math.PI);

			// The box runs from the axis floor to the section minimum, but is at least 8% of the
			// range tall. For 100 m to 500 m, the integer arithmetic gives 100 + 400 * 8 / 100 =
			// 132.
			XYAnnotation annotation = new XYBoxAnnotation(roadSection.startDistance, minimumElevation, roadSection.endDistance,
					Math.max(roadSection.minimumElevation, (minimumElevation + (maximumElevation - minimumElevation) * 8 / 100)));

			xyPlot.addAnnotation(pointer);
			xyPlot.addAnnotation(annotation);
		}
	}
}
