/*
 * Assembles the main application window from panels supplied by API and lets other code extend it.
 * The constructor builds the layout: a menu bar with a network status indicator to its right, and
 * a vertical split whose top is a horizontal split (an initially hidden left slot plus the map
 * with way and location detail panels docked east) and whose bottom is the route table beside a
 * tabbed pane. Most panels are registered with the API's event listener mechanism, and this class
 * reacts to adventure and mouse-over events through its @Subscribe handlers. Public add and set
 * methods add menu items, tabs and the left panel after construction, and setVisible shows the
 * frame on the Swing event thread.
 */
package talveno.adventure;

import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.client.AdventureMapPanel;
import talveno.adventure.client.GlobalValues;
import talveno.adventure.client.LocationDetailsPanel;
import talveno.adventure.client.NetworkStatusPanel;
import talveno.adventure.client.RouteSummaryPanel;
import talveno.adventure.client.RouteTable;
import talveno.adventure.client.RouteTablePanel;
import talveno.adventure.client.WayDetailsPanel;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.MouseOverLocationEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.osm.mappanel.MapPanel;

public class Main {

	/**
	 * Pixels left for the bottom pane when the window is first activated; see setVisible.
	 */
	private static final int BOTTOM_PANE_INITIAL_HEIGHT = 350;
	private static final int BOTTOM_PANE_MINIMUM_HEIGHT = 25;
	/**
	 * Fixed width of the docked detail column; the "!" in its MigLayout constraint pins minimum,
	 * preferred and maximum to this value.
	 */
	private static final int RIGHTPANE_WIDTH = 180;
	private static final int TOP_PANE_MINIMUM_HEIGHT = 80;
	private static final int PANEL_DIVIDER_SIZE = 8;
	private final JFrame frame;
	private final LocationDetailsPanel locationPanel;
	private final JTabbedPane tabPanel;
	private final AdventureMapPanel layeredMapPanel;
	private final JSplitPane verticalSplitPane;
	private final JSplitPane horizontalSplitPane;
	private final RouteTablePanel routeTablePanel;
	private JMenu fileMenu;
	private JMenu viewMenu;
	private JMenu editMenu;
	private final MapPanel mapPanel;
	private RouteTable routeTable;
	private RouteSummaryPanel totalRouteSummaryPanel;
	/**
	 * When true, the constructor ends by blocking five seconds and printing heap use.
	 */
	private static final boolean DEBUG = false;

	public Main(final API api) {
		// Runs before any component is created, since Swing components take the look and feel in
		// force when they are built.
		setLookAndFeel();
		frame = createFrame();
		api.registerEventListener(this);
		mapPanel = api.getMapPanel();

		JMenuBar menubar = createMenuBar();
		JPanel menubarPanel = new JPanel(new BorderLayout());
		menubarPanel.add(menubar, BorderLayout.CENTER);

		addNetworkStatusPanel(menubarPanel);

		// Created before createRouteSummariesPanel adds the Elevation tab to it, so Elevation is
		// always the first tab.
		tabPanel = new JTabbedPane(SwingConstants.TOP);

		WayDetailsPanel wayDetailsPanel = createWayDetailsPanel(api);

		locationPanel = new LocationDetailsPanel(api.getElevationServicePrecise());
		locationPanel.setBackground(GlobalValues.BACKGROUND_COLOUR);

		routeTablePanel = new RouteTablePanel(api, api.getAdventureSource());
		api.registerEventListener(routeTablePanel);
		routeTable = routeTablePanel.getRouteTable();

		// SwingConstants.HORIZONTAL has the value of JSplitPane's VERTICAL_SPLIT, so this pane
		// stacks its components top and bottom.
		verticalSplitPane = new JSplitPane(SwingConstants.HORIZONTAL);
		verticalSplitPane.setDividerSize(PANEL_DIVIDER_SIZE);

		JPanel topRightPanel = new JPanel(new MigLayout("fill"));
		layeredMapPanel = new AdventureMapPanel(mapPanel, api.getAdventureSource(), api
						.getUserPreferencesService());
		api.registerEventListener(layeredMapPanel);
		topRightPanel.add(layeredMapPanel, "center, grow");

		JPanel rightPanel = new JPanel(new GridLayout(2, 1));
		rightPanel.add(wayDetailsPanel);
		rightPanel.add(locationPanel);

		topRightPanel.add(rightPanel, "dock east, width " + RIGHTPANE_WIDTH + "!");
		// Lets the top pane shrink down to the detail column's width when the divider is dragged.
		topRightPanel.setMinimumSize(new Dimension(RIGHTPANE_WIDTH, TOP_PANE_MINIMUM_HEIGHT));
		horizontalSplitPane = createHorizontalSplitPane(topRightPanel);
		verticalSplitPane.setTopComponent(horizontalSplitPane);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(routeTablePanel, "West");
		bottomPanel.setMinimumSize(new Dimension(0, BOTTOM_PANE_MINIMUM_HEIGHT));
		bottomPanel.setBackground(Color.WHITE);

		createRouteSummariesPanel(api);

		bottomPanel.add(tabPanel, "Center");
		verticalSplitPane.setBottomComponent(bottomPanel);
		// Weight 1 gives all extra height from resizing to the top pane, so the bottom pane keeps
		// its size as the window grows.
		verticalSplitPane.setResizeWeight(1);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(menubarPanel, BorderLayout.NORTH);
		mainPanel.add(verticalSplitPane, BorderLayout.CENTER);
		frame.add(mainPanel);
		frame.setExtendedState(Frame.MAXIMIZED_BOTH);
		routeTablePanel.updateTable();
		if (DEBUG) {
			printRamUsage();
		}
	}

	private JSplitPane createHorizontalSplitPane(JPanel topRightPanel) {
		// SwingConstants.VERTICAL has the value of JSplitPane's HORIZONTAL_SPLIT, placing
		// components left and right.
		JSplitPane horizontalSplitPane = new JSplitPane(SwingConstants.VERTICAL);
		horizontalSplitPane.setRightComponent(topRightPanel);
		// Divider at zero with zero size hides the empty left slot until setLeftPanel provides
		// content.
		horizontalSplitPane.setDividerLocation(0);
		horizontalSplitPane.setDividerSize(0);
		return horizontalSplitPane;
	}

	private void createRouteSummariesPanel(API api) {
		JPanel routeSummariesPanel = new JPanel(new GridLayout(1, 1));
		totalRouteSummaryPanel = new RouteSummaryPanel(api, api.getElevationServicePrecise());
		totalRouteSummaryPanel.setBackground(GlobalValues.BACKGROUND_COLOUR);
		api.registerEventListener(totalRouteSummaryPanel);
		routeSummariesPanel.add(totalRouteSummaryPanel);
		tabPanel.add("Elevation", routeSummariesPanel);
	}

	private WayDetailsPanel createWayDetailsPanel(API api) {
		WayDetailsPanel wayDetailsPanel = new WayDetailsPanel(api.getAdventureSource(), api
						.getElevationServicePrecise());
		wayDetailsPanel.setBackground(GlobalValues.BACKGROUND_COLOUR);
		wayDetailsPanel.locationChanged(api.getUserPreferencesService().getLastLocation());
		mapPanel.addNavigationListener(wayDetailsPanel);
		mapPanel.addMapPanelMouseListener(wayDetailsPanel);
		api.registerEventListener(wayDetailsPanel);
		return wayDetailsPanel;
	}

	private void addNetworkStatusPanel(JPanel menubarPanel) {
		NetworkStatusPanel networkPanel = new NetworkStatusPanel();
		mapPanel.addTileDownloadListener(networkPanel);
		menubarPanel.add(networkPanel, BorderLayout.EAST);
	}

	public void setLeftPanel(JComponent component) {
		horizontalSplitPane.setLeftComponent(component);
		// Restores a visible, draggable divider, which stayed zero-width while the left slot was
		// empty.
		horizontalSplitPane.setDividerSize(PANEL_DIVIDER_SIZE);
	}

	public void setLeftPanelPosition(int pixels) {
		horizontalSplitPane.setDividerLocation(pixels);
	}

	private JFrame createFrame() {
		JFrame result = new JFrame();
		addWindowIcon(result);
		result.setExtendedState(Frame.MAXIMIZED_BOTH);
		return result;
	}

	private void addWindowIcon(JFrame frame) {
		List<Image> images = new ArrayList<>();
		// Two sizes are supplied so the platform can choose whichever suits each place it shows
		// the icon.
		images.add(API.getImage("/images/walk.jpg"));
		images.add(API.getImage("/images/walk_small.jpg"));
		frame.setIconImages(images);
	}

	private void setLookAndFeel() {
		try {
			// Looks for Nimbus among installed looks; on success it also overrides one Nimbus
			// tab-area margin and returns, skipping the fallback.
			UIManager.LookAndFeelInfo[] lookAndFeelInfos = UIManager.getInstalledLookAndFeels();
			for (UIManager.LookAndFeelInfo info : lookAndFeelInfos) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					//TODO remove the need to hard code nimbus constants
					UIManager.getLookAndFeelDefaults()
							.put("TabbedPane:TabbedPaneTabArea.contentMargins", new Insets(3, 0, 4, 10));
					return;
				}
			}
		} catch (Exception e) {
			// A failure while installing Nimbus is printed and falls through to the system look
			// and feel rather than aborting construction.
			e.printStackTrace();
		}

		//If Nimbus isn't found then do the standard.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		// Assigns the three menu fields later used by addFileMenuItem, addEditMenuItem and
		// addViewMenuItem; each menu starts empty.
		fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');
		menuBar.add(fileMenu);

		editMenu = new JMenu("Edit");
		editMenu.setMnemonic('E');
		menuBar.add(editMenu);

		viewMenu = new JMenu("View");
		viewMenu.setMnemonic('V');
		menuBar.add(viewMenu);

		return menuBar;
	}

	public JFrame getFrame() {
		return frame;
	}

	public MapPanel getMapPanel() {
		return mapPanel;
	}

	@Subscribe
	public void handleNewAdventure(NewAdventureEvent newAdventureEvent) {
		// Repaints the whole frame so every panel redraws for the new adventure.
		frame.repaint();
	}

	/**
	 * Blocks the calling thread five seconds before sampling, then prints heap in use as total
	 * minus free memory in whole MiB; 200000000 bytes print 190.
	 */
	private void printRamUsage() {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long bytesUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		System.out.println("RAM USED=" + bytesUsed / 1048576 + " MEG");
	}

	@Subscribe
	public void handleAdventureChanged(AdventureChangedEvent adventureChangedEvent) {
		frame.repaint();
		mapPanel.repaint();
	}

	@Subscribe
	void handleMouseOverLocation(MouseOverLocationEvent mouseOverLocationEvent) {
		locationPanel.setLocation(mouseOverLocationEvent.getLocation());
		locationPanel.repaint();
	}

	public void addViewMenuItem(JMenuItem menuItem) {
		viewMenu.add(menuItem);
	}

	public void addEditMenuItem(JMenuItem menuItem) {
		editMenu.add(menuItem);
	}

	public void addFileMenuItem(JMenuItem menuItem) {
		fileMenu.add(menuItem);
	}

	public void addTab(String tabTitle, JComponent tabPanel) {
		// Gives each added tab the shared background colour and appends it after the existing
		// tabs.
		tabPanel.setBackground(GlobalValues.BACKGROUND_COLOUR);
		this.tabPanel.addTab(tabTitle, tabPanel);
	}

	public void selectTab(String tabTitle) {
		// Selects the first tab whose title matches exactly; the change is deferred to the event
		// thread, so it has not happened when this returns. An unknown title throws
		// IllegalArgumentException.
		for (int i = 0; i < tabPanel.getTabCount(); i++) {
			if (tabPanel.getTitleAt(i).equals(tabTitle)) {
				//lambdas have to use final variables, even though in this instance i cannot change.
				final int finalI = i;
				SwingUtilities.invokeLater(() -> tabPanel.setSelectedIndex(finalI));
				return;
			}
		}
		throw new IllegalArgumentException("No tab with title " + tabTitle + " found");
	}

	public RouteTable getRouteTable() {
		return routeTable;
	}

	public AdventureMapPanel getLayeredMapPanel() {
		return layeredMapPanel;
	}

	public void setVisible() {
		SwingUtilities.invokeLater(() -> {
			// A one-element array serves as a flag the anonymous listener can change, so the
			// divider is placed only on the first activation.
			final boolean[] activated = new boolean[]{false};
			getFrame().addWindowListener(new WindowAdapter() {
				@Override
				public void windowActivated(WindowEvent windowEvent) {
					if (!activated[0]) {
						// Waits for activation because the frame's real height is known only once
						// it is shown maximised; a 1000-pixel frame puts the divider at 650,
						// leaving 350 below.
						int location = frame.getHeight() - BOTTOM_PANE_INITIAL_HEIGHT;
						verticalSplitPane.setDividerLocation(location);
						activated[0] = true;
					}
				}
			});
			getFrame().setVisible(true);
		});
	}

	public RouteTablePanel getRouteTablePanel() {
		return routeTablePanel;
	}

	public void addElevationChartPopupMenuAction(Action action) {
		// Forwards to the summary panel in the Elevation tab, which the constructor always
		// creates.
		totalRouteSummaryPanel.addElevationChartPopupMenuAction(action);
	}

	public RouteSummaryPanel getTotalRouteSummaryPanel() {
		return totalRouteSummaryPanel;
	}
}
