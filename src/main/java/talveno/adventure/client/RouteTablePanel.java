/*
 * Shows an adventure's routes in a RouteTable below a toolbar with day/night ride filters, a
 * mobility type dropdown and an edit toggle. Event-bus handlers keep the panel in step with the
 * adventure. New routes and new adventures schedule updateTable on the Swing thread, while a
 * deleted route calls it directly. The dropdown writes its type into the adventure and the
 * preferences, and updateMobilityTypeDropdown copies the adventure's type back only when the two
 * differ. Selecting a row clears edit mode and posts a RouteTableSelectionEvent.
 */
package talveno.adventure.client;

import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.adventure.MobilityType;
import talveno.adventure.Route;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.ElevationsDownloadEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.RouteAddedEvent;
import talveno.adventure.events.RouteDeletedEvent;
import talveno.adventure.events.RouteTableSelectionEvent;

/**
 * JPanel with a tabular view of the routes on the adventure.
 * It has a toolbar with the ride filters, the mobility type and the edit mode toggle.
 */
@SuppressWarnings("serial")
public class RouteTablePanel extends JPanel {
	private final JScrollPane scrollPane;
	private final JToolBar routeTableHeader;
	private RouteTable routeTable;
    private JComboBox<String> mobilityTypeDropdown;
    private JToggleButton editModeButton;
    /**
     * The day and night filters are visible only while the adventure's mobility type is
     * MOUNTAIN_BIKE; see refreshCyclingFilters.
     */
    private JCheckBox dayRideCheckBox;
    private JCheckBox nightRideCheckBox;

    /**
     * These texts are also the keys the dropdown listener switches on, so each one must match a
     * case in both updateMobilityTypeDropdown and that listener.
     */
    private static final String MOBILITY_DROPDOWN_WALKING = "Walking Adventure";
    private static final String MOBILITY_DROPDOWN_CYCLING = "Cycling Adventure";
    private static final String MOBILITY_DROPDOWN_DRIVING = "Driving Adventure";
	
	private final AdventureSource adventureSource;
	private final API api;

	public RouteTablePanel(API api, AdventureSource adventureSource) {
		super(new BorderLayout());
		setOpaque(false);
		this.adventureSource = adventureSource;
		this.api = api;

		// The table must exist before the scroll pane wraps it. The header must be built before
		// refreshCyclingFilters, which reads the checkboxes the header creates.
		createRouteTable(adventureSource);
		scrollPane = new JScrollPane(routeTable);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        routeTable.setFillsViewportHeight(true);
        
        routeTableHeader = getRouteTableHeader();
        add(routeTableHeader, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        
        refreshCyclingFilters();
	}

    /**
     * Inserts at index 0, so each new button sits to the left of the filters and of any button
     * added earlier.
     */
    public void addActionToHeader(Action action){
        JButton button = new JButton(action);
		button.setFocusable(false);
        routeTableHeader.add(button, 0);
    }

	public void setEditMode(boolean editMode) {
	    editModeButton.setSelected(editMode);
	}
    
    private void refreshCyclingFilters() {
        boolean cycling = adventureSource.getAdventure().getMobilityType() == MobilityType.MOUNTAIN_BIKE;
        
        dayRideCheckBox.setVisible(cycling);
        nightRideCheckBox.setVisible(cycling);
    }
	
	/**
	 * Refreshes the rows, re-syncs the dropdown, then sizes the scroll pane to the table. The
	 * preferred width is the table width plus 25, so a table not yet laid out gives 645 + 25 =
	 * 670.
	 */
	public void updateTable() {
		routeTable.tableChanged();
		updateMobilityTypeDropdown(adventureSource.getAdventure());
		
        int tableWidth = routeTable.getWidth();
        if (tableWidth == 0) tableWidth = 645;	// initial width when getWidth() returns zero
        scrollPane.setPreferredSize(new Dimension(tableWidth + 25, routeTable.getHeight()));
    }

	@Subscribe
	public void handleAdventureChangedEvent(AdventureChangedEvent event) {
		updateMobilityTypeDropdown(adventureSource.getAdventure());
		// Repaints rather than calling tableChanged, so the row set is not rebuilt here.
		routeTable.repaint();
	}
	
	@Subscribe
	public void handleElevationsDownloaded(ElevationsDownloadEvent event) {
		routeTable.repaint();
	}

	@Subscribe
	public void handleNewAdventureEvent(NewAdventureEvent event) {
		// On the event thread the rows are refreshed at once, so no paint reads the old row count.
		if (SwingUtilities.isEventDispatchThread()) {
			routeTable.tableChanged();
		}
		// Row 0 is selected only when the new adventure has routes, since an empty table has no
		// row to select.
		SwingUtilities.invokeLater(() -> {
			updateTable();
			if (!adventureSource.getAdventure().getRoutes().isEmpty()) {
				routeTable.selectRow(0);
			}
		});
	}

	@Subscribe
	public void handleRouteAdded(RouteAddedEvent event) {
		SwingUtilities.invokeLater(() -> {
			updateTable();
			// The new route is taken to be the last in the list, so the row index is the size
			// minus 1; for example, a third route selects row 2.
			getRouteTable().selectRow(adventureSource.getAdventure().getRoutes().size() - 1);
			// This follows the selection because the selection listener clears the edit toggle; in
			// the reverse order, edit mode could end up off.
			setEditMode(true);
		});
	}

	@Subscribe
	public void handleRouteDeleted(RouteDeletedEvent event) {
		// Runs on the thread that posted the event, unlike the add and new-adventure handlers,
		// which defer to invokeLater.
		updateTable();
	}
	
	private void updateMobilityTypeDropdown(Adventure adventure) {
		String mobilityTypeString;
		switch(adventure.getMobilityType()) {
		case WALKING:
			mobilityTypeString = MOBILITY_DROPDOWN_WALKING;
			break;
		case MOUNTAIN_BIKE:
			mobilityTypeString = MOBILITY_DROPDOWN_CYCLING;
			break;
		case CAR:
			mobilityTypeString = MOBILITY_DROPDOWN_DRIVING;
			break;
		default:
			// Only the three types the dropdown lists are handled; any other type fails here.
			throw new RuntimeException("Mobility type not recognised: " + adventure.getMobilityType());
		}
		// setSelectedItem fires the dropdown's action listener, which writes the type back to the
		// adventure and the preferences, so it is called only when the shown text differs.
		if (!mobilityTypeString.equals(mobilityTypeDropdown.getSelectedItem())) {
			mobilityTypeDropdown.setSelectedItem(mobilityTypeString);
		}
	}
	
	private void createRouteTable(AdventureSource adventureSource) {
	    routeTable = new RouteTable(adventureSource);
		
		routeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
           @Override
           public void valueChanged(ListSelectionEvent e) {
        	    // Any selection change turns edit mode off and tells subscribers which route is
        	    // now selected.
        	    editModeButton.setSelected(false);
        	    Route route = routeTable.getSelectedRoute();
        		api.postEvent(new RouteTableSelectionEvent(route));
           }
        });
		
		adventureSource.setRouteTablePanel(this);

        routeTable.setComponentPopupMenu(new JPopupMenu());
	}

	/**
	 * The toolbar order is day filter, night filter, dropdown, edit toggle. Building it also
	 * assigns the checkbox and button fields that the rest of the class uses.
	 */
	private JToolBar getRouteTableHeader() {
		JToolBar result = new JToolBar();
        result.setFloatable(false);
        result.add(getDayFilterCheckbox());
		result.add(getNightFilterCheckbox());
		result.add(getMobilityTypeDropdown());
		result.add(getEditModeButton());
		result.setOpaque(false);

		return result;
	}

    private JToggleButton getEditModeButton() {
		editModeButton = new JToggleButton("Edit");
		
		return editModeButton;
	}

	private Component getDayFilterCheckbox() {
		dayRideCheckBox = new JCheckBox("Show Day Rides", true);
		dayRideCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Passes the new state to the table and rebuilds the rows, so filtered routes
				// appear or vanish at once.
				routeTable.setShowDayRides(dayRideCheckBox.isSelected());
				routeTable.tableChanged();
			}
		});
		
		return dayRideCheckBox;
	}

	private Component getNightFilterCheckbox() {
		nightRideCheckBox = new JCheckBox("Show Night Rides", true);
		nightRideCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				routeTable.setShowNightRides(nightRideCheckBox.isSelected());
				routeTable.tableChanged();
			}
		});
		
		return nightRideCheckBox;
	}

	private JComboBox<String> getMobilityTypeDropdown() {
		if (mobilityTypeDropdown == null) {
			JComboBox<String> result = new JComboBox<>();
			
			result.addItem(MOBILITY_DROPDOWN_WALKING);
			result.addItem(MOBILITY_DROPDOWN_CYCLING);
			result.addItem(MOBILITY_DROPDOWN_DRIVING);
			
			result.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					if (result.getSelectedItem() == null) return;
					MobilityType mobilityType;
					switch((String) result.getSelectedItem()) {
					case MOBILITY_DROPDOWN_WALKING:
						mobilityType = MobilityType.WALKING;
						break;
					case MOBILITY_DROPDOWN_CYCLING:
						mobilityType = MobilityType.MOUNTAIN_BIKE;
						break;
					case MOBILITY_DROPDOWN_DRIVING:
						mobilityType = MobilityType.CAR;
						break;
					default:
						throw new IllegalStateException("Mobility Type not recognised: " + result.getSelectedItem());
					}
					// The type is saved to the adventure and as the user's most recent choice,
					// then the ride filters are shown or hidden to match.
					adventureSource.getAdventure().setMobilityType(mobilityType);
					api.getUserPreferencesService().setMostRecentMobilityType(mobilityType);
					refreshCyclingFilters();
				}
			});
			
			mobilityTypeDropdown = result;
		}
		return mobilityTypeDropdown;
	}

	public RouteTable getRouteTable() {
		return routeTable;
	}

	public boolean isInEditMode() {
		return editModeButton.isSelected();
	}
}
