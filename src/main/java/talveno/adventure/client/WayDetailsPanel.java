/*
 * Shows details for the point and street under the mouse on the adventure map. As a map mouse
 * listener, mouseMoved updates the latitude, longitude and altitude. As a navigation listener,
 * locationChanged records the zoom, which labels the panel and also gates automatic elevation
 * downloads. Event-bus handlers fill in the street details when the mouse is over a street, clear
 * them when the event carries no street, and show a proposed route's distance. Climb, descent and
 * cycling figures come from measuring a one-street Walk over the adventure's OSM graph.
 */
package talveno.adventure.client;

import com.google.common.eventbus.Subscribe;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jgrapht.Graph;

import talveno.adventure.AdventureSource;
import talveno.adventure.WalkMeasurements;
import talveno.adventure.events.MouseOverStreetEvent;
import talveno.adventure.events.RouteProposedEvent;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mappanel.MapPanelMouseListener;
import talveno.osm.mappanel.NavigationListener;
import talveno.osm.mappanel.NavigationLocation;

/**
 * Displays details about the OSM Way that the mouse is over on the main adventuring map
 */
@SuppressWarnings("serial")
public class WayDetailsPanel extends JPanel implements NavigationListener, MapPanelMouseListener {
    private static final float STREET_NAME_LABEL_FONT_SIZE = 14f;
    private static final int ELEVATION_DOWNLOAD_TRIGGER_MINIMUM_ZOOM = 13;	// don't try to auto download unless this zoom or higher
    private static final boolean DEBUG = false;
	private JLabel routeLabel;
	private JLabel latitude;
    private JLabel longitude;
    private JLabel otherTagsTextArea;
    private JLabel streetNameLabel;
    private JLabel highwayTypeLabel;
    private JLabel totalLengthLabel;
    private JLabel totalClimbLabel;
    private JLabel totalDescentLabel;
    private JLabel edgeWeightLabel;
    private JLabel totalCycleLabel;
	private JLabel zoomLabel;
	private JLabel altitudeLabel;
	private JLabel googleClimbLabel;

	private final ElevationService elevationServiceDefault;
	private final AdventureSource adventureSource;
    private final DecimalFormat coordinateFormat = new DecimalFormat("###.####");
	/**
	 * Written by locationChanged and read by setCoordinate; it starts at 0, so no download is
	 * queued before the first navigation update.
	 */
	private int currentZoom;


    public WayDetailsPanel(AdventureSource adventureSource, ElevationService elevationServiceDefault) {
        this.adventureSource = adventureSource;
		this.elevationServiceDefault = elevationServiceDefault;

        latitude = new JLabel();
        longitude = new JLabel();
        zoomLabel = new JLabel();
        altitudeLabel = new JLabel();
        routeLabel = new JLabel();
        streetNameLabel = new JLabel();
        streetNameLabel.setFont(streetNameLabel.getFont().deriveFont(STREET_NAME_LABEL_FONT_SIZE).deriveFont(Font.BOLD));
        highwayTypeLabel = new JLabel();
        totalLengthLabel = new JLabel();
        totalClimbLabel = new JLabel();
        totalDescentLabel = new JLabel();
        edgeWeightLabel = new JLabel();
        totalCycleLabel = new JLabel();
        otherTagsTextArea = new JLabel();

        setLayout(new MigLayout());

        add(latitude);
        add(longitude, "wrap");

        add(zoomLabel);
        add(altitudeLabel, "wrap");
        add(routeLabel, "span 2, wrap");

        add(new JLabel(), "wrap");
        add(streetNameLabel, "span 2, wrap");
        add(highwayTypeLabel, "span 2, wrap");
        add(new JLabel("Length:"));
        add(totalLengthLabel, "wrap");
        add(new JLabel("Total climb:"));
        add(totalClimbLabel, "wrap");
        add(new JLabel("Total descent:"));
        add(totalDescentLabel, "wrap");
        add(new JLabel(""), "wrap");
        add(new JLabel("Other info:"), "wrap");
        add(otherTagsTextArea, "span 2, wrap");
    }

    private void setCoordinate(Coordinate coordinate) {
        latitude.setText("lat: " + formatCoordinate(coordinate.getLatitude()));
        longitude.setText("lng: " + formatCoordinate(coordinate.getLongitude()));

		// Values of -2000 or lower are shown as "-"; anything above that is shown in metres.
		int elevation = elevationServiceDefault.getElevation(coordinate);
		String elevationString;
		if (elevation > -2000) 
			elevationString = elevation + "m";
		else
			elevationString = "-";
        altitudeLabel.setText("altitude: " + elevationString);
		
		// no elevation known here yet, so fetch the surrounding area
		if (elevation < 0 && currentZoom >= ELEVATION_DOWNLOAD_TRIGGER_MINIMUM_ZOOM) {
			elevationServiceDefault.queueAreaDownload(GeoRectangle.getBoundingBoxFromCentre(coordinate.getLatitude(), coordinate.getLongitude(), 10));
		}
	}

    private void setZoomLabel(int zoom) {
    	// The text change is deferred to the Swing event thread, while currentZoom is set at once
    	// on the calling thread.
    	SwingUtilities.invokeLater(() -> zoomLabel.setText("zoom: " + zoom));
	}

	private void setStreet(Street street) {
        if(street != null) {
			Graph<Location, Street> graph = adventureSource.getAdventure().getOsmGraph();
			// Unnamed streets fall back to the lowercase highway description.
			String labelText = street.getName().equals("") ?
					street.getHighwayDescription().toLowerCase() :
					street.getName();
			// Wrapped in html tags so the JLabel renders its text as HTML.
			streetNameLabel.setText("<html>" + labelText + "</html>");
			highwayTypeLabel.setText(street.getHighwayDescription());
			totalLengthLabel.setText(street.getLengthInMetres() + "m");
			otherTagsTextArea.setText(getOtherTagsTextHtml(street));

			// Measures the single street as a Walk. When no climb was calculated, the climb,
			// descent and cycling labels are left empty rather than showing zeros.
			Walk walk = new Walk(graph, street);
			WalkMeasurements walkMeasurements = new WalkMeasurements(walk);
 			totalClimbLabel.setText(walkMeasurements.isClimbCalculated() ? walkMeasurements.getTotalClimb() + "m" : "");
			totalDescentLabel.setText(walkMeasurements.isClimbCalculated() ? walkMeasurements.getTotalDescent() + "m" : "");
			edgeWeightLabel.setText(graph.getEdgeWeight(street) + "m");
			totalCycleLabel.setText(walkMeasurements.isClimbCalculated() ? walkMeasurements.getEquivalentCyclingDistance() + "m" : "");
		} else {
			// A null street blanks every detail label, so the details of a street the mouse has
			// left do not remain.
			totalLengthLabel.setText("");
			totalClimbLabel.setText("");
			totalDescentLabel.setText("");
			highwayTypeLabel.setText("");
			streetNameLabel.setText("");
			otherTagsTextArea.setText("");
			edgeWeightLabel.setText("");
			totalCycleLabel.setText("");
		}
		repaint();
	}

	private String getOtherTagsTextHtml(Street street) {
		String text = "<html>";
		
		// Keys are copied and sorted so the tags list alphabetically, one per HTML line.
		List<String> keys = new ArrayList<>(street.getTags().keySet());
		Collections.sort(keys);

		// highway and name are shown elsewhere, and source* tags are left out
		for (String key : keys) {
			if (!(
					key.equals("highway")
					|| key.equals("name")
					|| key.startsWith("source")
					))
				text += key + ": " + street.getTags().get(key) + "<br>";
		}
		text += "</html>";
		return text;
	}

    private String formatCoordinate(double coordinate) {
        return coordinateFormat.format(coordinate);
    }

    @Override
    public void locationChanged(NavigationLocation navigationLocation) {
		// Called on navigation changes; only the zoom is used.
		currentZoom = navigationLocation.getZoom();
		setZoomLabel(navigationLocation.getZoom());
    }

	@Subscribe
	public void handleMouseOverStreet(MouseOverStreetEvent event) {
        setStreet(event.getStreet());
    }

	@Subscribe
	public void handleProposedRoute(RouteProposedEvent routeProposedEvent) {
		// The label keeps the last proposed route's distance until the next proposal arrives.
		routeLabel.setText("Distance: " + routeProposedEvent.getProposedRoute().getDistanceInMetres() + "m");
	}

	@Override
	public void mouseMoved(double lat, double lng, MouseEvent mouseEvent) {
        // Each mouse move recomputes the coordinate readout, which may also queue an elevation
        // download.
        setCoordinate(new CoordinateImpl(lat, lng));
	}

	@Override
	public void mouseClicked(double lat, double lng, MouseEvent mouseEvent) {
		
	}

	@Override
	public void mousePressed(double lat, double lng, MouseEvent mouseEvent) {
		
	}
}
