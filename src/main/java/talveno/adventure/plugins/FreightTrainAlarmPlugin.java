/*
 * Polls freight train positions through FreightTrainAlerter, lists them in the coordinate loader
 * table and draws a train icon at each position on the map. The enabled flag and the update
 * interval come from user preferences at registration and are written back when the tab's Update
 * button is pressed. Listener callbacks are moved onto the Swing event thread before they touch
 * the table and the label. The tab, which creates lastUpdateLabel, is built before waitForTrains
 * is called. The painter reads the latest train list on every paint.
 */
package talveno.adventure.plugins;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.client.ConfigPanel;
import talveno.adventure.transport.FreightTrainAlerter;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

public class FreightTrainAlarmPlugin implements AdventurePlugin {

    /**
     * Loaded lazily by getTrainImage and shared by all instances.
     */
    private static BufferedImage TRAIN_IMAGE;
    private static final String KEY_ENABLED = "FreightTrainAlarm_Enabled";
    private static final String KEY_UPDATE_INTERVAL = "FreightTrainAlarm_UpdateInterval";

    private FreightTrainAlerter freightTrainAlerter;
    private DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Column headers handed to the coordinate loader table each time it is cleared.
     */
    private Collection<String> columnNames = Arrays.asList("Heading", "Origin", "Destination", "Time", "Speed");
    private JLabel lastUpdateLabel;

    @Override
    public void registerPlugin(API api) {
        Preferences pref = api.getUserPreferencesService().getPreferences();
        // Defaults are disabled and 120 seconds.
        boolean enabled = pref.getBoolean(KEY_ENABLED, false);
        int updateInterval = pref.getInt(KEY_UPDATE_INTERVAL, 120);

        freightTrainAlerter = new FreightTrainAlerter(enabled, updateInterval);
        freightTrainAlerter.addTrainListener(getTrainListener(api));
        api.addTab("Freight Trains", getTabPanel(api, freightTrainAlerter));
        freightTrainAlerter.waitForTrains();

        api.addMapPanelPainter(getFreightTrainPainter());
    }

    private FreightTrainAlerter.TrainListener getTrainListener(API api) {
        return new FreightTrainAlerter.TrainListener() {
            @Override
            public void trainsUpdated() {
                // The table and label updates are posted to the Swing event thread whatever thread
                // calls trainsUpdated.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        List<FreightTrainAlerter.Train> trainList = freightTrainAlerter.getLatestTrainList();
                        // The table is cleared and refilled on each update, so it only ever shows
                        // the latest list.
                        api.getCoordinateLoaderPlugin().clear(columnNames);
                        for (FreightTrainAlerter.Train train : trainList) {
                            // Trains reported as coming are shown in the HIGH colour and all
                            // others in LOW.
                            CoordinateLoaderPlugin.DisplayedCoordinate displayedCoordinate = new CoordinateLoaderPlugin.DisplayedCoordinate(train.getLocation(), "", 0.0, train.isComing() ? CoordinateLoaderPlugin.CoordinateColour.HIGH : CoordinateLoaderPlugin.CoordinateColour.LOW);
                            api.getCoordinateLoaderPlugin().addRow(displayedCoordinate, ""
                                    , train.getOperator()
                                    , train.getDirection()
                                    , train.getCommenceRegion()
                                    , train.getFinishRegion()
                                    , formatDate(train.getTime())
                                    , train.getSpeed() + " km/h");
                        }
                        // Records when the table was refreshed, not the time carried in the train
                        // data.
                        lastUpdateLabel.setText("Last updated: " + formatDate(LocalDateTime.now()));
                    }
                });
            }
        };
    }

    private String formatDate(LocalDateTime date) {
        return dateFormat.format(date);
    }

    private MapPanelPainter getFreightTrainPainter() {
        return new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                for (FreightTrainAlerter.Train train : freightTrainAlerter.getLatestTrainList()) {
                    // One image is drawn per train in the current list, at that train's location.
                    mapPanel.drawImage(g2, getTrainImage(), train.getLocation());
                }
            }
        };
    }

    private JComponent getTabPanel(API api, FreightTrainAlerter freightTrainAlerter) {
        JPanel result = new JPanel(new MigLayout());
        String updateIntervalField = "Update Interval in Seconds";
        String enabledField = "Enabled";
        ConfigPanel configPanel = new ConfigPanel(enabledField, updateIntervalField);
        configPanel.setOpaque(false);
        // The enabled state is stored as text: "1" means enabled, and the Update button treats any
        // other trimmed text as disabled.
        configPanel.setFieldValue(enabledField, freightTrainAlerter.isEnabled() ? "1" : "0");
        configPanel.setFieldValue(updateIntervalField, Integer.toString(freightTrainAlerter.getUpdateIntervalSeconds()));
        result.add(configPanel, "wrap");

        lastUpdateLabel = new JLabel();
        result.add(lastUpdateLabel, "wrap");

        JButton button = new JButton(new AbstractAction("Update") {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean enabled = configPanel.getFieldValue(enabledField).trim().equals("1");
                // Interval text that is not a whole number makes parseInt throw before any setter
                // runs, so neither the alerter nor the preferences change.
                int updateInterval = Integer.parseInt(configPanel.getFieldValue(updateIntervalField).trim());
                // Uses the field rather than the parameter of the same name; here both refer to
                // the same alerter.
                FreightTrainAlarmPlugin.this.freightTrainAlerter.setEnabled(enabled);
                FreightTrainAlarmPlugin.this.freightTrainAlerter.setUpdateIntervalSeconds(updateInterval);
                Preferences pref = api.getUserPreferencesService().getPreferences();
                pref.putBoolean(KEY_ENABLED, enabled);
                // Saved values become the defaults the next time registerPlugin reads the
                // preferences.
                pref.putInt(KEY_UPDATE_INTERVAL, updateInterval);
            }
        });
        result.add(button);

        return result;
    }

    private static BufferedImage getTrainImage() {
        if (TRAIN_IMAGE == null) {
            TRAIN_IMAGE = API.getImage("/images/train.png");
        }
        return TRAIN_IMAGE;
    }

}
