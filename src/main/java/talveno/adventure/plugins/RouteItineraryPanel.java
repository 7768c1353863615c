/*
 * Shows the itinerary of one route as a ten-column table, with a start date picker, a time spinner
 * and a total-time label above it. setRoute stores the route and schedules a table refresh on the
 * event thread. The picker and the spinner both call updateStartDate, which writes the combined
 * start time into the route and refreshes. The inner table model reads every row from
 * getItineraryList, so no route, or a route without a walk compiler, shows as an empty table.
 * Choosing a value in the Transport column stores it on the itinerary section, has the route
 * recompute, and refreshes the table and the total-time label together through tableChanged.
 */
package talveno.adventure.plugins;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

import talveno.adventure.ItinerarySection;
import talveno.adventure.MobilityType;
import talveno.adventure.Route;
import talveno.adventure.RouteSection;
import talveno.adventure.client.GlobalValues;

class RouteItineraryPanel extends JPanel {

    /**
     * Preferred pixel widths, which hold because auto-resize is off. Their sum is 890 pixels,
     * which fits inside the 1010-pixel scroll pane; that pane never shows a horizontal scroll bar.
     */
    private static final int COLUMNWIDTH_ROUTE_NAME = 200;
    private static final int COLUMNWIDTH_TYPE = 110;
    private static final int COLUMNWIDTH_LENGTH = 90;
    private static final int COLUMNWIDTH_TOTAL_DISTANCE = 80;
    private static final int COLUMNWIDTH_START_TIME = 80;
    private static final int COLUMNWIDTH_TRANSPORT = 100;
    private static final int COLUMNWIDTH_SPEED = 90;
    private static final int COLUMNWIDTH_TIMETAKEN = 80;
    private static final int COLUMNWIDTH_CLIMB = 80;
    private static final int COLUMNWIDTH_DESCENT = 80;
    /**
     * Model column indices in on-screen order. The width constants above are listed in a different
     * order. getColumnCount returns 10, matching indices 0 to 9, so adding a column means changing
     * that count and every switch in the model.
     */
    private static final int COLUMN_STARTTIME = 0;
    private static final int COLUMN_LABEL = 1;
    private static final int COLUMN_TYPE = 2;
    private static final int COLUMN_DISTANCE = 3;
    private static final int COLUMN_TIMETAKEN = 4;
    private static final int COLUMN_SPEED = 5;
    private static final int COLUMN_CLIMB = 6;
    private static final int COLUMN_DESCENT = 7;
    private static final int COLUMN_DISTANCE_TOTAL = 8;
    private static final int COLUMN_MOBILITYTYPE = 9;
    private JXDatePicker startTimeField;
    private JSpinner timeSpinner;
    private JLabel totalTimeLabel;
    private Route currentRoute;
    private JTable routeTable;
    /**
     * Created at field initialisation, so it already exists when the constructor builds routeTable
     * from it.
     */
    private final MyTableModel tableModel = new MyTableModel();
    /**
     * Month/day hour:minute with no year, for example "03/07 09:05". The Start time column shows
     * it as a plain String.
     */
    private static DateTimeFormatter formatter = DateTimeFormatter
            .ofPattern("MM/dd HH:mm");

    public RouteItineraryPanel() {
        super(new MigLayout());
        routeTable = new JTable(tableModel);
        routeTable.setShowGrid(true);
        routeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With auto-resize off, the preferred widths set below are kept rather than stretched to
        // fill the viewport.
        routeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumnModel columnModel = routeTable.getColumnModel();
        columnModel.getColumn(COLUMN_LABEL)
                .setPreferredWidth(COLUMNWIDTH_ROUTE_NAME);
        columnModel.getColumn(COLUMN_TYPE).setPreferredWidth(COLUMNWIDTH_TYPE);
        columnModel.getColumn(COLUMN_DISTANCE)
                .setPreferredWidth(COLUMNWIDTH_LENGTH);
        columnModel.getColumn(COLUMN_DISTANCE_TOTAL)
                .setPreferredWidth(COLUMNWIDTH_TOTAL_DISTANCE);
        columnModel.getColumn(COLUMN_STARTTIME)
                .setPreferredWidth(COLUMNWIDTH_START_TIME);
        columnModel.getColumn(COLUMN_MOBILITYTYPE)
                .setPreferredWidth(COLUMNWIDTH_TRANSPORT);
        columnModel.getColumn(COLUMN_SPEED)
                .setPreferredWidth(COLUMNWIDTH_SPEED);
        columnModel.getColumn(COLUMN_TIMETAKEN)
                .setPreferredWidth(COLUMNWIDTH_TIMETAKEN);
        columnModel.getColumn(COLUMN_CLIMB)
                .setPreferredWidth(COLUMNWIDTH_CLIMB);
        columnModel.getColumn(COLUMN_DESCENT)
                .setPreferredWidth(COLUMNWIDTH_DESCENT);

        // The header is built on the same column model, so header cells take the same widths as
        // the data columns.
        routeTable.setTableHeader(new JTableHeader(routeTable.getColumnModel()));

        // Registered for Double.class, so it renders every column that getColumnClass reports as
        // Double: distance, total, time taken and speed. All four are formatted with KM_FORMAT and
        // right-aligned. Climb and descent are Integer columns and keep the table's default
        // renderer.
        DefaultTableCellRenderer distanceRenderer = new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus, int row,
                    int column) {
                String formattedValue = GlobalValues.KM_FORMAT.format(value);
                return super.getTableCellRendererComponent(table, formattedValue,
                        isSelected, hasFocus, row, column);
            }

        };
        distanceRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        routeTable.setDefaultRenderer(Double.class, distanceRenderer);

        setupMobilityDropdown();
        routeTable.setFillsViewportHeight(true);
        this.currentRoute = null;

        // Adds the start-time row before the scroll pane, so MigLayout places it above the table.
        // Its last label carries "wrap".
        addStartTimeField();

        JScrollPane scrollPane = new JScrollPane(routeTable);
        scrollPane
                .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(1010, 500));
        // "span 5" lets the table stretch across the five components of the start-time row.
        add(scrollPane, "span 5");
    }

    /**
     * The combo box offers every MobilityType value. isCellEditable opens only this column, and
     * the committed choice arrives in setValueAt.
     */
    private void setupMobilityDropdown() {
        TableColumn column = routeTable.getColumnModel()
                .getColumn(COLUMN_MOBILITYTYPE);
        JComboBox<MobilityType> comboBox = new JComboBox<MobilityType>(
                MobilityType.values());
        column.setCellEditor(new DefaultCellEditor(comboBox));
    }

    private void addStartTimeField() {
        // The picker and the spinner both start at the current moment. Only the picker's day and
        // the spinner's hour and minute are used later.
        startTimeField = new JXDatePicker(new Date());
        timeSpinner = new JSpinner(new SpinnerDateModel());
        javax.swing.JSpinner.DateEditor timeEditor = new JSpinner.DateEditor(
                timeSpinner, "HH:mm");
        timeSpinner.setEditor(timeEditor);
        timeSpinner.setValue(new Date());
        // Every spinner change, including each arrow step, recomputes the start time and refreshes
        // the table.
        timeSpinner.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                updateStartDate();
            }
        });

        // Stays empty until the first tableChanged calls updateTotalTime.
        totalTimeLabel = new JLabel("");
        add(new JLabel("Start Time"));
        add(startTimeField);
        add(timeSpinner);
        add(new JLabel("Total time: "));
        add(totalTimeLabel, "wrap");

        startTimeField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateStartDate();
            }
        });
    }

    /**
     * Takes the day from the date picker and the hour and minute from the spinner. Seconds are
     * dropped. Without a route only the table and total-time label are refreshed. While the picker
     * holds no date the start time is kept.
     */
    private void updateStartDate() {
        if (startTimeField.getDate() == null) {
            return;
        }
        // Example: a spinner value of 14:35:20 on any day, combined with the picker's day, gives
        // that picker day at 14:35.
        LocalDateTime time = convertDateToLocalDateTime(
                (Date) timeSpinner.getModel().getValue());
        int hour = time.getHour();
        int minute = time.getMinute();

        LocalDateTime date = convertDateToLocalDateTime(startTimeField.getDate());
        int year = date.getYear();
        Month month = date.getMonth();
        int day = date.getDayOfMonth();

        LocalDateTime combinedDate = LocalDateTime.of(year, month, day, hour,
                minute);

        // The table is refreshed even without a route, which keeps the label and rows consistent.
        if (currentRoute != null) {
            currentRoute.setStartTime(combinedDate);
        }
        tableModel.tableChanged();
    }

    private LocalDateTime convertDateToLocalDateTime(Date date) {
        // The system default zone is used for both the picker and the spinner, so the wall-clock
        // values the user sees are the ones combined.
        ZoneId defaultZoneId = ZoneId.systemDefault();
        return date.toInstant().atZone(defaultZoneId).toLocalDateTime();
    }

    /**
     * Accepts null to clear the panel. The field is set at once, but the refresh and the scroll to
     * the last itinerary row run later on the event thread.
     */
    public void setRoute(Route route) {
        this.currentRoute = route;
        // The null check uses the captured parameter, but getItineraryList reads currentRoute when
        // the lambda runs. A later setRoute call made before then therefore decides the rows.
        SwingUtilities.invokeLater(() -> {

            tableModel.tableChanged();
            if (route != null) {
                routeTable.scrollRectToVisible(new Rectangle(routeTable.getCellRect(
                        getItineraryList().size() - 1, 0, true)));
            }
        });
        repaint();
    }

    private void updateTotalTime() {
        // The cast to int drops any fraction, so a total of 95.8 shows as "95 minutes".
        totalTimeLabel.setText(currentRoute == null ? ""
                : (int) currentRoute.getTotalTime() + " minutes");
    }

    /**
     * Stores no data of its own. Each call re-reads getItineraryList, so rows always reflect
     * currentRoute at the moment the table asks.
     */
    private class MyTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return getItineraryList().size();
        }

        @Override
        public int getColumnCount() {
            return 10;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // The returned class picks the renderer: Double columns use distanceRenderer. Start
            // time is String because getValueAt formats it before returning it.
            switch (columnIndex) {
                case COLUMN_STARTTIME:
                    return String.class;
                case COLUMN_LABEL:
                    return String.class;
                case COLUMN_TYPE:
                    return String.class;
                case COLUMN_DISTANCE:
                    return Double.class;
                case COLUMN_DISTANCE_TOTAL:
                    return Double.class;
                case COLUMN_TIMETAKEN:
                    return Double.class;
                case COLUMN_SPEED:
                    return Double.class;
                case COLUMN_CLIMB:
                    return Integer.class;
                case COLUMN_DESCENT:
                    return Integer.class;
                case COLUMN_MOBILITYTYPE:
                    return MobilityType.class;
                default:
                    throw new IllegalArgumentException(
                            "columnIndex=" + columnIndex);
            }
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case COLUMN_STARTTIME:
                    return "Start time";
                case COLUMN_LABEL:
                    return "Name";
                case COLUMN_TYPE:
                    return "Type";
                case COLUMN_DISTANCE:
                    return "Distance (km)";
                case COLUMN_DISTANCE_TOTAL:
                    return "Total (km)";
                case COLUMN_TIMETAKEN:
                    return "Time (min)";
                case COLUMN_SPEED:
                    return "Speed (kmh)";
                case COLUMN_CLIMB:
                    return "Climb (m)";
                case COLUMN_DESCENT:
                    return "Descent (m)";
                case COLUMN_MOBILITYTYPE:
                    return "Transport";
                default:
                    throw new IllegalArgumentException(
                            "Illegal column index " + columnIndex);
            }
        }

        /**
         * A TableModelEvent built with only a source tells listeners that all rows may have
         * changed, including the row count. updateTotalTime runs here so the label never lags the
         * table.
         */
        public void tableChanged() {
            fireTableChanged(new TableModelEvent(this));
            updateTotalTime();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ItinerarySection itinerarySection = getItineraryList()
                    .get(rowIndex);
            RouteSection routeSection = itinerarySection.getRouteSection();
            switch (columnIndex) {
                case COLUMN_STARTTIME:
                    // The section's start time is formatted with the month/day hour:minute
                    // pattern, so times on different days are told apart only by the date part.
                    return formatter.format(itinerarySection.getStartTime());
                case COLUMN_LABEL:
                    return routeSection.label;
                case COLUMN_TYPE:
                    // Example: "footway" shows as "Footway" and "FOOT-PATH" as "Foot-Path".
                    return toDisplayCase(routeSection.type);
                case COLUMN_DISTANCE:
                    return routeSection.getLengthInKm();
                case COLUMN_TIMETAKEN:
                    return itinerarySection.getTimeTakenInMinutes();
                case COLUMN_SPEED:
                    return itinerarySection.getAverageSpeed();
                case COLUMN_CLIMB:
                    return routeSection.totalClimb;
                case COLUMN_DESCENT:
                    return routeSection.totalDescent;
                case COLUMN_DISTANCE_TOTAL:
                    // The section's end distance is shown as the running total along the route.
                    return routeSection.endDistance;
                case COLUMN_MOBILITYTYPE:
                    return itinerarySection.getMobilityType();
                default:
                    throw new IllegalStateException(
                            "Column not recognised: " + columnIndex);
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Only the Transport column is written. Values for any other column are ignored, which
            // matches isCellEditable.
            if (columnIndex == COLUMN_MOBILITYTYPE) {
                getItineraryList().get(rowIndex)
                        .setMobilityType((MobilityType) aValue);
                // After the route recomputes its measurements, tableChanged re-reads every row and
                // the total time, not just the edited cell.
                currentRoute.updateWalkMeasurements();
                tableChanged();
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == COLUMN_MOBILITYTYPE;
        }
    }

    private List<ItinerarySection> getItineraryList() {
        // Without a route or its walk compiler, an immutable empty list is returned, so the table
        // has zero rows and getValueAt is never called.
        return (currentRoute == null || currentRoute.getWalkCompiler() == null)
                ? Collections.emptyList()
                : currentRoute.getItinerary();
    }

    /**
     * Converts string to display case.
     * 
     * @param s
     *            the string to convert
     * @return the string with the first letter (and actionable delimiter)
     *         capitalised
     */
    private static String toDisplayCase(String s) {

        final String ACTIONABLE_DELIMITERS = " '-/"; // these cause the character
                                                     // following to be
                                                     // capitalized

        StringBuilder sb = new StringBuilder();
        // The first character is always upper-cased. Each character after a space, apostrophe,
        // hyphen or slash is upper-cased, and every other character is lower-cased. For example,
        // "o'neil ROAD" becomes "O'Neil Road", and an empty string returns "".
        boolean capNext = true;

        for (char c : s.toCharArray()) {
            c = (capNext) ? Character.toUpperCase(c) : Character.toLowerCase(c);
            sb.append(c);
            // The test is made on the character just appended. Changing case never affects the
            // delimiters, so the result is the same as testing the original.
            capNext = (ACTIONABLE_DELIMITERS.indexOf(c) >= 0);
        }
        return sb.toString();
    }

    JTable getRouteTable() {
        return routeTable;
    }

    /**
     * Returns null when no row is selected. Otherwise the selected view row is used directly as
     * the itinerary index, which holds because no row sorter is set on the table.
     */
    RouteSection getSelectedRouteSection() {
        if (routeTable.getSelectedRow() < 0) {
            return null;
        }
        return getItineraryList().get(routeTable.getSelectedRow())
                .getRouteSection();
    }

}
