/*
 * Wires route editing on the map: a painter for the adventure's routes, a painter for a proposed
 * route that a map mouse handler feeds, a radio-button overlay choosing quickest or quietest
 * routing, a waterways menu checkbox and a map action that splits a street at the clicked point.
 * registerPlugin must run before any handler, since it creates the painters and controls they use.
 * Through the event bus, route selection and adventure changes clear the street highlight and the
 * proposed route, and hovering over a street highlights it.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.AlgorithmType;
import talveno.adventure.StreetMap;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.MouseOverStreetEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.RouteTableSelectionEvent;
import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.Street;

public class RouteCompositionPlugin implements AdventurePlugin {

	/**
	 * Vertical position of the algorithm overlay on the map, passed to addMapOverlay.
	 */
	private static final int Y_POSITION = 220;
	/**
	 * A click farther than this from the nearest street location, as measured by
	 * Location.distance, splits nothing.
	 */
	private static final double MAXIMUM_DISTANCE = 20;
	private RoutesPainter routesPainter;
	private ProposedRoutePainter proposedRoutePainter;
	private JRadioButton quickest, quietest;
	private JCheckBoxMenuItem includeWaterwaysCheckbox;

	public void registerPlugin(final API api)
	{
		routesPainter = new RoutesPainter(api.getAdventureSource());
		api.addMapPanelPainter(routesPainter);

		// Registering this object subscribes its @Subscribe methods below to the API's events.
		api.registerEventListener(this);

		api.addMenuItem(API.MenuType.EDIT, getToggleWaterwaysMenuitem(api));

		proposedRoutePainter = new ProposedRoutePainter();
		api.addMapPanelPainter(proposedRoutePainter);

		// The mouse handler shares proposedRoutePainter with this plugin, so the event handlers
		// below can clear what it has drawn.
		WalkCompilerMouseHandler walkCompilerMouseHandler = new WalkCompilerMouseHandler(api, proposedRoutePainter);
		api.getMapPanel().addMapPanelMouseListener(walkCompilerMouseHandler);
		api.addMapOverlay(getAlgorithmChoicePanel(api), Y_POSITION, 50, 115);
		api.addMapAction(getSplitStreetAction(api));
	}

	private Action getSplitStreetAction(final API api)
	{
		return new AbstractAction("Split street") {
			public void actionPerformed(ActionEvent e) {
				StreetMap streetMap = api.getAdventure().getStreetMap();
				Coordinate clickedCoordinate = api.getMapPanel().getPopupMenuTriggerCoordinate();
				// The click is snapped to the nearest point on any street before the distance
				// check.
				Location clickedLocation = streetMap.nearestStreetLocation(clickedCoordinate);
				if (clickedLocation.distance(clickedCoordinate) < MAXIMUM_DISTANCE) {
					Street street = streetMap.nearestStreet(clickedLocation);
					// nearestStreet can return a street that does not contain the snapped
					// location; the split is then abandoned with a printed message.
					if (!street.getAllLocations().contains(clickedLocation)) {
						System.out.println("Street does not contain clicked Location");
						return;
					}
					// Only an interior point is split; a click that snaps to the street's start or
					// end leaves it unchanged.
					if (street.getStart().equals(clickedLocation) || street.getEnd().equals(clickedLocation))
					{
						return;
					}
					streetMap.splitStreet(street, clickedLocation);
				}
			}
		};
	}

	private JMenuItem getToggleWaterwaysMenuitem(final API api)
	{
		includeWaterwaysCheckbox = new JCheckBoxMenuItem("Include Waterways");
		includeWaterwaysCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Adventure adventure = api.getAdventure();
				// With no adventure loaded only the checkbox changes; handleNewAdventure later
				// sets it to the loaded adventure's own value.
				if (adventure != null)
				{
					adventure.setIncludeWaterways(includeWaterwaysCheckbox.isSelected());
				}
			}
		});
		return includeWaterwaysCheckbox;
	}

	private JPanel getAlgorithmChoicePanel(final API api) {
		JPanel result = new JPanel(new GridLayout(2,1));
		result.setBackground(Color.WHITE);
		// Quickest starts selected, and the ButtonGroup below keeps the two buttons exclusive.
		quickest = new JRadioButton("Quickest", true);
		quickest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				api.getAdventure().setAlgorithmStrategy(AlgorithmType.QUICKEST);
			}
		});
		quietest = new JRadioButton("Quietest");
		quietest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				api.getAdventure().setAlgorithmStrategy(AlgorithmType.QUIETEST);
			}
		});
		ButtonGroup group = new ButtonGroup();
		group.add(quickest);
		group.add(quietest);
		result.add(quickest);
		result.add(quietest);
		return result;
	}

	@Subscribe
	public void handleRouteSelected(RouteTableSelectionEvent event)
	{
		// Clears the hover highlight and any proposed route so they are not drawn over the newly
		// selected route.
		routesPainter.setHighlightedStreet(null);
		proposedRoutePainter.clear();
	}

	@Subscribe
	public void handleAdventureChanged(AdventureChangedEvent event)
	{
		// Same reset as on selection, after any change to the adventure.
		routesPainter.setHighlightedStreet(null);
		proposedRoutePainter.clear();
	}

	@Subscribe
	public void handleMouseOverStreet(MouseOverStreetEvent event)
	{
		// The street from the event replaces the previous highlight.
		routesPainter.setHighlightedStreet(event.getStreet());
	}

	/**
	 * Syncs the controls to the loaded adventure. setSelected fires no ActionEvent, so these calls
	 * do not set the strategy or waterway flag back on the adventure. Any algorithm other than
	 * QUICKEST selects "Quietest". The previous adventure's highlight and proposed route are cleared.
	 */
	@Subscribe
	public void handleNewAdventure(NewAdventureEvent event) {
		// The event is passed as null because handleAdventureChanged does not read it.
		handleAdventureChanged(null);
		if (event.getAdventure().getAlgorithm() == AlgorithmType.QUICKEST)
		{
			quickest.setSelected(true);
		} else
		{
			quietest.setSelected(true);
		}
		includeWaterwaysCheckbox.setSelected(event.getAdventure().isIncludeWaterways());
	}

}
