/*
 * Lists the adventure's routes in a single-selection table. Its columns are a colour swatch, name,
 * ground distance, climb, descent and equivalent distance, and every value is read from the
 * AdventureSource on each call rather than cached. After routes change, callers invoke
 * tableChanged so the table and its row sorter requery and refilter. The sorter cycles a header
 * through ascending, descending and unsorted, and the header renderer marks unsorted columns with
 * an icon. A row filter hides day or night rides for mountain-bike adventures according to two
 * flags, and the name column is editable only while edit mode is on.
 */
package talveno.adventure.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import talveno.adventure.AdventureSource;
import talveno.adventure.MobilityType;
import talveno.adventure.Route;
import talveno.adventure.WalkMeasurements;

public class RouteTable extends JTable {

    /**
     * Loaded from the classpath when the class initialises; shown in the header cells of columns
     * that are not sorted.
     */
    private static final Icon UNSORTED_ICON = new ImageIcon(RouteTable.class.getResource("/images/sort_both.gif"));

    /**
     * Must agree with the length of COLUMN_NAMES and with the COLUMNINDEX constants 0 to 5.
     */
    private static final int NUMBER_OF_COLUMNS = 6;
    private static final int COLUMNWIDTH_ROUTE_COLOUR = 10;
    private static final int COLUMNWIDTH_ROUTE_NAME = 250;
    private static final int COLUMNWIDTH_DISTANCE = 100;
    private static final int COLUMNWIDTH_CLIMB = 80;
    private static final int COLUMNWIDTH_DESCENT = 90;
    private static final int COLUMNWIDTH_EQUIVALENT_DISTANCE = 110;
    private static final int COLUMNINDEX_COLOUR = 0;
    private static final int COLUMNINDEX_NAME = 1;
    private static final int COLUMNINDEX_DISTANCE = 2;
    private static final int COLUMNINDEX_CLIMB = 3;
    private static final int COLUMNINDEX_DESCENT = 4;
    private static final int COLUMNINDEX_EQUIVALENT_DISTANCE = 5;//equivalent means the equivalent flat distance for the adventure's mobility type

    private final MyTableModel tableModel;
    /**
     * Supplies routes and the adventure; each model call reads its current route list, so rows
     * follow it once tableChanged fires.
     */
    private AdventureSource adventureSource;

    /**
     * Indexed by model column. The equivalent column's tooltip entry is replaced at run time by
     * text that names the mobility type.
     */
    private final String[] COLUMN_NAMES = new String[]{"", "Route Name", "Distance (km)", "Climb (m)", "Descent (m)", "Equivalent (km)"};
    private final String[] COLUMN_TOOLTIPS = new String[]{"", "", "The total distance across the ground. Does not take hills or terrain into account",
            "Total metres climbed", "Total metres descended", "The equivalent flat distance, adjusting for hills and different terrain"};

    /**
     * Read only by the row filter, and only for mountain-bike adventures. Changing these flags
     * does not refilter until the model fires a change.
     */
    private boolean showNightRides = true;
    private boolean showDayRides = true;

    public RouteTable(AdventureSource adventureSource) {
        this.adventureSource = adventureSource;

        tableModel = new MyTableModel();
        setModel(tableModel);

        // Any selection change ends edit mode, so the name cell turns read-only again as soon as
        // another row is chosen.
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                tableModel.setEditMode(false);
            }
        });

        setShowGrid(true);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Columns keep the preferred widths set below instead of stretching to the viewport.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Tooltips are chosen by model column, so they stay with a column that the user drags
        // elsewhere.
        setTableHeader(new JTableHeader(getColumnModel()) {
            @Override
            public String getToolTipText(MouseEvent event) {
                int col = convertColumnIndexToModel(columnAtPoint(event.getPoint()));
                if (col >= COLUMN_TOOLTIPS.length) {
                    return "";
                }
                // Uses the lowercased enum name, e.g. MOUNTAIN_BIKE gives "The equivalent flat
                // mountain_bike distance, ...".
                if (col == COLUMNINDEX_EQUIVALENT_DISTANCE) {
                    return "The equivalent flat "
                            + RouteTable.this.adventureSource.getAdventure().getMobilityType().name().toLowerCase()
                            + " distance, adjusting for hills and different terrain";
                }
                return COLUMN_TOOLTIPS[col];
            }
        });
        TableColumnModel columnModel = getColumnModel();
        columnModel.getColumn(COLUMNINDEX_COLOUR).setPreferredWidth(COLUMNWIDTH_ROUTE_COLOUR);
        columnModel.getColumn(COLUMNINDEX_NAME).setPreferredWidth(COLUMNWIDTH_ROUTE_NAME);
        columnModel.getColumn(COLUMNINDEX_DISTANCE).setPreferredWidth(COLUMNWIDTH_DISTANCE);
        columnModel.getColumn(COLUMNINDEX_CLIMB).setPreferredWidth(COLUMNWIDTH_CLIMB);
        columnModel.getColumn(COLUMNINDEX_DESCENT).setPreferredWidth(COLUMNWIDTH_DESCENT);
        columnModel.getColumn(COLUMNINDEX_EQUIVALENT_DISTANCE).setPreferredWidth(COLUMNWIDTH_EQUIVALENT_DISTANCE);

        // Applies to every Double column, which are distance and equivalent, through
        // getColumnClass. Values are formatted with the shared KM_FORMAT and right-aligned.
        DefaultTableCellRenderer distanceRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                String formatted = GlobalValues.KM_FORMAT.format(value);
                return super.getTableCellRendererComponent(table, formatted, isSelected, hasFocus, row, column);
            }
        };
        distanceRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        setDefaultRenderer(Double.class, distanceRenderer);

        // The colour column shows no text; the cell background is the route's colour, looked up by
        // model row because the view may be sorted or filtered.
        TableCellRenderer colourRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component result = super.getTableCellRendererComponent(table, "",
                        isSelected, hasFocus, row, column);
                int modelRow = convertRowIndexToModel(row);
                Route route = RouteTable.this.adventureSource.getRoutes().get(modelRow);
                result.setBackground(route.getColour());
                return result;
            }
        };
        setDefaultRenderer(Color.class, colourRenderer);

        // Selects the row under a press of any mouse button, so a right-click also picks its row.
        // A press below the last row, where rowAtPoint gives -1, clears the selection.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int r = rowAtPoint(e.getPoint());
                if (r >= 0 && r < getRowCount()) {
                    setRowSelectionInterval(r, r);
                } else {
                    clearSelection();
                }
            }
        });

        // Default toggling goes ascending, descending, ascending. Here a click while the primary
        // key is descending clears all keys instead, giving ascending, descending, unsorted. Only
        // the first key is checked, whichever column is clicked.
        TableRowSorter<MyTableModel> rowSorter = new TableRowSorter<MyTableModel>(tableModel) {
            @Override
            public void toggleSortOrder(int column) {
                List<? extends SortKey> sortKeys = getSortKeys();
                if (sortKeys.size() > 0) {
                    if (sortKeys.get(0).getSortOrder() == SortOrder.DESCENDING) {
                        setSortKeys(null);
                        return;
                    }
                }

                super.toggleSortOrder(column);
            }
        };
        // Rows always pass unless the adventure is a mountain-bike one. Then night rides need
        // showNightRides and day rides need showDayRides; e.g. with showNightRides false, only day
        // rides remain.
        RowFilter<MyTableModel, Integer> filter = new RowFilter<MyTableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends MyTableModel, ? extends Integer> entry) {
                MyTableModel model = entry.getModel();
                // The identifier is the model row index.
                Integer row = entry.getIdentifier();

                Route route = model.getRoute(row);
                return adventureSource.getAdventure().getMobilityType() != MobilityType.MOUNTAIN_BIKE ||
                        ((route.isNightRide() && showNightRides) || (!route.isNightRide() && showDayRides));
            }
        };
        rowSorter.setRowFilter(filter);
        setRowSorter(rowSorter);

        addUnsortedColumnSortingIcon();
    }

    public void setShowNightRides(boolean showNightRides) {
        this.showNightRides = showNightRides;
    }

    /**
     * Wraps the existing header renderer. Only when it returns a JLabel for an unsorted column
     * does this right-align the label and add the icon; sorted columns keep the default rendering.
     */
    private void addUnsortedColumnSortingIcon() {
        TableCellRenderer defaultRenderer = getTableHeader().getDefaultRenderer();
        TableCellRenderer wrapper = new TableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component comp = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (comp instanceof JLabel) {
                    JLabel label = (JLabel)comp;

                    SortOrder sortOrder = getColumnSortOrder(table, column);
                    if (sortOrder == SortOrder.UNSORTED) {
                        label.setHorizontalAlignment(SwingConstants.RIGHT);
                        label.setIcon(UNSORTED_ICON);
                    }
                }

                return comp;
            }

            // Only the primary sort key counts, and the view column is converted to a model index
            // before it is compared with the key. With no table or no sorter the column counts as
            // unsorted.
            private SortOrder getColumnSortOrder(JTable table, int column) {
                if (table == null || table.getRowSorter() == null) {
                    return SortOrder.UNSORTED;
                }

                List<? extends RowSorter.SortKey> keys = table.getRowSorter().getSortKeys();
                if (keys.size() > 0) {
                    RowSorter.SortKey key = keys.get(0);
                    if (key.getColumn() == table.convertColumnIndexToModel(column)) {
                        return key.getSortOrder();
                    }
                }

                return SortOrder.UNSORTED;
            }
        };
        getTableHeader().setDefaultRenderer(wrapper);
    }

    /**
     * Call after the route list or any route's values change.
     */
    public void tableChanged() {
        tableModel.tableChanged();
    }

    public void setShowDayRides(boolean showDayRides) {
        this.showDayRides = showDayRides;
    }

    /**
     * Table model over adventureSource.getRoutes(): the row index is the list index, and values
     * are computed on each call.
     */
    private class MyTableModel extends AbstractTableModel {

        /**
         * Gates editing of the name column. Set by editRouteName and cleared on selection change
         * or after a name is stored.
         */
        private boolean editMode;

        /**
         * @param editMode true if a single select cell can be edited
         *                 False otherwise.
         */
        private void setEditMode(boolean editMode) {
            this.editMode = editMode;
        }

        @Override
        public int getRowCount() {
            return adventureSource.getRoutes().size();
        }

        @Override
        public int getColumnCount() {
            return NUMBER_OF_COLUMNS;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return COLUMN_NAMES[columnIndex];
        }

        /**
         * The class of each column picks its renderer: Color uses the swatch renderer, Double the
         * km renderer, and Integer the table's default number renderer. Indices outside 0 to 5
         * throw.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case COLUMNINDEX_COLOUR: {
                    return Color.class;
                }
                case COLUMNINDEX_NAME: {
                    return String.class;
                }
                case COLUMNINDEX_DISTANCE: {
                    return Double.class;
                }
                case COLUMNINDEX_CLIMB: {
                    return Integer.class;
                }
                case COLUMNINDEX_DESCENT: {
                    return Integer.class;
                }
                case COLUMNINDEX_EQUIVALENT_DISTANCE: {
                    return Double.class;
                }
            }
            throw new IllegalArgumentException("columnIndex=" + columnIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // JTable checks this before starting an edit, so a double-click on a name does nothing
            // until edit mode is on.
            return columnIndex == COLUMNINDEX_NAME && editMode;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Route route = adventureSource.getRoutes().get(rowIndex);
            if (columnIndex == COLUMNINDEX_COLOUR) {
                return route.getColour();
            }
            if (columnIndex == COLUMNINDEX_NAME) {
                return route.getName();
            }
            // Routes without measurements show zero in every numeric column.
            WalkMeasurements measurements = route.getWalkMeasurements();
            switch (columnIndex) {
                case COLUMNINDEX_DISTANCE: {
                    // Metres become km as a Double, e.g. 12345 → 12.345.
                    return metresToKM(measurements == null ? 0 : measurements.getDistanceAlongGround());
                }
                case COLUMNINDEX_CLIMB: {
                    return measurements == null ? 0 : measurements.getTotalClimb();
                }
                case COLUMNINDEX_DESCENT: {
                    return measurements == null ? 0 : measurements.getTotalDescent();
                }
                case COLUMNINDEX_EQUIVALENT_DISTANCE: {
                    if (measurements == null) {
                        return 0d;
                    }
                    MobilityType mobilityType = adventureSource.getAdventure().getMobilityType();
                    // For car adventures this column holds the measurements' driving time instead
                    // of a distance.
                    if (mobilityType == MobilityType.CAR) {
                        return measurements.getDrivingTime();
                    }
                    // The equivalent distance is truncated to whole metres before conversion, e.g.
                    // 4321.9 → 4321 → 4.321.
                    return metresToKM((int) measurements.getEquivalentDistance(mobilityType));
                }
                default:
                    throw new IllegalArgumentException("column index not supported: " + columnIndex);
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Only names are written; edits to other columns are ignored.
            if (columnIndex != COLUMNINDEX_NAME) {
                return;
            }
            Route route = adventureSource.getRoutes().get(rowIndex);
            route.setName((String) aValue);
            // Ends edit mode, so another edit must be opened through editRouteName again.
            editMode = false;

            fireTableCellUpdated(rowIndex, columnIndex);
        }

        void tableChanged() {
            // A TableModelEvent holding only its source means all rows changed. The table and the
            // row sorter requery the row count and values, and the sorter re-sorts and refilters.
            fireTableChanged(new TableModelEvent(this));
        }

        Route getRoute(int row) {
            return adventureSource.getRoutes().get(row);
        }
    }

    /**
     * e.g. 1500 → 1.5.
     */
    private Double metresToKM(int metres) {
        return metres / 1000d;
    }

    /**
     * @return The currently highlit route, the first row's route if no row is selected, or null if there are no rows.
     */
    public Route getSelectedRoute() {
        if (adventureSource.getRoutes().isEmpty() || getRowCount() == 0) {
            return null;
        }

        // The selected row is a view index. With no selection (-1) it falls back to view row 0,
        // the first visible row after sorting and filtering.
        int selectedRow = getSelectedRow();
        if (selectedRow < 0 || selectedRow >= adventureSource.getRoutes().size()) {
            selectedRow = 0;
        }

        // View index is converted to model index before indexing the route list, because sorting
        // and filtering reorder rows.
        int rowIndex = convertRowIndexToModel(selectedRow);
        return adventureSource.getRoutes().get(rowIndex);
    }

    /**
     * Takes a model index, converts it to its view position, selects it and scrolls it into view.
     * Does nothing when the table has no rows.
     */
    public void selectRow(int rowIndex) {
        if (getRowCount() == 0) {
            return;
        }
        int selectionIndex = convertRowIndexToView(rowIndex);
        getSelectionModel().setSelectionInterval(selectionIndex, selectionIndex);
        scrollRectToVisible(new Rectangle(getCellRect(selectionIndex, 0, true)));
        repaint();
    }

    /**
     * Edit mode must be on before editCellAt, which checks isCellEditable. The edit acts on the
     * selected view row.
     */
    public void editRouteName() {
        tableModel.setEditMode(true);
        editCellAt(getSelectedRow(), COLUMNINDEX_NAME);
    }
}
