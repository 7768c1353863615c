/*
 * Shows totals for one walk in label pairs: length, climb, descent, and equivalent flat distances
 * for walking and cycling. The values come from WalkMeasurements and are shown as plain integers.
 */
package talveno.adventure.client;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.WalkMeasurements;
import talveno.osm.Walk;

public class RoutePropertiesPanel extends JPanel {
	private final JLabel totalDescentLabel;
	private final JLabel equivalentCyclingFlatDistanceLabel;
	/**
	 * Kept so refresh() can recompute the totals from the same walk.
	 */
	private Walk walk;
	private JLabel totalLengthLabel = new JLabel();
	private JLabel totalClimbLabel = new JLabel();
	private JLabel equivalentWalkingFlatDistanceLabel;

	public RoutePropertiesPanel() {
		totalDescentLabel = new JLabel();
		equivalentWalkingFlatDistanceLabel = new JLabel();
		equivalentCyclingFlatDistanceLabel = new JLabel();
		setLayout(new MigLayout());
		add(new JLabel("Total length:"));
		add(totalLengthLabel, "wrap");
		add(new JLabel("Total climb:"));
		add(totalClimbLabel, "wrap");
		add(new JLabel("Total descent:"));
		add(totalDescentLabel, "wrap");
		add(new JLabel("Equiv. Flat Distance Walking:"));
		add(equivalentWalkingFlatDistanceLabel, "wrap");
		add(new JLabel("Equiv. Flat Distance Cycling:"));
		add(equivalentCyclingFlatDistanceLabel, "wrap");
	}

	/**
	 * Builds a new WalkMeasurements on every call, so the totals reflect the walk's current state;
	 * null clears every value label.
	 */
	public void setWalk(Walk walk) {
		this.walk = walk;
		if (walk != null) {
			WalkMeasurements walkMeasurements = new WalkMeasurements(walk);
			totalLengthLabel.setText(formatInt(walkMeasurements.getDistanceAlongGround()));
			totalClimbLabel.setText(formatInt(walkMeasurements.getTotalClimb()));
			totalDescentLabel.setText(formatInt(walkMeasurements.getTotalDescent()));
			equivalentWalkingFlatDistanceLabel.setText(formatInt(walkMeasurements.getEquivalentWalkingDistance()));
			equivalentCyclingFlatDistanceLabel.setText(formatInt(walkMeasurements.getEquivalentCyclingDistance()));
		} else {
			totalLengthLabel.setText("");
			totalClimbLabel.setText("");
			totalDescentLabel.setText("");
			equivalentWalkingFlatDistanceLabel.setText("");
			equivalentCyclingFlatDistanceLabel.setText("");
		}
		repaint();
	}

	private String formatInt(int intValue) {
		return Integer.toString(intValue);
	}

	/**
	 * Recomputes the labels after the held walk has changed.
	 */
	public void refresh() {
		setWalk(walk);
	}
}
