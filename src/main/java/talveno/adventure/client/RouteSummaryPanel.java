/*
 * Shows the selected route's elevation profile as a chart next to a scrollable panel of its
 * totals: ground length, climb, descent, equivalent walking and cycling distance, and a terrain
 * breakdown. Radio buttons switch the chart's horizontal axis between distance, time and elapsed.
 * Event-bus handlers and the buttons all lead into setWalk, which turns the route's walk compiler
 * into a Walk, rebuilds the chart, passes the walk and chart type to the chart-to-map displayer,
 * and refreshes the statistics on the event thread. The displayer is both the chart's mouse
 * listener and a painter on the map panel, and getMousedOverRoutePosition reads its last moused
 * location. The chart type is shared state: the buttons set it, and route selection or a new
 * adventure resets it to distance.
 */
package talveno.adventure.client;

import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.text.DecimalFormat;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartPanel;

import talveno.adventure.API;
import talveno.adventure.TerrainMeasurements;
import talveno.adventure.WalkCompiler;
import talveno.adventure.WalkMeasurements;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.ElevationsDownloadEvent;
import talveno.adventure.events.MapExtendedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.RouteTableSelectionEvent;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;

public class RouteSummaryPanel extends JPanel {

    private static final boolean DEBUG = false;

    /**
     * Cloned from the constructor's varargs, so later changes to the caller's array don't reach
     * the chart; passed to each elevation chart that setWalk builds.
     */
    private final ElevationService[] elevationServices;

    private ChartPanel elevationChart;
    private final ElevationChartToMapDisplayer elevationChartToMapDisplayer;

    private JLabel totalLengthLabel;
    private JLabel totalClimbLabel;
    private JLabel totalDescentLabel;
    private JLabel totalWalkLabel;
    private JLabel totalCycleLabel;

    private JPopupMenu chartPopupMenu;

    /**
     * Axis mode for the chart; written by the radio buttons and setToDistanceChart, and read by
     * setWalk on each rebuild.
     */
    private ElevationChart.ChartType chartType;

    private RouteTerrainPanel routeTerrainPanel;

    /**
     * Groups thousands and keeps exactly one decimal, e.g. 1234.56 becomes 1,234.6, using the
     * default locale's separators.
     */
    private static final DecimalFormat KM_FORMAT = new DecimalFormat("###,###,##0.0");

    private final API api;

    private JScrollPane scrollPane;

    private JRadioButton distanceButton;

    /**
     * The elevation services are used for the chart; the displayer instead gets the API's precise
     * elevation service.
     */
    public RouteSummaryPanel(API api, ElevationService... elevationServices) {
        // Must run first: it creates elevationChart, which the displayer built below needs. It
        // reads no API state, which matters because api is still unassigned at this point.
        createComponents();
        this.api = api;
        this.elevationServices = elevationServices.clone();
        elevationChartToMapDisplayer = new ElevationChartToMapDisplayer(elevationChart, api.getMapPanel(), api.getElevationServicePrecise());
        elevationChart.addChartMouseListener(elevationChartToMapDisplayer);
        api.addMapPanelPainter(elevationChartToMapDisplayer);
    }

    public RoutePosition getMousedOverRoutePosition() {
        return elevationChartToMapDisplayer.getLastMousedLocation();
    }

    /**
     * Builds the walk for a route and redraws everything. A null compiler, or one with neither a
     * walk nor a first street, clears the chart and hides the stats.
     */
    private void setWalk(WalkCompiler walkCompiler, String chartTitle) {
        Walk walk = null;
        if (walkCompiler != null) {
            walk = walkCompiler.getWalk();
            // A compiler with no finished walk but with a first street still gets a walk started
            // from that street on the adventure's OSM graph, so the route shows a profile.
            if (walk == null && walkCompiler.getFirstStreet() != null) {
                walk = new Walk(api.getAdventure().getOsmGraph(), walkCompiler.getFirstStreet());
            }
        }
        elevationChart.setChart(walk == null ? null : ElevationChart.getElevationChart(walk, chartTitle, chartType, elevationServices));
        elevationChartToMapDisplayer.setChartType(chartType);
        elevationChartToMapDisplayer.setDisplayedWalk(walk);
        // Copied into an effectively final local so the lambda below can capture it.
        Walk finalWalk = walk;
        // Statistics and the scroll reset are queued on the event thread after the chart change;
        // setting the scrollbar to 0 puts the stats back at the top for the new route.
        SwingUtilities.invokeLater(() -> {
            updateStats(finalWalk);
            scrollPane.getVerticalScrollBar().setValue(0);
        });
        repaint();
    }

    /**
     * Fills the labels from fresh WalkMeasurements and TerrainMeasurements of the walk. For null
     * it leaves the label text as it was and only hides the scroll pane, so the stale values are
     * not visible.
     */
    private void updateStats(Walk walk) {
        if (walk != null) {
            WalkMeasurements walkMeasurements = new WalkMeasurements(walk);
            totalLengthLabel.setText(formatDistance(walkMeasurements.getDistanceAlongGround()));
            totalCycleLabel.setText(formatDistance(walkMeasurements.getEquivalentCyclingDistance()));
            totalWalkLabel.setText(formatDistance(walkMeasurements.getEquivalentWalkingDistance()));
            // Climb and descent are shown as whole metres without formatting.
            totalClimbLabel.setText(Integer.toString(walkMeasurements.getTotalClimb()));
            totalDescentLabel.setText(Integer.toString(walkMeasurements.getTotalDescent()));
            routeTerrainPanel.setRouteMeasurements(new TerrainMeasurements(walk));
        }
        scrollPane.setVisible(walk != null);
    }

    /**
     * The stats scroll pane sits above the chart-type toggle on the west side, with the chart in
     * the centre.
     */
    private void createComponents() {
        setLayout(new BorderLayout());

        JPanel statsPanel = createStatsPanel();

        scrollPane = new JScrollPane(statsPanel);
        // With no horizontal scrollbar, the stats column keeps its width and scrolls only
        // vertically.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        JPanel leftPanel = JPanelFactory.createJPanel(new BorderLayout());
        leftPanel.add(scrollPane, BorderLayout.CENTER);
        leftPanel.add(createChartToggle(), BorderLayout.SOUTH);

        add(leftPanel, BorderLayout.WEST);
        add(getElevationChart(), BorderLayout.CENTER);

        // Starts with the stats hidden because there is no walk yet. This works before api is
        // assigned because a null walk touches only the scroll pane.
        updateStats(null);
    }

    /**
     * A GridLayout with one row ignores the column count, so the three buttons sit side by side.
     * Each button sets chartType and rebuilds the display for the API's selected route; the
     * ButtonGroup keeps one selected.
     */
    private JComponent createChartToggle() {
        JComponent result = new JPanel(new GridLayout(1, 2));
        result.setBackground(Color.WHITE);

        distanceButton = new JRadioButton("Distance");
        distanceButton.addActionListener(e -> {
            chartType = ElevationChart.ChartType.DISTANCE;
            refreshDisplay();
        });
        // setSelected marks the button without firing its action listener, so chartType is not set
        // here.
        distanceButton.setSelected(true);

        JRadioButton timeButton = new JRadioButton("Time");
        timeButton.addActionListener(e -> {
            chartType = ElevationChart.ChartType.TIME;
            refreshDisplay();
        });

        JRadioButton elapsedButton = new JRadioButton("Elapsed");
        elapsedButton.addActionListener(e -> {
           chartType = ElevationChart.ChartType.ELAPSED;
           refreshDisplay();
        });

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(distanceButton);
        buttonGroup.add(timeButton);
        buttonGroup.add(elapsedButton);

        result.add(distanceButton);
        result.add(timeButton);
        result.add(elapsedButton);
        return result;
    }

    /**
     * Reloads from the API's selected route, or clears the display when no route is selected.
     */
    private void refreshDisplay() {
        if (api.getSelectedRoute() != null) {
            setWalk(api.getSelectedRoute().getWalkCompiler(), api.getSelectedRoute().getName());
        } else {
            setWalk(null, null);
        }
    }

    /**
     * Created lazily so createComponents can add it and the constructor can use it afterwards. The
     * popup menu starts empty and is filled through addElevationChartPopupMenuAction.
     */
    private ChartPanel getElevationChart() {
        if (elevationChart == null) {
            elevationChart = new ChartPanel(null);
            // The horizontal axis trace draws a vertical line that follows the mouse across the
            // plot.
            elevationChart.setHorizontalAxisTrace(true);
            elevationChart.setBackground(GlobalValues.BACKGROUND_COLOUR);
            chartPopupMenu = new JPopupMenu();
            elevationChart.setPopupMenu(chartPopupMenu);
        }
        return elevationChart;
    }

    /**
     * Needs construction to have finished, since chartPopupMenu is created then.
     */
    public void addElevationChartPopupMenuAction(Action action) {
        chartPopupMenu.add(action);
    }


    private JPanel createStatsPanel() {
        JPanel result = new JPanel(new MigLayout());
        result.setBackground(GlobalValues.BACKGROUND_COLOUR);

        totalLengthLabel = new JLabel();
        totalClimbLabel = new JLabel();
        totalDescentLabel = new JLabel();
        totalWalkLabel = new JLabel();
        totalCycleLabel = new JLabel();

        result.add(new JLabel("Length:"));
        result.add(totalLengthLabel, "align right");
        result.add(new JLabel("km"), "wrap");

        result.add(new JLabel("Total climb:"));
        result.add(totalClimbLabel, "align right");
        result.add(new JLabel("m"), "wrap");

        result.add(new JLabel("Total descent:"));
        result.add(totalDescentLabel, "align right");
        result.add(new JLabel("m"), "wrap");

        result.add(new JLabel("Equiv. walking:"));
        result.add(totalWalkLabel, "align right");
        result.add(new JLabel("km"), "wrap");

        result.add(new JLabel("Equiv. cycling:"));
        result.add(totalCycleLabel, "align right");
        result.add(new JLabel("km"), "wrap");

        routeTerrainPanel = new RouteTerrainPanel();
        routeTerrainPanel.setBackground(GlobalValues.BACKGROUND_COLOUR);
        result.add(routeTerrainPanel, "span 3");

        return result;
    }

    /**
     * Converts metres to km and right-aligns the result in seven characters, e.g. 12345 → 12.345 →
     * "12.3" → "   12.3". Longer results are not cut.
     */
    private String formatDistance(int distance) {
        return String.format("%1$7s", KM_FORMAT.format(distance / 1000d));
    }

    /**
     * A table selection resets the chart to distance before drawing. A null route is ignored and
     * the current display stays.
     */
    @Subscribe
    public void handleRouteSelectedEvent(RouteTableSelectionEvent event) {
        if (event.getRoute() != null) {
            setToDistanceChart();
            setWalk(event.getRoute().getWalkCompiler(), event.getRoute().getName());
        }
    }

    private void setToDistanceChart() {
        chartType = ElevationChart.ChartType.DISTANCE;
        distanceButton.setSelected(true);
    }

    @Subscribe
    public void handleAdventureChangedEvent(AdventureChangedEvent event) {
        refreshDisplay();
    }

    /**
     * A new adventure resets the axis to distance, then reloads like any adventure change; the
     * event argument is unused, so null is passed.
     */
    @Subscribe
    public void handleNewAdventureEvent(NewAdventureEvent event) {
        setToDistanceChart();
        handleAdventureChangedEvent(null);
    }

    /**
     * Map extensions reload the selected route's display.
     */
    @Subscribe
    public void handleMapExtendedEvent(MapExtendedEvent event) {
        handleAdventureChangedEvent(null);
    }

    /**
     * When elevations arrive, the chart and stats are recomputed from the selected route with
     * whatever elevations are now available.
     */
    @Subscribe
    public void handleElevationsDownloaded(ElevationsDownloadEvent event) {
        if (api.getSelectedRoute() != null) {
            setWalk(api.getSelectedRoute().getWalkCompiler(), api.getSelectedRoute().getName());
        } else {
            setWalk(null, null);
        }
    }
}
