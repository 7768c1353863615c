/*
 * Shows a location's name, type, coordinates, elevation and remaining tags as labels in a
 * MigLayout form. setLocation fills every label from the location's tags and the elevation
 * service, or blanks them when given null. The helpers pick the type from a fixed tag order and
 * build an HTML list of the other tags.
 */
package talveno.adventure.client;

import java.awt.Font;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;

/**
 * Panel to display details about a location.
 */
public class LocationDetailsPanel extends JPanel {
	
	private static final float LOCATION_NAME_LABEL_FONT_SIZE = 14f;

	private static final boolean DEBUG = false;

	private JLabel otherTagsLabel;

	private JLabel locationNameLabel;
	
	private JLabel locationTypeLabel;
	
	private JLabel latitude;
	
	private JLabel longitude;
	
	private JLabel altitudeLabel;

	private final JLabel otherTagsLabelDetails;
	
	/**
	 * At most three decimals, e.g. 51.50735 becomes 51.507.
	 */
	private final DecimalFormat coordinateFormat = new DecimalFormat("###.###");

	private final ElevationService elevationService; 
	
	/**
	 * Name and type each fill a two-column row, latitude and longitude share one row, then come
	 * altitude, a blank spacer, the heading and the tag list.
	 */
	public LocationDetailsPanel( ElevationService elevationService ) {

		this.elevationService = elevationService;
		
		latitude = new JLabel();
		longitude = new JLabel();
		altitudeLabel = new JLabel();
		locationNameLabel = new JLabel();
		locationNameLabel.setFont(locationNameLabel.getFont().deriveFont(LOCATION_NAME_LABEL_FONT_SIZE).deriveFont(Font.BOLD));
		
		locationTypeLabel = new JLabel();
		otherTagsLabelDetails = new JLabel();
		otherTagsLabelDetails.setOpaque(false);
		
		setLayout(new MigLayout());
		
		add(locationNameLabel, "span 2, wrap");
		add(locationTypeLabel, "span 2, wrap");
		add(latitude);
		add(longitude, "wrap");
		add(altitudeLabel, "wrap");
		add(new JLabel(""), "wrap"); // spacer
		otherTagsLabel = new JLabel("Other info:");
		add(otherTagsLabel, "wrap");
		add(otherTagsLabelDetails, "span 2, wrap");			
	}

	public void setLocation(Location location) {

		if (location != null) {
			
			String locationName = formatText(location.getTagValue("name"));
			
			// Without a name tag, the type, which may be empty, is shown as the name.
			if (locationName.equals(""))
				locationName = getLocationType(location);
			
			locationNameLabel.setText("<html>" + locationName + "</html>");
			locationTypeLabel.setText(getLocationType(location));
			latitude.setText("lat: " + formatCoordinate(location.getLatitude()));   
			longitude.setText("lng: " + formatCoordinate(location.getLongitude()));
			
			int elevation = elevationService.getElevation(location);

			// Values of -2000 or below are shown as a dash.
			String elevationString = elevation > -2000 ? (elevation + "m") : "-";
			
			altitudeLabel.setText("altitude: " + elevationString);
			
			// The "Other info:" heading is hidden in both branches; only the details label is
			// toggled.
			otherTagsLabel.setVisible(false);
			otherTagsLabelDetails.setText(getOtherTagsText(location));
			otherTagsLabelDetails.setVisible(true);
			
		} else {
			locationNameLabel.setText("");
			locationTypeLabel.setText("");
			latitude.setText("");
			longitude.setText("");
			altitudeLabel.setText("");

			otherTagsLabel.setVisible(false);
			otherTagsLabelDetails.setVisible(false);
		}
	}

	/**
	 * Keys are read from index 0 of each tag pair, sorted alphabetically, and each becomes a "key:
	 * value" line. The name key and any key starting with source are left out. A location without
	 * tags gives an empty string.
	 */
	private String getOtherTagsText(Location location) {
		if (location.getTags() == null)
			return "";

		String text = "<html>";

		List<String> keys = new ArrayList<String>();
		
		for (String[] tag : location.getTags()) {
			keys.add(tag[0]);
		}
		
		Collections.sort(keys);
		
		for (String key : keys) {
			if ( ! key.equals("name") && ! key.startsWith("source"))
				text += (key + ": " + location.getTagValue(key) + "<br>");
		}
		
		text += "</html>";
		return text;
	}

	/**
	 * Checks tourism, then natural, then amenity, and returns the first tag present, or an empty
	 * string if none is.
	 */
	private String getLocationType(Location location) {
		
		if (location.getTagValue("tourism") != null)
			return location.getTagValue("tourism");
		
		if (location.getTagValue("natural") != null)
			return location.getTagValue("natural");
		
		if (location.getTagValue("amenity") != null)
			return location.getTagValue("amenity");
		
		return "";
	}

	private String formatText(String text) {
		
		return text == null ? "" : text;
	}

	private String formatCoordinate(double coordinate)
	{
		return coordinateFormat.format(coordinate);
	}
}
