/*
 * Shows how a route's distance splits across surface types. Each of seven rows pairs a caption
 * with a value giving the percentage of the total distance and the kilometres, and a text area
 * lists any other tags in metres. setRouteMeasurements fills every value first, then hideLabels
 * hides each row whose distance is not positive. The MigLayout "hidemode 3" setting keeps hidden
 * rows from taking space. Values use a monospaced font and fixed-width padding so their columns
 * line up.
 */
package talveno.adventure.client;

import java.awt.Font;
import java.text.DecimalFormat;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.TerrainMeasurements;

@SuppressWarnings("serial")
class RouteTerrainPanel extends JPanel {
	/**
	 * Point size of the monospaced value font.
	 */
	private static final int FONT_SIZE = 12;
	private final JLabel mainRoadLabel;
	private final JLabel sideRoadLabel;
	private final JLabel dirtRoadLabel;
    private final JLabel fireTrailLabel;
    private final JLabel walkingTrackLabel;
    private final JLabel cyclewayLabel;
    private final JLabel otherLabel;
    private final JLabel footpath;
    private final JLabel footpathLabel;
	private JLabel mainRoad;
	private JLabel sideRoad;
	private JLabel dirtRoad;
	private JLabel fireTrail;
	private JLabel walkingTrack;
	private JLabel cycleWay;
    private JTextArea otherTagsTextArea;
	/**
	 * Groups thousands and always shows one decimal place, e.g. 12345.6 km becomes "12,345.6".
	 */
	private static final DecimalFormat KM_FORMAT = new DecimalFormat("###,###,##0.0");


    public RouteTerrainPanel() {
		mainRoad = createLabel();
		sideRoad = createLabel();
		dirtRoad = createLabel();
		fireTrail = createLabel();
		walkingTrack = createLabel();
		cycleWay = createLabel();
		footpath = createLabel();
        otherTagsTextArea = new JTextArea();
        otherTagsTextArea.setEditable(false);
        otherTagsTextArea.setOpaque(false);
        otherTagsTextArea.setFocusable(false);
		setLayout(new MigLayout("hidemode 3"));

        mainRoadLabel = new JLabel("Main road");
        add(mainRoadLabel);
        add(mainRoad, "al right, wrap");

        sideRoadLabel = new JLabel("Side street");
        add(sideRoadLabel);
        add(sideRoad, "al right, wrap");

        dirtRoadLabel = new JLabel("Dirt road");
        add(dirtRoadLabel);
        add(dirtRoad, "al right, wrap");

        fireTrailLabel = new JLabel("Fire trail");
        add(fireTrailLabel);
        add(fireTrail, "al right, wrap");

        walkingTrackLabel = new JLabel("Walking track");
        add(walkingTrackLabel);
        add(walkingTrack, "al right, wrap");

        cyclewayLabel = new JLabel("Cycleway");
        add(cyclewayLabel);
        add(cycleWay, "al right, wrap");

        footpathLabel = new JLabel("Footpath");
		add(footpathLabel);
		add(footpath, "al right, wrap");
        
        otherLabel = new JLabel("Other");
        
		// The Other caption sits on its own line, with the tag list spanning three cells below it.
		add(otherLabel, "wrap");
		add(otherTagsTextArea, "span 3");
    }

	private JLabel createLabel() {
		JLabel result = new JLabel();
		result.setHorizontalTextPosition(SwingConstants.RIGHT);
		result.setFont(new Font("monospaced", Font.PLAIN, FONT_SIZE));
		return result;
	}
	
	/**
	 * Every row, including the tag list, is rewritten before hideLabels decides visibility, so no
	 * values from a previous route remain.
	 */
	public void setRouteMeasurements(TerrainMeasurements terrainMeasurements) {
        fireTrail.setText(formatDistance(terrainMeasurements.getFireTrailDistance(), terrainMeasurements.getTotalDistance()));
        walkingTrack.setText(formatDistance(terrainMeasurements.getWalkingTrackDistance(), terrainMeasurements.getTotalDistance()));
        cycleWay.setText(formatDistance(terrainMeasurements.getCyclewayDistance(), terrainMeasurements.getTotalDistance()));
        mainRoad.setText(formatDistance(terrainMeasurements.getMainRoadDistance(), terrainMeasurements.getTotalDistance()));
        sideRoad.setText(formatDistance(terrainMeasurements.getSideRoadDistance(), terrainMeasurements.getTotalDistance()));
        dirtRoad.setText(formatDistance(terrainMeasurements.getDirtRoadDistance(), terrainMeasurements.getTotalDistance()));
    	footpath.setText(formatDistance(terrainMeasurements.getFootpathDistance(), terrainMeasurements.getTotalDistance()));
        hideLabels(terrainMeasurements);
        
        String otherText = "";
        Map<String, Integer> otherTags = terrainMeasurements.getOtherTags();
		for (Map.Entry<String,Integer> tag : otherTags.entrySet()) {
		    // Each entry becomes one line in the map's iteration order; a tag counted at 350
		    // appears as its key followed by ": 350m".
		    otherText += tag.getKey() + ": " + tag.getValue() + "m\n";
        }
        otherTagsTextArea.setText(otherText);
        repaint();
    }

	private String formatDistance(int distance, int totalDistance) {
        // A zero total would divide by zero, so every row then reads "0km".
        if (totalDistance == 0) return "0km";
		// The percentage uses integer division and so rounds down. For example, 2500 m of 10000 m
		// gives "25%    (2.5km)", because "(2.5" is left-padded to seven characters so that
		// shorter figures line up under longer ones.
		return (distance*100 / totalDistance) + "% " + String.format("%1$7s", "(" + KM_FORMAT.format(distance/1000.0)) + "km)";
	}

	private void hideLabels(TerrainMeasurements terrainMeasurements) {
        hideLabel(mainRoad, mainRoadLabel, terrainMeasurements.getMainRoadDistance());
        hideLabel(sideRoad, sideRoadLabel, terrainMeasurements.getSideRoadDistance());
        hideLabel(dirtRoad, dirtRoadLabel, terrainMeasurements.getDirtRoadDistance());
        hideLabel(cycleWay, cyclewayLabel, terrainMeasurements.getCyclewayDistance());
        hideLabel(fireTrail, fireTrailLabel, terrainMeasurements.getFireTrailDistance());
        hideLabel(walkingTrack, walkingTrackLabel, terrainMeasurements.getWalkingTrackDistance());
        hideLabel(footpath, footpathLabel, terrainMeasurements.getFootpathDistance());
                
        // The Other caption follows the text area's visibility, so both vanish together when there
        // are no other tags.
        otherTagsTextArea.setVisible(!terrainMeasurements.getOtherTags().isEmpty());
        otherLabel.setVisible(otherTagsTextArea.isVisible());
    }

    /**
     * A row shows only for a positive distance; zero or a negative distance hides the caption and
     * value together.
     */
    private void hideLabel(JLabel valueLabel, JLabel captionLabel, int distance) {
        valueLabel.setVisible(distance > 0);
        captionLabel.setVisible(distance > 0);
    }
}
