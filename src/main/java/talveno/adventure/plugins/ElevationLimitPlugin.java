/*
 * Shades the map wherever sampled elevation reaches a chosen minimum, and adds a tab of controls
 * for setting that minimum. registerPlugin takes the SRTM elevation service, builds the tab, adds
 * the painter and subscribes this object to events. The slider, the two spinners and the checkbox
 * write into the shared fields slider, prominence and enabled, and each change calls
 * updateDisplay, which refreshes the label and asks for a repaint. The painter reads those fields
 * on every paint. A clicked coordinate row moves the slider to that point's elevation, which
 * repaints in turn.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.osm.Coordinate;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

public class ElevationLimitPlugin implements AdventurePlugin {
    /**
     * Upper bound for the slider and both spinners, and also the slider's starting value; a slider
     * value at or above it stops all painting even while enabled.
     */
    private static final int MAX_ELEVATION = 2500;

    private JSlider slider;
    private ElevationService elevationService;
    private JLabel displayElevation;
    /**
     * How far below the minimum elevation a point may lie and still be painted yellow; getTabPanel
     * sets it to 150 before its spinner is built.
     */
    private int prominence;
    private boolean enabled;

    @Override
    public void registerPlugin(API api) {
        elevationService = api.getElevationServiceSRTM();
        // The tab is built before the painter is added because the painter and updateDisplay both
        // read the slider and label that getTabPanel creates.
        api.addTab("Elevation Limits", getTabPanel(api));
        api.addMapPanelPainter(getPainter());
        api.registerEventListener(this);
    }

    private MapPanelPainter getPainter() {
        return new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                if (!enabled) {
                    return;
                }

                // The slider starts at MAX_ELEVATION, so nothing is drawn until the user lowers
                // it.
                int minimumElevation = slider.getValue();
                if (minimumElevation >= MAX_ELEVATION) {
                    return;
                }
                // Example: with a minimum of 1000 and a prominence of 150, the cutoff is 850;
                // samples from 850 to 999 are drawn yellow and samples of 1000 or more are drawn
                // red.
                int cutoffProminence = minimumElevation - prominence;
                g2.setColor(Color.ORANGE);
                // Samples are taken every 10 pixels in both directions, and each one that
                // qualifies draws a 5 by 5 square.
                int step = 10;

                // From zoom 16 upward, edge skipping applies: a sample is drawn only when it
                // equals the previous sample in its column, and some columns are skipped whole.
                boolean skipEdges = mapPanel.getNavigationLocation().getZoom() >= 16;
                // The top-left elevation seeds the comparison of column tops when edges are
                // skipped.
                int previousXElevation = elevationService.getElevation(mapPanel.getCoordinate(0, 0));
                for (int x = 0; x < mapPanel.getWidth(); x += step) {
                    int previousElevation = elevationService.getElevation(mapPanel.getCoordinate(x, 0));

                    // A column whose top elevation differs from the remembered one is not sampled,
                    // and the remembered value moves to it. Example: tops of 100, 100, 105, 105
                    // draw columns one, two and four and skip column three.
                    if (skipEdges && previousElevation != previousXElevation) {
                        previousXElevation = previousElevation;
                    } else {
                        for (int y = 0; y < mapPanel.getHeight(); y += step) {
                            Coordinate coordinate = mapPanel.getCoordinate(x, y);
                            int elevation = elevationService.getElevation(coordinate);
                            boolean paint = false;

                            if (elevation >= minimumElevation) {
                                paint = true;
                                g2.setColor(Color.RED);
                            } else if (elevation >= cutoffProminence) {
                                paint = true;
                                g2.setColor(Color.YELLOW);
                            }

                            // Example at zoom 16 with a minimum of 900: a column sampling 1000,
                            // 1000, 1003 paints the first two and not the third. The first matches
                            // because previousElevation was read at the same y = 0 point.
                            paint = paint && (!skipEdges || elevation == previousElevation);

                            if (paint) {
                                paintElevation(g2, x, y, step);
                            }
                            // Updated for every sample, painted or not, so each comparison is with
                            // the sample just above.
                            previousElevation = elevation;
                        }
                    }

                }

            }

            private void paintElevation(Graphics2D g2, int x, int y, int step) {
                // The square covers half the step from the sample point, which leaves gaps between
                // neighbouring squares.
                g2.fillRect(x, y, step / 2, step / 2);
            }

        };
    }

    /**
     * Builds and wires the controls; it assigns slider and displayElevation, which updateDisplay
     * and the painter need.
     */
    private JPanel getTabPanel(API api) {
        JPanel result = new JPanel();
        // The spinner starts at 0 while the slider starts at MAX_ELEVATION; the two only agree
        // once one of them changes.
        JSpinner elevationSpinner = new JSpinner(new SpinnerNumberModel(0, 0, MAX_ELEVATION, 1));
        slider = new JSlider(0, 0, MAX_ELEVATION, MAX_ELEVATION);
        slider.setPaintLabels(true);
        slider.setMajorTickSpacing(500);
        slider.setPreferredSize(new Dimension(1000, 20));
        slider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Setting the spinner fires its own listener, which sets the slider back to the
                // same value. The round trip stops because an unchanged value fires no further
                // change.
                elevationSpinner.setValue(slider.getValue());
                updateDisplay(api);
            }
        });
        elevationSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Spinner edits go through the slider so that the slider listener does the
                // repaint.
                slider.setValue((Integer) elevationSpinner.getValue());
            }
        });
        prominence = 150;
        JSpinner prominenceSpinner = new JSpinner(new SpinnerNumberModel(prominence, 0, MAX_ELEVATION, 1));
        prominenceSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                prominence = (Integer) prominenceSpinner.getValue();
                updateDisplay(api);
            }
        });
        result.setLayout(new MigLayout());

        result.add(new JLabel("Set minimum elevation to display"));
        JCheckBox enabledCheckbox = new JCheckBox("Enabled");
        enabledCheckbox.setSelected(false);
        // A ChangeListener on a button also fires on press and rollover, so this may run several
        // times for one click; each run only re-reads the selection.
        enabledCheckbox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                enabled = enabledCheckbox.isSelected();
                updateDisplay(api);
            }
        });
        enabled = false;
        result.add(enabledCheckbox, "wrap");
        result.add(elevationSpinner, "wrap");
        result.add(prominenceSpinner, "wrap");
        displayElevation = new JLabel();
        result.add(displayElevation, "center,wrap");
        result.add(slider, "wrap");

        // Fills the label before the first change, for example "2500m (2350m)".
        updateDisplay(api);

        return result;
    }

    private void updateDisplay(API api) {
        // Shows the minimum and, in brackets, the yellow cutoff; a minimum of 1000 with a
        // prominence of 150 gives "1000m (850m)".
        displayElevation.setText(slider.getValue() + "m (" + (slider.getValue() - prominence) + "m)");
        api.repaint();
    }

    @Subscribe
    public void handleCoordinateRowClickedEvent(CoordinateLoaderPlugin.CoordinateRowClickedEvent event) {
        int elevation = elevationService.getElevation(event.coordinate);
        // A negative result is ignored, so the slider keeps its value. Otherwise the slider
        // listener syncs the spinner and repaints.
        if (elevation >= 0) {
            slider.setValue(elevation);
        }
    }
}
