/*
 * Keeps a table of map coordinates with extra columns, shows it in a Swing tab, and draws each row
 * on the map as a coloured mountain marker with a label. Rows come from a CSV file or from a map
 * popup action that adds the clicked point with its elevation. Both paths fill the parallel lists
 * locations and cellValues, indexed by model row, and register each point as a point of interest
 * under one shared key. Marker colours come from a per-row statistic that calculateStatistics
 * buckets around the mean, and sorting a column re-derives the statistics from that column.
 * registerPlugin must run before anything else, because the other methods rely on the api and on
 * the table and model it builds; the list can be written back as CSV or as GPX waypoints.
 */
package talveno.adventure.plugins;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.jdesktop.swingx.JXTable;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

public class CoordinateLoaderPlugin implements AdventurePlugin {

	/**
	 * Preferred size of the CSV open dialog; the save dialogs keep their default size.
	 */
	private static final Dimension FILE_CHOOSER_DIALOG_SIZE = new Dimension(800, 500);
	/**
	 * Every point of interest this class adds or removes is grouped under this one key, so
	 * removePointsOfInterest clears them all at once.
	 */
	private static final String POI_KEY = CoordinateLoaderPlugin.class.getSimpleName();
	/**
	 * Double-clicking a row zooms in to at least this level but never zooms out.
	 */
	private static final int MINIMUM_SCROLL_ZOOM = 11;
	private static final String TAB_TITLE = "Coordinates";
	private static final String COORDINATE_SAVE_PREFERENCE_KEY = "CoordinateLoaderSaveFolder";

	/**
	 * Starting folder for the file choosers; updated after each load or save.
	 */
	private File lastFolder;
	/**
	 * locations and cellValues are parallel: entry i of each describes the same model row, so
	 * every add, delete or replace must change both together.
	 */
	private List<DisplayedCoordinate> locations = new ArrayList<>();
	private List<List<Object>> cellValues = new ArrayList<>();
	/**
	 * Set from the table selection; the painter compares it by identity to decide which marker
	 * gets a ring.
	 */
	private DisplayedCoordinate selectedCoordinate;
	private final BufferedImage mountainImage_yellow;
	private final BufferedImage mountainImage_red;
	private final BufferedImage mountainImage_orange;
	private List<String> columnNames = new ArrayList<>();
	private JXTable table;
	private AbstractTableModel tableModel;
	/**
	 * Replaced by updateRowSorter, so code that holds an older sorter stops affecting the table.
	 */
	private TableRowSorter<AbstractTableModel> rowSorter;
	private API api;

	/**
	 * lastFolder is only a placeholder until registerPlugin reads the stored preference; the three
	 * marker images are loaded once here.
	 */
	public CoordinateLoaderPlugin() {
		lastFolder = new File("");
		mountainImage_orange = API.getImage("/images/mountain3_orange2.png");
		mountainImage_red = API.getImage("/images/mountain3_red.png");
		mountainImage_yellow = API.getImage("/images/mountain3_yellow.png");
	}

	/**
	 * The view wraps the list held at call time; clear and CSV loading assign new lists, so a view
	 * taken earlier keeps showing the old rows.
	 */
	public List<DisplayedCoordinate> getLocations() {
		return Collections.unmodifiableList(locations);
	}

	@Override
	public void registerPlugin(API api) {
        this.api = api;
		// A stored folder preference wins; otherwise the API's save folder is used.
		String lastFolderString = api.getUserPreferencesService().getPreferences().get(COORDINATE_SAVE_PREFERENCE_KEY, null);
        if (lastFolderString != null) {
            lastFolder = new File(lastFolderString);
        } else {
            lastFolder = api.getUserPreferencesService().getSaveFolder();
        }
		api.addTab(TAB_TITLE, getCoordinatesTab());
		api.addMapPanelPainter(createMapPanelPainter());
		api.addMapAction(getAddCoordinateAction(api));
		// Sets up the four fixed columns (Lat, Lng, Elevation, Name) and fires the first structure
		// change on the model created for the tab.
		clear(new ArrayList<>());
	}

	/**
	 * Draws every location on each map paint: a marker image picked by colour, a ring around the
	 * selected one, and the label to the right.
	 */
	private MapPanelPainter createMapPanelPainter() {
		return new MapPanelPainter() {

			@Override
			public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.setFont(g2.getFont().deriveFont(
						Font.BOLD
				));
				int stringXOffsetInPixels = 10;
				// Half the height of "M" minus 2 pixels, so the label's baseline sits roughly
				// level with the marker's centre.
				int stringYOffsetInPixels = (int) g2.getFontMetrics().getStringBounds("M", g2).getHeight() / 2 - 2;

				for (DisplayedCoordinate displayedCoordinate : locations) {
					Point point = mapPanel.getPixelPoint(displayedCoordinate.coordinate);

					BufferedImage image;
					// LOW is yellow, MEDIUM orange and HIGH red; anything else falls back to
					// orange.
					switch (displayedCoordinate.coordinateColour) {
						case LOW:
							image = mountainImage_yellow;
							break;
						case MEDIUM:
							image = mountainImage_orange;
							break;
						case HIGH:
							image = mountainImage_red;
							break;
						default:
							image = mountainImage_orange;
					}
					mapPanel.drawImage(g2, image, displayedCoordinate.coordinate);

					if (displayedCoordinate == selectedCoordinate) {
						// Antialiasing is enabled only for the ring and then reset to the default.
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						Point thePoint = mapPanel.getPixelPoint(selectedCoordinate.coordinate);
						g2.setColor(Color.BLACK);
						g2.setStroke(new BasicStroke(3f));
						g2.drawOval(
								thePoint.getX() - image.getWidth() / 2,
								thePoint.getY() - image.getHeight() / 2,
								image.getWidth(),
								image.getHeight());
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
					}

					g2.setColor(Color.BLACK);
					// For a 24-pixel-wide image the text starts 12 + 10 = 22 pixels to the right
					// of the point.
					g2.drawString(displayedCoordinate.label,
							point.getX() + image.getWidth() / 2 + stringXOffsetInPixels,
							point.getY() + stringYOffsetInPixels
					);
				}
			}
		};
	}

	/**
	 * Empties both lists and this class's points of interest, then rebuilds the column names as
	 * the four fixed columns followed by the given extras.
	 */
	public void clear(Collection<String> columnNames) {
		cellValues = new ArrayList<>();
		locations = new ArrayList<>();
		api.removePointsOfInterest(POI_KEY);
		this.columnNames = new ArrayList<>();
		this.columnNames.add("Lat");
		this.columnNames.add("Lng");
		this.columnNames.add("Elevation");
		this.columnNames.add("Name");
		this.columnNames.addAll(columnNames);
		// A new sorter is installed so old sort keys do not point at columns that may no longer
		// exist.
		updateRowSorter();
		tableModel.fireTableStructureChanged();
		tableModel.fireTableDataChanged();
		api.repaint();
	}

	/**
	 * Builds a row as latitude, longitude, then otherValues in order, padded with "" up to the
	 * column count; the map action passes only the elevation, so a row reads [lat, lng, 1200, ""].
	 */
	public void addRow(DisplayedCoordinate displayedCoordinate, Object... otherValues) {
		List<Object> newRow = new ArrayList<>();
		newRow.add(displayedCoordinate.coordinate.getLatitude());
		newRow.add(displayedCoordinate.coordinate.getLongitude());
		Collections.addAll(newRow, otherValues);
		while (newRow.size() < columnNames.size()) {
			newRow.add("");
		}
		cellValues.add(newRow);
		locations.add(displayedCoordinate);
		Location location = displayedCoordinate.asLocation();
		// Columns from index 3 on (Name and any extras) become tags on the point of interest,
		// keyed by column name.
		for (int i = 3; i < newRow.size(); i++) {
			location.addTag(columnNames.get(i), newRow.get(i).toString());
		}
		api.addPointsOfInterest(POI_KEY, Collections.singletonList(location));
		// Recolours every marker, since a new statistic changes the mean and spread.
		calculateStatistics();
		// Table events are posted to the Swing event thread rather than fired directly.
		SwingUtilities.invokeLater(() -> {
			tableModel.fireTableStructureChanged();
			tableModel.fireTableDataChanged();
		});
	}

	/**
	 * Map popup action that adds the clicked point as a new row, labelled with its precise
	 * elevation.
	 */
	private Action getAddCoordinateAction(API api) {
		return new AbstractAction("Add Coordinate to list") {
			@Override
			public void actionPerformed(ActionEvent e) {
				Coordinate popupMenuTriggerCoordinate = api.getMapPanel().getPopupMenuTriggerCoordinate();
				int elevation = api.getElevationServicePrecise().getElevation(popupMenuTriggerCoordinate);
				// The elevation doubles as the statistic, so the new point takes part in
				// colouring.
				addRow(new DisplayedCoordinate(popupMenuTriggerCoordinate, elevation + " m", elevation, CoordinateColour.MEDIUM),
						elevation);
			}
		};
	}

	/**
	 * Builds the tab: the table over the custom model, a right-click delete menu, double-click
	 * navigation and a toolbar.
	 */
	private JPanel getCoordinatesTab() {
		JPanel result = new JPanel(new BorderLayout());

		tableModel = createTableModel();
		table = new JXTable(tableModel);
		// Any change of selection updates the ring on the map.
		table.getSelectionModel().addListSelectionListener(e -> {
			selectedCoordinate = getSelectedLocation();
			api.repaint();
		});
		table.setFillsViewportHeight(true);

		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(getDeleteRowAction());
		popupMenu.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Deferred until the menu is shown, so its origin can be mapped into table
				// coordinates; the row under it is selected so "Delete row" acts on that row.
				SwingUtilities.invokeLater(() -> {
					int rowAtPoint = table.rowAtPoint(SwingUtilities.convertPoint(popupMenu,
							new java.awt.Point(0, 0), table));
					if (rowAtPoint > -1) {
						table.setRowSelectionInterval(rowAtPoint, rowAtPoint);
					}
				});
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {

			}
		});
		table.setComponentPopupMenu(popupMenu);

		// Must come after table is assigned, because updateRowSorter installs the sorter on it.
		updateRowSorter();
		table.addMouseListener(getDoubleClickLocationListener(api));
		tableModel.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				// The custom comparator is set on every column after each model change, so columns
				// added by a structure change also get it.
				for (int i = 0; i < tableModel.getColumnCount(); i++) {
					rowSorter.setComparator(i, getTableColumnComparator());
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(table);
		result.add(scrollPane, BorderLayout.CENTER);
		result.add(getToolbar(), BorderLayout.NORTH);
		return result;
	}

	/**
	 * Removes the selected row from both parallel lists and its point of interest; it does nothing
	 * when no row is selected.
	 */
	private Action getDeleteRowAction() {
		return new AbstractAction("Delete row") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (table.getSelectedRow() < 0) {
					return;
				}
				// The selection is a view index, which differs from the model index once the table
				// is sorted.
				int modelIndex = table.convertRowIndexToModel(table.getSelectedRow());
				api.removePointOfInterest(POI_KEY, locations.remove(modelIndex).asLocation());
				cellValues.remove(modelIndex);
				tableModel.fireTableStructureChanged();
				tableModel.fireTableDataChanged();
				api.repaint();
			}
		};
	}

	/**
	 * The sortKey field is not reset here, so calculateStatistics keeps applying the last chosen
	 * direction.
	 */
	private void updateRowSorter() {
		rowSorter = createTableRowSorter();
		table.setRowSorter(rowSorter);
	}

	/**
	 * Clicking a header sorts by that single column: numeric columns start descending and the
	 * others ascending, and clicking the same column again flips the order.
	 */
	private TableRowSorter<AbstractTableModel> createTableRowSorter() {
		return new TableRowSorter<AbstractTableModel>(tableModel) {
			@Override
			public void toggleSortOrder(int column) {
				boolean sameColumn = table.getSortedColumn() != null && table.getSortedColumn().getModelIndex() == column;

				List<? extends SortKey> sortKeys = getSortKeys();
				// The column class comes from row 0, so an Integer or Double in the first row
				// makes the column count as numeric.
				SortOrder newSortOrder = Number.class.isAssignableFrom(tableModel.getColumnClass(column))
						? SortOrder.DESCENDING : SortOrder.ASCENDING;

				if (sameColumn && sortKeys.size() > 0) {
					SortOrder currentSortOrder = sortKeys.get(0).getSortOrder();
					newSortOrder = currentSortOrder == SortOrder.DESCENDING ? SortOrder.ASCENDING : SortOrder.DESCENDING;
				}
				List<SortKey> newSortKeys = new ArrayList<>();

				// The key is also stored on the plugin so updateStatistics and calculateStatistics
				// know the column and direction.
				CoordinateLoaderPlugin.this.sortKey = new SortKey(column, newSortOrder);
				newSortKeys.add(CoordinateLoaderPlugin.this.sortKey);
				setSortKeys(newSortKeys);
				updateStatistics();
			}
		};
	}

	/**
	 * Re-derives each row's statistic or category colour from the sorted column, then recolours
	 * all rows.
	 */
	private void updateStatistics() {
		// The sort key holds a model column index, which is what cellValues uses.
		int columnIndex = sortKey.getColumn();
		if (locations.size() != cellValues.size()) {
			System.out.println("Locations.size is different to cellvalues.size");
			return;
		}

		boolean isCategory = false;
		for (int row = 0; row < locations.size(); row++) {
			Object cellValue = cellValues.get(row).get(columnIndex);
			String columnString = cellValue.toString();
			DisplayedCoordinate location = locations.get(row);
			// Latches: once any cell is yes/no-like, or empty, that row and every later row are
			// treated as categories, while earlier rows keep numeric statistics.
			isCategory = isCategory || isPositiveBooleanString(columnString) || isNegativeBooleanString(columnString);
			if (isCategory) {
				CoordinateColour colour = CoordinateColour.MEDIUM;
				if (isPositiveBooleanString(columnString)) {
					colour = CoordinateColour.HIGH;
				} else if (isNegativeBooleanString(columnString) || columnString.equals("")) {
					colour = CoordinateColour.LOW;
				}
				location.setCoordinateColour(colour);
				// -1 marks a row with no numeric statistic; calculateStatistics leaves it out of
				// the total.
				location.setStatistic(-1);
			} else {
				// Text that is not a number becomes 0.
				double value = parsePotentialNumberString(cellValue.toString());
				location.setStatistic(value);
			}
		}

		calculateStatistics();
	}

	/**
	 * Numbers are compared by value, any number sorts after any non-number, and empty strings sort
	 * after non-empty ones; the remaining strings are compared with case-sensitive
	 * String.compareTo.
	 */
	private Comparator<?> getTableColumnComparator() {
		return (o1, o2) -> {
			if (o1 instanceof Number) {
				if (o2 instanceof Number) {
					// Converting through BigDecimal lets an Integer and a Double in the same
					// column compare by value, so 7 sorts below 7.5.
					BigDecimal b1 = BigDecimal.valueOf(((Number) o1).doubleValue());
					BigDecimal b2 = BigDecimal.valueOf(((Number) o2).doubleValue());
					return b1.compareTo(b2);
				} else {
					return 1;
				}
			} else if (o2 instanceof Number) {
				return -1;
			} else {
				String s1 = o1.toString();
				String s2 = o2.toString();
				if (s1.equals("")) {
					if (s2.equals("")) {
						return 0;
					}
					return 1;
				}
				if (s2.equals("")) {
					return -1;
				}
				return o1.toString().compareTo(o2.toString());
			}
		};
	}

	/**
	 * Toolbar with Open CSV, Save CSV, Save GPX and Clear.
	 */
	private JToolBar getToolbar() {
		JToolBar result = new JToolBar();
		result.setFloatable(false);
		result.setOpaque(false);

		JButton openButton = new JButton(getLoadCoordinatesAction());
		result.add(openButton);

		JButton saveButton = new JButton(new AbstractAction("Save CSV") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = API.createFileChooser(lastFolder);
				int dialogResult = chooser.showDialog(api.getTopLevelWindow(), "Save CSV");
				// Only an explicit cancel stops the save.
				if (dialogResult == JFileChooser.CANCEL_OPTION) {
					return;
				}
				try {
					saveFile(chooser.getSelectedFile(), tableModel, api);
				} catch (IOException e1) {
					api.notifyError(e1);
				}
			}
		});
		result.add(saveButton);

		JButton gpxButton = new JButton(new AbstractAction("Save GPX") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = API.createFileChooser(lastFolder);
				int dialogResult = chooser.showDialog(api.getTopLevelWindow(), "Save");
				if (dialogResult == JFileChooser.CANCEL_OPTION) {
					return;
				}
				try {
					saveGPX(chooser.getSelectedFile(), api);
				} catch (IOException e1) {
					api.notifyError(e1);
				}
			}
		});
		result.add(gpxButton);

		JButton clearButton = new JButton(new AbstractAction("Clear") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Empties the list and restores the four default columns.
				clear(new ArrayList<>());
			}
		});
		result.add(clearButton);

		return result;
	}

	/**
	 * Writes the header and then every row in model order, not the table's sorted order; values
	 * are joined with commas without quoting.
	 */
	private void saveFile(File selectedFile, TableModel tableModel, API api) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();

		for (int column = 0; column < tableModel.getColumnCount(); column++) {
			// Each header name, the last one included, is followed by a comma.
			stringBuilder.append(tableModel.getColumnName(column)).append(",");
		}
		stringBuilder.append('\n');

		for (int row = 0; row < tableModel.getRowCount(); row++) {
			for (int column = 0; column < tableModel.getColumnCount(); column++) {
				stringBuilder.append(tableModel.getValueAt(row, column));
				if (column < tableModel.getColumnCount() - 1) {
					stringBuilder.append(',');
				}
			}
			stringBuilder.append('\n');
		}
		com.google.common.io.Files.asCharSink(selectedFile, StandardCharsets.UTF_8).write(stringBuilder);
		// The next chooser opens in the folder just used.
		lastFolder = selectedFile.getParentFile();
		storeSaveFolder(selectedFile, api);
	}
	/**
	 * Writes the list as GPX and remembers the folder like the CSV save does.
	 */
	private void saveGPX(File outputFile, API api) throws IOException {
		String gpx = convertToGPXFormat();
		Files.asCharSink(outputFile, StandardCharsets.UTF_8).write(gpx);
		lastFolder = outputFile.getParentFile();
		storeSaveFolder(outputFile, api);
	}

	/**
	 * Stores the absolute path of the given file: the saved file after a save, or the chosen
	 * file's folder after a load.
	 */
	private void storeSaveFolder(File selectedFile, API api) {
		api.getUserPreferencesService().getPreferences().put(COORDINATE_SAVE_PREFERENCE_KEY,
				selectedFile.getAbsolutePath());
	}

	/**
	 * On a double-click, centres the map on the selected row and posts a
	 * CoordinateRowClickedEvent; every click repaints.
	 */
	private MouseListener getDoubleClickLocationListener(API api) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					DisplayedCoordinate displayedCoordinate = getSelectedLocation();
					if (displayedCoordinate == null) {
						return;
					}
					Coordinate location = displayedCoordinate.coordinate;
					// Current zoom 8 gives 11, while zoom 14 stays 14.
					int zoom = Math.max(api.getMapPanel().getNavigationLocation().getZoom(), MINIMUM_SCROLL_ZOOM);
					api.getMapPanel().scrollToCentreCoordinate(location, zoom);
					api.postEvent(new CoordinateRowClickedEvent(location));
				}
				api.repaint();
			}

		};
	}

	/**
	 * Returns null when no row is selected; otherwise maps the view row to the model row before
	 * indexing locations.
	 */
	private DisplayedCoordinate getSelectedLocation() {
		if (table.getSelectedRow() < 0) {
			return null;
		}
		int modelIndex = table.convertRowIndexToModel(table.getSelectedRow());
		return locations.get(modelIndex);
	}

	/**
	 * Reads straight from cellValues and columnNames, so the table shows whatever lists those
	 * fields currently hold.
	 */
	private AbstractTableModel createTableModel() {
		return new AbstractTableModel() {

			@Override
			public int getRowCount() {
				return cellValues.size();
			}

			@Override
			public int getColumnCount() {
				return columnNames.size();
			}

			@Override
			public String getColumnName(int column) {
				if (column >= columnNames.size()) {
					return "";
				}
				return columnNames.get(column);
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				// Cells outside the data read as "", which keeps the renderer and sorter working
				// on short rows and on an empty table.
				if (columnIndex >= columnNames.size()) {
					return "";
				}
				if (rowIndex >= cellValues.size()) {
					return "";
				}
				List<Object> rowValues = cellValues.get(rowIndex);
				if (columnIndex >= rowValues.size()) {
					return "";
				}
				return cellValues.get(rowIndex).get(columnIndex);
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				// With no rows, getValueAt(0, ...) returns "", so every column reports String.
				return getValueAt(0, columnIndex).getClass();
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				// Lat, Lng and the third column are read-only; columns from index 3 on can be
				// edited.
				return columnIndex >= 3;
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				// The edit is stored in cellValues, then the marker label is rebuilt from the row.
				cellValues.get(rowIndex).set(columnIndex, aValue);
				updateDisplayedCooordinate(rowIndex);
			}
		};
	}

	/**
	 * Rebuilds the label from cells 2 and 3, trimmed: [47.1, 11.2, 2500, "Peak"] gives "2500
	 * Peak", and an empty name gives "2500".
	 */
	private void updateDisplayedCooordinate(int rowIndex) {
		List<Object> rowValues = cellValues.get(rowIndex);
		DisplayedCoordinate displayedCoordinate = locations.get(rowIndex);
		displayedCoordinate.setLabel((rowValues.get(2).toString() + " " + rowValues.get(3)).trim());
		api.repaint();
	}


	/**
	 * Loads a chosen CSV, recolours, resets sorting and shows the tab; any exception, including a
	 * runtime one, is reported to the user.
	 */
	private Action getLoadCoordinatesAction() {
		return new AbstractAction("Open CSV") {

			@Override
			public void actionPerformed(ActionEvent event) {
				File fileToLoad = chooseFileToLoad(api.getTopLevelWindow());
				if (fileToLoad == null) {
					return;
				}
				try {
					loadCsvFile(fileToLoad);
					calculateStatistics();
					// A new sorter is needed because the loaded file can have a different set of
					// columns.
					updateRowSorter();
					tableModel.fireTableStructureChanged();
					tableModel.fireTableDataChanged();
                    api.selectTab(TAB_TITLE);
					api.repaint();
				} catch (Exception e1) {
					e1.printStackTrace();
					api.notifyError(new RuntimeException("List could not be imported: " + e1));
				}
			}
		};
	}

	/**
	 * Parses every line into a row and a marker, then replaces the current list and points of
	 * interest; nothing is replaced until all lines have been parsed.
	 */
	private void loadCsvFile(File fileToLoad) throws IOException {
		// Resets the category latch used by calculateColour for this load.
		categories = false;
		List<String> lines = com.google.common.io.Files.readLines(fileToLoad, StandardCharsets.UTF_8);
		// The first line decides whether there is a header and fixes the column names; an empty
		// file fails here with an exception.
		List<String> firstLine = SPLITTER.splitToList(lines.get(0));
		HeaderDetails header = getHeaderDetails(firstLine);

		List<DisplayedCoordinate> newLocations = new ArrayList<>();
		List<List<Object>> newCellValues = new ArrayList<>();

		for (String line : lines) {
			List<String> lineStrings = SPLITTER.splitToList(line);
			// Lines whose first two fields are not numbers, including the header line, are
			// skipped.
			Location location = createLocation(lineStrings);
			if (location == null) {
				continue;
			}
			String locationLabel = addLocationLabel(header, lineStrings, location);
			List<Object> lineValues = calculateLineValues(lineStrings, location);
			// Short lines are padded with "" so that every row has one cell per column.
			while (lineValues.size() < firstLine.size()) {
				lineValues.add("");
			}
			newCellValues.add(lineValues);
			DisplayedCoordinate displayedCoordinate = new DisplayedCoordinate(location, locationLabel, -1,
					CoordinateColour.MEDIUM);
			if (header.hasHeader) {
				// Only files with a header get a colour from a value column.
				displayedCoordinate = calculateColour(displayedCoordinate, lineStrings.get(header.valueIndex));
			}
			newLocations.add(displayedCoordinate);
		}

		// The old points of interest are removed before the new ones are added, so markers from
		// the earlier list do not remain.
		api.removePointsOfInterest(POI_KEY);
		addPointsOfInterest(newLocations, api);
		locations = newLocations;
		cellValues = newCellValues;
		columnNames = calculateColumnNames(firstLine, header);
	}

	/**
	 * With a header the first line itself gives the names; without one, a three-field line gives
	 * "Column 1", "Column 2", "Column 3".
	 */
	private List<String> calculateColumnNames(List<String> firstLine, HeaderDetails header) {
		List<String> result = firstLine;
		if (!header.hasHeader) {
			result = new ArrayList<>();
			for (int i = 1; i <= firstLine.size(); i++) {
				result.add("Column " + i);
			}
		}
		return result;
	}

	/**
	 * With a header the label is "elevation name"; the elevation comes from the SRTM service
	 * unless an Elevation column exists, and without a header the label is "".
	 */
	private String addLocationLabel(HeaderDetails header, List<String> lineStrings, Location location) {
		String label = "";
		if (header.hasHeader) {
			int elevation = api.getElevationServiceSRTM().getElevation(location);
			if (header.elevationIndex > 0) {
				// The column value is truncated to an int: "4158.7" gives 4158, and a non-numeric
				// value throws and ends the load.
				elevation = (int) Double.parseDouble(lineStrings.get(header.elevationIndex));
				location.setElevation(elevation);
			}
			// Uses the "Name" column, or the third field when there is none.
			String name = lineStrings.get(header.nameIndex);
			label = elevation + " " + name;
			location.addTag("name", label);
		}
		return label;
	}

	private void addPointsOfInterest(Collection<DisplayedCoordinate> newLocations, API api) {
		Collection<Location> poiList = new ArrayList<>();
		for (DisplayedCoordinate displayedCoordinate : newLocations) {
			poiList.add(displayedCoordinate.asLocation());
		}
		api.addPointsOfInterest(POI_KEY, poiList);
	}

	/**
	 * A header's "Name" and "Elevation" columns are found by exact, case-sensitive match.
	 */
	private HeaderDetails getHeaderDetails(List<String> firstLine) {
		HeaderDetails result = new HeaderDetails();
		result.hasHeader = checkForHeader(firstLine);
		if (result.hasHeader) {
			result.valueIndex = 2;
			result.nameIndex = firstLine.indexOf("Name");
			if (result.nameIndex < 0) {
				result.nameIndex = 2;
			}
			result.elevationIndex = firstLine.indexOf("Elevation");
			// The colour of a loaded row is driven by the Elevation column, or by the third field
			// when there is none.
			if (result.elevationIndex >= 0) {
				result.valueIndex = result.elevationIndex;
			}
		}
		return result;
	}

	/**
	 * Returns a new collection of the bare coordinates in model order.
	 */
	public Collection<Coordinate> getCoordinates() {
		Collection<Coordinate> result = new ArrayList<>();
		for (DisplayedCoordinate location : locations) {
			result.add(location.coordinate);
		}
		return result;
	}



	/**
	 * Column positions found in the header line; -1 means absent.
	 */
	private static class HeaderDetails {
		int valueIndex = -1;
		int nameIndex = -1;
		int elevationIndex = -1;
		boolean hasHeader;
	}

	/**
	 * Returns null when either of the first two fields is not a number; only NumberFormatException
	 * is caught, so a line with fewer than two fields ends the load with an exception.
	 */
	private Location createLocation(List<String> lineStrings) {
		try {
			double lat = Double.parseDouble(lineStrings.get(0));
			double lon = Double.parseDouble(lineStrings.get(1));
			return new Location(lat, lon);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The file has a header when its first field does not parse as a number.
	 */
	private boolean checkForHeader(List<String> firstLine) {
		String firstValue = firstLine.get(0);
		try {
			Double.parseDouble(firstValue);
			return false;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/**
	 * Latitude and longitude come from the parsed location, and each later field becomes an
	 * Integer, else a Double, else the raw String.
	 */
	private List<Object> calculateLineValues(List<String> lineStrings, Location location) {
		List<Object> lineValues = new ArrayList<>();
		lineValues.add(location.getLatitude());
		lineValues.add(location.getLongitude());
		for (int i = 2; i < lineStrings.size(); i++) {
			String stringValue = lineStrings.get(i);
			try {
				// "7" gives Integer 7, "7.5" gives Double 7.5 and "abc" stays a String.
				Integer intValue = Integer.parseInt(stringValue);
				lineValues.add(intValue);
				continue;
			} catch (NumberFormatException ignored) {
			}
			try {
				Double doubleValue = Double.parseDouble(stringValue);
				lineValues.add(doubleValue);
				continue;
			} catch (NumberFormatException ignored) {
			}
			lineValues.add(stringValue);
		}
		return lineValues;
	}

	/**
	 * Latch for calculateColour during one load: once set, later rows are coloured by yes/no
	 * value.
	 */
	private boolean categories;
	/**
	 * Last sort chosen by the user; null until the first header click.
	 */
	private RowSorter.SortKey sortKey;

	/**
	 * Returns a new marker whose colour is fixed for yes/no-like values, or whose statistic is the
	 * parsed number, which calculateStatistics later turns into a colour.
	 */
	private DisplayedCoordinate calculateColour(DisplayedCoordinate displayedCoordinate, String columnString) {
		categories = categories || isPositiveBooleanString(columnString) || isNegativeBooleanString(columnString);
		DisplayedCoordinate result;
		if (categories) {
			CoordinateColour colour = CoordinateColour.MEDIUM;
			if (isPositiveBooleanString(columnString)) {
				colour = CoordinateColour.HIGH;
			} else if (isNegativeBooleanString(columnString) || columnString.equals("")) {
				colour = CoordinateColour.LOW;
			}
			result = new DisplayedCoordinate(displayedCoordinate.coordinate, displayedCoordinate.label, -1,
					colour);
		} else {
			double statistic = parsePotentialNumberString(columnString);
			result = new DisplayedCoordinate(displayedCoordinate.coordinate, displayedCoordinate.label, statistic, CoordinateColour.MEDIUM);
		}
		return result;
	}

	/**
	 * Shows an import dialog limited to folders and .csv files of any case; it returns null on
	 * cancel and stores the chosen file's folder.
	 */
	private File chooseFileToLoad(JFrame parentWindow) {
		JFileChooser chooser = API.createFileChooser(lastFolder);
		chooser.setPreferredSize(FILE_CHOOSER_DIALOG_SIZE);
		chooser.setFileHidingEnabled(true);
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory() || f.getName().toLowerCase().endsWith(".csv");
			}

			@Override
			public String getDescription() {
				return "csv Files";
			}
		};
		chooser.setFileFilter(fileFilter);

		int dialogResult = chooser.showDialog(parentWindow, "Import");
		if (dialogResult == JFileChooser.CANCEL_OPTION) {
			return null;
		}
		File result = chooser.getSelectedFile();
		lastFolder = result.getParentFile();
		storeSaveFolder(lastFolder, api);
		return result;
	}

	/**
	 * Splits on every comma with no quote handling, so a quoted value containing a comma becomes
	 * two fields.
	 */
	private static final Splitter SPLITTER = Splitter.on(',');
	/**
	 * Returns 0 for any text that is not a number, e.g. "abc".
	 */
	private double parsePotentialNumberString(String string) {
		double result = 0;
		try {
			result = Double.parseDouble(string);
		} catch (NumberFormatException ignored) {

		}
		return result;
	}

	/**
	 * Matches y, yes, true or t, ignoring case.
	 */
	private boolean isPositiveBooleanString(String string) {
		String lowerCase = string.toLowerCase();
		return lowerCase.equals("y") || lowerCase.equals("yes") || lowerCase.equals("true") || lowerCase.equals("t");
	}

	/**
	 * Matches the empty string and n, no, false or f, ignoring case.
	 */
	private boolean isNegativeBooleanString(String string) {
		String lowerCase = string.toLowerCase();
		return lowerCase.equals("") || lowerCase.equals("n") || lowerCase.equals("no") || lowerCase.equals("false") || lowerCase.equals("f");
	}

	/**
	 * Colours by spread around the mean: with statistics 100, 200 and 300 the mean is 200, the
	 * deviation is about 81.6 and the offset about 54.4, so 100 is LOW, 200 MEDIUM and 300 HIGH,
	 * and an ascending sort swaps LOW and HIGH.
	 */
	private void calculateStatistics() {
		double total = 0;
		for (DisplayedCoordinate location : locations) {
			if (location.statistic < 0) {
				continue;
			}
			total += location.statistic;
		}
		// When no row has a positive statistic, every colour is left unchanged.
		if (total == 0) {
			return;
		}
		// Rows skipped from the total still count in the divisor and in the deviation.
		double mean = total / locations.size();
		double variation = 0;
		for (DisplayedCoordinate location : locations) {
			double stat = location.statistic - mean;
			variation += stat * stat;
		}
		double standardDeviation = Math.sqrt(variation / locations.size());
		double offset = standardDeviation * 2/3;
		for (DisplayedCoordinate location : locations)
		{
			double value = location.statistic;
			CoordinateColour colour = CoordinateColour.LOW;
			if (value > mean - offset) {
				colour = CoordinateColour.MEDIUM;
			}
			if (value > mean + offset) {
				colour = CoordinateColour.HIGH;
			}
			if (sortKey != null && sortKey.getSortOrder() == SortOrder.ASCENDING)
				colour = oppositeColour(colour);
			location.coordinateColour = colour;
		}
	}

	/**
	 * Swaps LOW and HIGH and keeps MEDIUM.
	 */
	private CoordinateColour oppositeColour(CoordinateColour colour) {
		switch (colour) {
			case LOW:
				return CoordinateColour.HIGH;
			case MEDIUM:
				return CoordinateColour.MEDIUM;
			case HIGH:
				return CoordinateColour.LOW;
			default:
				throw new IllegalArgumentException("colour not recognised:" + colour);
		}
	}

	public enum CoordinateColour {
		LOW,
		MEDIUM,
		HIGH
	}

	/**
	 * One marker: its coordinate, label, colour and statistic, which the plugin and painter read
	 * directly.
	 */
	public static class DisplayedCoordinate {
		Coordinate coordinate;
		CoordinateColour coordinateColour;
		String label;
		/**
		 * A negative value, -1 here, means the row has no numeric statistic.
		 */
		double statistic;

		public DisplayedCoordinate(Coordinate coordinate, String label, double statistic, CoordinateColour coordinateColour) {
			this.coordinate = coordinate;
			this.label = label;
			this.statistic = statistic;
			this.coordinateColour = coordinateColour;
		}

		/**
		 * Builds a new Location each call, tagged with the label as its name.
		 */
		public Location asLocation() {
			Location result = new Location(coordinate.getLatitude(), coordinate.getLongitude());
			result.addTag("name", label);
			return result;
		}

		public void setLabel(String s) {
			label = s;
		}

		public void setCoordinateColour(CoordinateColour coordinateColour) {
			this.coordinateColour = coordinateColour;
		}

		public void setStatistic(double statistic) {
			this.statistic = statistic;
		}
	}

	/**
	 * Posted through the API when a row is double-clicked, carrying the row's coordinate.
	 */
	public static class CoordinateRowClickedEvent {
		public Coordinate coordinate;

		public CoordinateRowClickedEvent(Coordinate coordinate) {
			this.coordinate = coordinate;
		}
	}

	/**
	 * Builds a gpx root with one wpt per location, in model order, carrying lat and lon attributes
	 * and a name child holding the label.
	 */
	private String convertToGPXFormat() {
		Element root = new Element("gpx");
		for (DisplayedCoordinate displayedCoordinate : locations) {
			Element waypointNode = new Element("wpt");
			waypointNode.addAttribute(new Attribute("lat", Double.toString(displayedCoordinate.coordinate.getLatitude())));
			waypointNode.addAttribute(new Attribute("lon", Double.toString(displayedCoordinate.coordinate.getLongitude())));
			Element labelNode = new Element("name");
			labelNode.appendChild(displayedCoordinate.label);
			waypointNode.appendChild(labelNode);
			root.appendChild(waypointNode);
		}


		Document document = new Document(root);
		return document.toXML();
	}
}
