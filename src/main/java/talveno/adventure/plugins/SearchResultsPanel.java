package talveno.adventure.plugins;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import talveno.adventure.search.SearchResult;
import talveno.osm.mappanel.MapPanel;

/**
 * Shows search results in a two-column table under a label naming the search term. Double-clicking
 * a row scrolls the map to that result's view window.
 */
class SearchResultsPanel extends JPanel {
    private final MyTableModel myTableModel;
    private JTable resultList;
    private JLabel searchTermLabel;
    private List<SearchResult> displayedResults;
    private MapPanel mapPanel;

    public SearchResultsPanel(MapPanel mapPanel) {
        this.setLayout(new BorderLayout());
        this.setOpaque(false);
        this.mapPanel = mapPanel;

        displayedResults = new ArrayList<>();
        myTableModel = new MyTableModel();
        resultList = new JTable(myTableModel);
        resultList.setFillsViewportHeight(true);
        JScrollPane scrollPane = new JScrollPane(resultList);
        searchTermLabel = new JLabel();
        add(searchTermLabel, BorderLayout.NORTH);
        TableColumnModel columnModel = resultList.getColumnModel();
        // Column indexes 0 and 1 must match the two columns the table model reports.
        columnModel.getColumn(0).setPreferredWidth(300);
        columnModel.getColumn(1).setPreferredWidth(100);

        add(scrollPane, BorderLayout.CENTER);
        resultList.addMouseListener(getMouseListener());
    }

    /**
     * Show the given list of displayed results on the view.
     *
     * @param displayedResults List of search results to display.
     * @param searchTerm       The term that was matched (user requested)
     */
    public void setDisplayedResults(List<SearchResult> displayedResults, String searchTerm) {
        final String searchLabelText = displayedResults.isEmpty() ? "<html><body>No results found for <b>" + searchTerm + "</b></body></html>" :
                "<html><body>Search results for: <b>" + searchTerm + "</b></body></html>";
        // The list, label and table updates run on the event dispatch thread, so this method may
        // be called from any thread. The list is kept as given, not copied, and the table reads it
        // on every row request. Changing it afterwards changes what the table shows.
        SwingUtilities.invokeLater(() -> {
            this.displayedResults = displayedResults;
            searchTermLabel.setText(searchLabelText);
            myTableModel.tableChanged();
            repaint();
        });
    }

    private MouseListener getMouseListener() {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Acts only on double (or more) clicks on a selected row. A single click just
                // selects the row.
                if (e.getClickCount() > 1 && resultList.getSelectedRow() >= 0) {
                    SearchResult searchResult = displayedResults.get(resultList.getSelectedRow());
                    mapPanel.scrollToBoundingBox(searchResult.getViewWindow());
                }
            }
        };
    }

    private class MyTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return displayedResults.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            SearchResult searchResult = displayedResults.get(rowIndex);
            // Column 0 is the name and column 1 the type. Any other index throws.
            switch (columnIndex) {
                case 0:
                    return searchResult.getName();
                case 1:
                    return searchResult.getType();
                default:
                    throw new IllegalArgumentException("Not a valid column index: " + columnIndex);
            }
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return "Name";
                case 1:
                    return "Type";
                default:
                    throw new IllegalArgumentException("Not a valid column: " + column);
            }
        }

        /**
         * Fires a full-table change so the JTable re-reads the row count and every cell after the
         * list is replaced.
         */
        public void tableChanged() {
            fireTableChanged(new TableModelEvent(this));
        }
    }


}
