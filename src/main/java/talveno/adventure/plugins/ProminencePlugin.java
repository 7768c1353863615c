/*
 * Adds terrain-analysis tools to a map: prominence at a clicked point, the area above a typed
 * elevation, a line-of-sight grid around a peak, a colour-coded prominence distribution, and a
 * search for Abels whose results fill a coordinate table. A mouse listener stores each press in
 * clickedLocation, and every map action reads that field when it runs. Each action or worker
 * thread writes its results into fields and calls api.repaint(). Four painters then draw whichever
 * fields are non-null, and the View menu item nulls most of them to clear the map. Long searches
 * run on background threads so the Swing action returns at once.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import nu.xom.ParsingException;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.abels.Abel;
import talveno.adventure.abels.AbelCalculationListener;
import talveno.adventure.abels.AbelCalculator;
import talveno.adventure.abels.AbelFinder;
import talveno.adventure.abels.AbelNamer;
import talveno.adventure.abels.ElevationData;
import talveno.adventure.abels.SpireMeasure;
import talveno.adventure.abels.XY;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelMouseAdapter;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

/**
 * Registered through registerPlugin. Results live in instance fields shared by actions, worker
 * threads and painters.
 */
public class ProminencePlugin implements AdventurePlugin {

    /**
     * Half-width, in grid points, of the square examined around a line-of-sight target, so the
     * result grid is 400 by 400.
     */
    private static final int LINEOFSIGHT_RADIUS = 200;
    /**
     * Pixel anchor for the text painter. While it is null, no prominence or area text is drawn.
     */
    private Coordinate prominenceLocation;
    /**
     * Values that prefill the parameters dialog. They are replaced by each confirmed set, so the
     * next dialog shows the last values used.
     */
    private AbelParams defaultAbelParams;
    /**
     * Set before a prominence worker starts and cleared in its finally block.
     * calculateProminenceClick refuses to start while it is true.
     */
    private boolean calculatingProminence;
    private API api;
    private ElevationServiceSRTM elevationService;
    /**
     * Lines of text for the map painter, one per result, drawn 20 pixels apart.
     */
    private List<AbelFinder.AbelResult> abelResults;
    private SpireMeasure spireMeasure;
    /**
     * Position of the last mouse press on the map, used by every action. It is null until the
     * first press.
     */
    private Coordinate clickedLocation;
    /**
     * Grid sharing the bounds of the distribution elevation data. Each cell holds the packed RGB
     * colour of the Abel whose flood fill reached it, and 0 means unfilled.
     */
    private ElevationData colourData;
    /**
     * Grid written by AbelCalculator.findArea. Any non-zero cell is painted red.
     */
    private ElevationData areaData;
    /**
     * Lets the painter find the Abel that owns a colour found in colourData. It is concurrent
     * because the worker thread adds entries while painting reads them.
     */
    private Map<Integer, Abel> abelColours;
    /**
     * Clearance values indexed from the target point minus LINEOFSIGHT_RADIUS on both axes.
     */
    private int[][] lineOfSight;
    /**
     * Grid and target kept together with lineOfSight, so that the painter can turn array indexes
     * back into coordinates.
     */
    private ElevationData lineOfSightData;
    private Coordinate lineOfSightLocation;
    /**
     * Coordinate of the row last clicked in the coordinate table. The distribution painter shows
     * the Abel within 500 m of it in red.
     */
    private Coordinate selectedAbel;
    private Random random = new Random();

    @Override
    public void registerPlugin(API api) {
        // The services are stored first because the actions and painters created below read these
        // fields whenever they run.
        this.api = api;
        defaultAbelParams = getDefaultAbelParams();
        elevationService = api.getElevationServiceSRTM();
        spireMeasure = new SpireMeasure(elevationService);
        api.addMapAction(getCalculateProminenceAction());
        api.addMapAction(getCalculateAreaAction());
        api.addMapAction(getCalculateLineOfSiteAction());
        api.addMapAction(getCalculateProminenceDistributionAction());
        api.addMapAction(getCalculateAbelsAction(api));

        // Every press overwrites clickedLocation, so each action works on the most recent press
        // position.
        api.getMapPanel().addMapPanelMouseListener(new MapPanelMouseAdapter() {
            @Override
            public void mousePressed(double lat, double lng, MouseEvent mouseEvent) {
                clickedLocation = new CoordinateImpl(lat, lng);
            }
        });

        api.addMapPanelPainter(getMapPanelPainter());
        api.addMapPanelPainter(getCalculationPainter());
        api.addMapPanelPainter(getLineOfSightPainter());
        api.addMapPanelPainter(getAreaPainter());
        api.addMenuItem(API.MenuType.VIEW, getClearProminenceDataAction());
        // Subscribes handleCoordinateRowClickedEvent, which carries the @Subscribe annotation, to
        // table row clicks.
        api.registerEventListener(this);

    }

    /**
     * Scans the visible panel and converts each pixel to latitude and longitude by linear
     * interpolation across the bounding box. Example: a 1000 px wide panel spanning 0.5 degrees
     * gives 0.0005 degrees per pixel, so x = 200 lies 0.1 degrees east of the left edge.
     */
    private MapPanelPainter getAreaPainter() {
        return new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                if (areaData == null) {
                    return;
                }

                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
                int xstep = 1;
                // Only every second pixel row is sampled, which halves the lookups and leaves
                // alternate rows blank. With xstep 1, drawLine covers exactly one pixel.
                int ystep = 2;
                double xpixelSize = mapPanel.getBoundingBox().getWidth() / mapPanel.getWidth();
                double ypixelSize = mapPanel.getBoundingBox().getHeight() / mapPanel.getHeight();
                Coordinate topLeft = mapPanel.getBoundingBox().getTopLeft();

                g2.setColor(Color.RED);
                for (int x = 0; x < mapPanel.getWidth(); x += xstep) {
                    for (int y = 0; y < mapPanel.getHeight(); y += ystep) {
                        // The top-left corner is the northern edge, so latitude falls as y grows
                        // while longitude rises with x.
                        double lat = topLeft.getLatitude() - y * ypixelSize;
                        double lng = topLeft.getLongitude() + x * xpixelSize;
                        Coordinate coordinate = new CoordinateImpl(lat, lng);
                        // Pixels outside the area grid's bounds are never looked up.
                        if (areaData.isLegalCoordinate(coordinate)) {
                            int colour = areaData.getElevation(coordinate);
                            if (colour != 0) {
                                g2.drawLine(x, y, x + xstep - 1, y);
                            }

                        }
                    }
                }

            }
        };
    }

    private JMenuItem getClearProminenceDataAction() {
        return new JMenuItem(new AbstractAction("Clear Prominence Data") {
            @Override
            public void actionPerformed(ActionEvent e) {
                colourData = null;
                lineOfSight = null;
                prominenceLocation = null;
                areaData = null;
                api.repaint();
            }
        });
    }

    private AbelParams getDefaultAbelParams() {
        AbelParams result = new AbelParams();
        result.minimumProminence = 140;
        // A negative minimum elevation is a marker. On first use, getAbelParams replaces it with a
        // value derived from the clicked point.
        result.minimumElevation = -1;
        result.radiusInKilometres = 150;
        result.maxResults = 150;
        return result;
    }

    private MapPanelPainter getLineOfSightPainter() {
        return new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                if (lineOfSight == null) {
                    return;
                }

                XY targetPoint = lineOfSightData.getPoint(lineOfSightLocation);
                // The offsets rebuild the grid index of lineOfSight[0][0], matching the start of
                // the loops in the line-of-sight action.
                int xOffset = targetPoint.getX() - LINEOFSIGHT_RADIUS;
                int yOffset = targetPoint.getY() - LINEOFSIGHT_RADIUS;

                for (int x = 0; x < lineOfSight.length; x++) {
                    for (int y = 0; y < lineOfSight[0].length; y++) {
                        int clearance = lineOfSight[x][y];
                        if (clearance > 0) {
                            g2.setColor(getLOSColor(clearance));
                            Coordinate coordinate = lineOfSightData.getCoordinateAtIndex(xOffset + x, yOffset + y);
                            Point point = mapPanel.getPixelPoint(coordinate);
                            g2.fillRect(point.getX(), point.getY(), 8, 8);
                        }
                    }
                }
            }
        };
    }

    /**
     * Bands a clearance in metres: above 200 red, 151 to 200 orange, 101 to 150 pink, 51 to 100
     * green, anything lower cyan. Example: 120 falls in the pink band.
     */
    private Color getLOSColor(int clearance) {
        if (clearance > 200) {
            return Color.RED;
        }
        if (clearance > 150) {
            return Color.ORANGE;
        }
        if (clearance > 100) {
            return Color.PINK;
        }

        if (clearance > 50) {
            return Color.GREEN;
        }

        return Color.CYAN;
    }

    private Action getCalculateLineOfSiteAction() {
        return new AbstractAction("Calculate line of sight") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The SRTM elevation at the click prefills the prompt. Cancelling returns null and
                // ends the action.
                int defaultElevation = elevationService.getElevation(clickedLocation);
                String elevationValue = JOptionPane.showInputDialog(api.getTopLevelWindow(), "Elevation of top of peak?", Integer.toString(defaultElevation));
                if (elevationValue == null) {
                    return;
                }

                int targetElevation;
                try {
                    targetElevation = Integer.parseInt(elevationValue);
                } catch (NumberFormatException e1) {
                    api.notifyError(e1);
                    return;
                }
                lineOfSightLocation = clickedLocation;
                // Builds a full-resolution grid (step 1) covering 100 km around the target.
                lineOfSightData = createElevationData(clickedLocation, 100, 1);
                int radius = LINEOFSIGHT_RADIUS;
                // The loops below index elevations from the target minus 200 up to the target plus
                // 199. The target must therefore lie at least LINEOFSIGHT_RADIUS points inside the
                // grid on each side.
                lineOfSight = new int[radius * 2][radius * 2];
                XY targetPoint = lineOfSightData.getPoint(clickedLocation);
                int xx = 0;
                for (int x = targetPoint.getX() - radius; x < targetPoint.getX() + radius; x++) {
                    int yy = 0;
                    for (int y = targetPoint.getY() - radius; y < targetPoint.getY() + radius; y++) {
                        // All 160,000 cells are computed synchronously inside actionPerformed,
                        // each with the target as destination.
                        lineOfSight[xx][yy] = calculateLineOfSight(x, y, targetPoint.getX(), targetPoint.getY(), lineOfSightData, targetElevation);
                        yy++;
                    }
                    xx++;
                }
                System.out.println("Finished calculcation LOS");
                api.repaint();

            }
        };
    }

    // Returns how far below the summit the view from the start point stays clear of terrain,
    // or -1 if the start is the target or even the summit is hidden.
    private int calculateLineOfSight(int startX, int startY, int targetX, int targetY, ElevationData elevationData, int summitElevation) {
        int[][] elevations = elevationData.getElevations();
        int startElevation = elevations[startX][startY];
        // The number of steps is the straight-line grid distance, truncated. Example: dx = 3 and
        // dy = 4 give 5 steps. Zero steps happens only when start and target coincide.
        int steps = (int) Math.sqrt((startX - targetX) * (startX - targetX) + (startY - targetY) * (startY - targetY));
        if (steps <= 0) {
            return -1;
        }
        // Fractional per-step moves walk from start toward target. Each position is truncated to a
        // grid cell.
        double xinc = (double) (targetX - startX) / steps;
        double yinc = (double) (targetY - startY) / steps;
        int result = -1;
        // Steps within four of the target are never tested, so the cells next to the summit cannot
        // block the view.
        final int STEP_BUFFER = 4;
        // Each pass aims at a point 10 m lower on the summit's vertical and tests a straight sight
        // line from the start's ground height. The first blocked pass returns the drop of the last
        // clear pass. Example: summit 1000, clear at 1000 and 990, blocked at 980, returns 10. If
        // the first pass is blocked, -1 is returned.
        for (int targetElevation = summitElevation; targetElevation > 0; targetElevation -= 10) {
            double zinc = (double) (targetElevation - startElevation) / steps;
            for (int step = 1; step < steps - STEP_BUFFER; step++) {
                int x = (int) (startX + xinc * step);
                int y = (int) (startY + yinc * step);
                // Early steps can truncate back onto the start cell. Those are skipped rather than
                // compared with the start itself.
                if (x != startX || y != startY) {
                    // Height of the sight line at this step. Terrain above it makes clearance
                    // negative and stops the search.
                    int maxElevation = (int) (startElevation + zinc * step);
                    int elevation = elevations[x][y];
                    int clearance = maxElevation - elevation;
                    if (clearance < 0) {
                        return result;
                    }
                }
            }
            result = summitElevation - targetElevation;
        }
        return summitElevation;
    }

    private Action getCalculateAbelsAction(final API api) {
        return new AbstractAction("Calculate Abels...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sampling step handed to AbelCalculator for this search.
                final int step = 4;
                final AbelParams abelParams = getAbelParams(clickedLocation);
                if (abelParams == null) {
                    return;
                }
                // Removes the Prominence and Area rows from the table before new results are
                // added. The confirmed parameters become the next defaults.
                api.getCoordinateLoaderPlugin().clear(Arrays.asList("Prominence", "Area"));
                defaultAbelParams = abelParams;
                final AbelCalculator abelCalculator = new AbelCalculator(elevationService, api.getApplicationDataDirectory(), step);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The start point is rounded to two decimal places. Example: 46.5678
                            // becomes 46.57.
                            Coordinate startCoordinate = roundCoordinate(clickedLocation);
                            AbelFinder abelFinder = null;
                            try {
                                // The first attempt passes false and no namer. If it throws
                                // IOException, the user is told and a second attempt follows,
                                // passing true and a namer built from the adventure's points of
                                // interest.
                                abelFinder = abelCalculator.createAbelFinder(startCoordinate, abelParams.radiusInKilometres, false, null);
                            } catch (IOException e1) {
                                JOptionPane.showMessageDialog(api.getTopLevelWindow(), "Peak data could not be downloaded from OSM. Results may be less accurate.");
                            }
                            AbelNamer abelNamer = null;
                            if (api.getAdventure() != null) {
                                abelNamer = new AbelNamer(api.getAdventure().getPointsOfInterest());
                            }
                            if (abelFinder == null) {
                                try {
                                    abelFinder = abelCalculator.createAbelFinder(startCoordinate, abelParams.radiusInKilometres, true, abelNamer);
                                } catch (IllegalStateException e2) {
                                    // IllegalStateException here reports elevation tiles still
                                    // being fetched. The thread ends without searching.
                                    JOptionPane.showMessageDialog(api.getTopLevelWindow(), "Elevation data for " + e2.getMessage() + " still has to be downloaded. Downloading has been initiated. Please try again in half a minute.");
                                    return;
                                }

                            }
                            abelFinder.setMinimumElevation(abelParams.minimumElevation);
                            abelFinder.setMinimumProminence(abelParams.minimumProminence);
                            abelFinder.setMaximumResults(abelParams.maxResults);
                            // Adds one table row for each calculated Abel and skips null results.
                            // Example: elevation 2100 and prominence 350 give the label "<name>
                            // 2100 m (350)".
                            abelFinder.setCalculationListener(new AbelCalculationListener() {
                                @Override
                                public void coordinateCalculated(XY coordinate, Abel abel, XY higherPoint) {
                                    if (abel == null) {
                                        return;
                                    }
                                    System.out.println("Calculated " + abel);
                                    String label = abel.getName() + " " + abel.getElevation() + " m (" + abel.getProminence() + ")";
                                    CoordinateLoaderPlugin.DisplayedCoordinate displayedCoordinate = new CoordinateLoaderPlugin.DisplayedCoordinate(abel.getCoordinate(), label,
                                            abel.getProminence(), CoordinateLoaderPlugin.CoordinateColour.MEDIUM);
                                    api.getCoordinateLoaderPlugin().addRow(displayedCoordinate, abel.getElevation(), abel.getName(), abel.getProminence(),
                                            abel.getArea());
                                }
                            });
                            // Blocks this worker thread until the search completes, then shows the
                            // completion message.
                            abelFinder.findAbels();
                            JOptionPane.showMessageDialog(api.getTopLevelWindow(), "Finished finding Abels");
                        } catch (IOException | ParsingException | IllegalStateException e1) {
                            // Checked failures and state failures are wrapped with their toString
                            // text and passed to notifyError.
                            api.notifyError(new RuntimeException(e1.toString()));
                        }
                    }
                });
                // A daemon thread does not keep the JVM alive after the window closes.
                thread.setDaemon(true);
                thread.start();
            }
        };
    }

    /**
     * Adjusts the defaults before showing the modal dialog. A negative minimum becomes the clicked
     * elevation minus 500, and the result is never below 500. Example: a click at 1800 m gives
     * 1300, and a click at 700 m gives 200, raised to 500. Returns null on Cancel or close,
     * otherwise a new object with the typed values.
     */
    private AbelParams getAbelParams(Coordinate coordinate) {
        if (defaultAbelParams.minimumElevation < 0) {
            defaultAbelParams.minimumElevation = elevationService.getElevation(coordinate) - 500;
        }
        defaultAbelParams.minimumElevation = Math.max(500, defaultAbelParams.minimumElevation);
        AbelParamsGui gui = new AbelParamsGui(api.getTopLevelWindow(), defaultAbelParams);
        // setVisible blocks here because the dialog is modal. Execution continues once OK or
        // Cancel hides it.
        gui.setVisible(true);
        AbelParams result = new AbelParams();
        if (!gui.confirmed) {
            return null;
        }

        result.radiusInKilometres = gui.getRadiusInKilometres();
        result.minimumElevation = gui.getMinElevation();
        result.minimumProminence = gui.getMinProminence();
        result.maxResults = gui.getMaxResults();
        return result;
    }

    /**
     * Rounds both axes half-up to two decimal places through BigDecimal. new BigDecimal(double)
     * starts from the exact binary value of the double.
     */
    private Coordinate roundCoordinate(Coordinate coordinate) {
        final int places = 2;
        double lat = new BigDecimal(coordinate.getLatitude()).setScale(places, RoundingMode.HALF_UP).doubleValue();
        double lng = new BigDecimal(coordinate.getLongitude()).setScale(places, RoundingMode.HALF_UP).doubleValue();
        return new CoordinateImpl(lat, lng);
    }

    private Action getCalculateAreaAction() {
        return new AbstractAction("Calculate Area...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reads an integer elevation for the area search. Input that does not parse goes
                // to notifyError, and zero or less is refused.
                String inputString = JOptionPane.showInputDialog(api.getTopLevelWindow(), "Input coordinate elevation");
                if (inputString == null) {
                    return;
                }
                System.out.println("Getting min elevation");
                int coordinateElevation;
                try {
                    coordinateElevation = Integer.parseInt(inputString);
                } catch (Exception e1) {
                    api.notifyError(e1);
                    return;
                }
                if (coordinateElevation <= 0) {
                    api.notifyError(new RuntimeException("Elevation cannot be negative"));
                    return;
                }

                ElevationData elevationData = createElevationData(clickedLocation, 150, 1);

                int[][] colourArray = new int[elevationData.getElevations().length][elevationData.getElevations()[0].length];
                // A zeroed grid with the same dimensions, bounds and point density as the
                // elevation data. findArea marks reached points into it, and the area painter
                // draws them.
                areaData = new ElevationData(colourArray, elevationData.getBounds(), elevationData.getPointsInOneDegree());
                int areaInPoints = AbelCalculator.findArea(elevationData, coordinateElevation, clickedLocation, areaData);
                // Converts the count of grid points into hectares using the tile size minus one
                // and the click location.
                int areaInHectares = AbelFinder.convertToHectares(areaInPoints, elevationService.getTileSizeInPoints() - 1, clickedLocation);
                abelResults = new ArrayList<>();
                // Stored as one result with an empty name and zero prominence, so the text painter
                // shows " = 0 Area=<hectares>" at the click.
                abelResults.add(new AbelFinder.AbelResult("", 0, null, areaInHectares, null));
                prominenceLocation = clickedLocation;
                api.repaint();

            }
        };
    }

    private MapPanelPainter getCalculationPainter() {
        return new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                if (colourData == null) {
                    return;
                }
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
                int xstep = 1;
                int ystep = 2;
                double xpixelSize = mapPanel.getBoundingBox().getWidth() / mapPanel.getWidth();
                double ypixelSize = mapPanel.getBoundingBox().getHeight() / mapPanel.getHeight();
                Coordinate topLeft = mapPanel.getBoundingBox().getTopLeft();
                for (int x = 0; x < mapPanel.getWidth(); x += xstep) {
                    for (int y = 0; y < mapPanel.getHeight(); y += ystep) {
                        double lat = topLeft.getLatitude() - y * ypixelSize;
                        double lng = topLeft.getLongitude() + x * xpixelSize;
                        Coordinate coordinate = new CoordinateImpl(lat, lng);
                        if (colourData.isLegalCoordinate(coordinate)) {
                            int colour = colourData.getElevation(coordinate);
                            if (colour != 0) {
                                // new Color(int) reads the value as 0xRRGGBB and ignores the top
                                // byte, so the fill colour is opaque.
                                Color theColour = new Color(colour);
                                Abel matchingAbel = abelColours.get(colour);
                                // Cells belonging to the Abel within 500 m of the selected table
                                // row are drawn red instead of their own colour.
                                if (selectedAbel != null && matchingAbel.getCoordinate().distanceInMetres(selectedAbel) < 500) {
                                    theColour = Color.RED;
                                }
                                g2.setColor(theColour);
                                g2.drawLine(x, y, x + xstep - 1, y);
                            }
                        }
                    }
                }

            }
        };
    }

    private Action getCalculateProminenceDistributionAction() {
        return new AbstractAction("Calculate Prominence Distribution") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbelParams abelParams = getAbelParams(clickedLocation);
                if (abelParams == null) {
                    return;
                }
                // The confirmed parameters become the defaults before the background calculation
                // starts.
                defaultAbelParams = abelParams;
                calculateProminenceDistribution(clickedLocation, abelParams);
            }
        };
    }

    private void calculateProminenceDistribution(final Coordinate coordinate, final AbelParams abelParams) {
        // Set on the calling thread before the worker starts. This blocks prominence clicks until
        // the distribution finishes. The worker runs as a daemon at priority 2, below
        // Thread.NORM_PRIORITY (5).
        calculatingProminence = true;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    calculateAndDisplayProminenceDistribution(coordinate, abelParams);
                } finally {
                    calculatingProminence = false;
                }
            }
        });
        thread.setDaemon(true);
        thread.setPriority(2);
        thread.start();

    }

    private void calculateAndDisplayProminenceDistribution(Coordinate coordinate, final AbelParams abelParams) {
        // Uses a coarser grid than the other tools: 150 km radius sampled every fourth point.
        final ElevationData elevationData = createElevationData(coordinate, 150, 4);
        // fillColours writes into colourArray, the same array passed to colourData's constructor
        // here. abelColours is replaced for each run.
        int[][] colourArray = new int[elevationData.getElevations().length][elevationData.getElevations()[0].length];
        colourData = new ElevationData(colourArray, elevationData.getBounds(), elevationData.getPointsInOneDegree());
        abelColours = new ConcurrentHashMap<>();

        final AbelNamer abelNamer = api.getAdventure() == null ? null : new AbelNamer(api.getAdventure().getPointsOfInterest());
        final AbelFinder abelFinder = new AbelFinder(elevationData, abelNamer);
        abelFinder.setMinimumElevation(abelParams.minimumElevation);
        abelFinder.setMaximumResults(abelParams.maxResults);
        abelFinder.setMinimumProminence(abelParams.minimumProminence);
        // Limits the search to the chosen radius around the clicked point.
        abelFinder.setMaximumDistance(coordinate, abelParams.radiusInKilometres);
        api.getCoordinateLoaderPlugin().clear(Arrays.asList("Prominence", "Area"));
        abelFinder.setCalculationListener(new AbelCalculationListener() {
            @Override
            public void coordinateCalculated(XY coordinate, Abel abel, XY higherPoint) {
                if (abel == null) {
                    return;
                }
                String abelName = "Unknown";
                if (abelNamer != null) {
                    Location peak = abelNamer.getNearbyPeak(abel.getCoordinate());
                    if (peak != null) {
                        abelName = peak.getTagString("name");
                    }
                }
                // The nested prominence calculation runs on a finder built from abelFinder, not on
                // abelFinder itself, which is still inside findAbels.
                AbelFinder tempFinder = new AbelFinder(abelFinder);
                AbelFinder.AbelResult abelResult = tempFinder.calculateProminence(abel.getCoordinate(), abelParams.minimumProminence, abelParams.minimumElevation);
                System.out.println("Actual prominence for " + abelName + " is " + abelResult.prominence);
                int colour = getRandomColour();
                abelColours.put(colour, abel);
                System.out.println("Flood filling Abel " + abelName + " with elevation higher than " + (abel.getElevation() - abelResult.prominence + 10));
                // The fill threshold is 12 m above the key col elevation. Example: elevation 2000
                // with prominence 300 fills every reachable point above 1712.
                fillColours(elevationData, colourArray, abel.getElevation() - abelResult.prominence + 12, abel.getCoordinate(), colour);
                // The label shows the prominence reported by the finder. The table row and marker
                // use the recomputed value.
                String label = abelName + " " + abel.getElevation() + " m (" + abel.getProminence() + ")";
                CoordinateLoaderPlugin.DisplayedCoordinate displayedCoordinate = new CoordinateLoaderPlugin.DisplayedCoordinate(abel.getCoordinate(), label,
                        abelResult.prominence, CoordinateLoaderPlugin.CoordinateColour.MEDIUM);
                api.getCoordinateLoaderPlugin().addRow(displayedCoordinate, abel.getElevation(), abelName, abelResult.prominence, abel.getArea());
                // Repainting after each Abel makes the fills appear one at a time while the search
                // runs.
                api.repaint();
            }
        });
        abelFinder.findAbels();


    }

    private int getRandomColour() {
        // A zero alpha leaves the top byte of getRGB empty, so the value stays within 0 to
        // 0xFFFFFF. That is the same form in which it is stored in colourData and used as the
        // abelColours key.
        return new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256), 0).getRGB();
    }

    private MapPanelPainter getMapPanelPainter() {
        return new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                if (prominenceLocation == null) {
                    return;
                }
                g2.setFont(g2.getFont().deriveFont(24.0f));
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                Point point = mapPanel.getPixelPoint(prominenceLocation);
                int offset = 0;
                for (AbelFinder.AbelResult abelResult : abelResults) {
                    g2.drawString(abelResult.name + " = " + abelResult.prominence + " Area=" + abelResult.area, point.getX(), point.getY() + offset);
                    if (abelResult.higherPoint != null) {
                        Point higherPoint = mapPanel.getPixelPoint(abelResult.higherPoint);
                        g2.drawString("X", higherPoint.getX(), higherPoint.getY());
                    }
                    if (abelResult.lowestPoint != null) {
                        Point lowestPoint = mapPanel.getPixelPoint(abelResult.lowestPoint);
                        g2.drawString("<<<", lowestPoint.getX(), lowestPoint.getY());
                    }
                    offset += 20;

                }

            }
        };
    }

    private void calculateProminenceClick(final Coordinate coordinate) {
        // A request made while a calculation runs is dropped silently. The flag is set before the
        // thread starts, so a second click straight after the first also sees it.
        if (calculatingProminence) {
            return;
        }
        calculatingProminence = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    calculateAndDisplayProminence(coordinate);
                } finally {
                    calculatingProminence = false;
                }
            }
        }).start();
    }

    private void calculateAndDisplayProminence(Coordinate coordinate) {
        // Replaces any earlier results with this single one and moves the text anchor to this
        // coordinate.
        abelResults = new ArrayList<>();
        abelResults.add(calculateProminence(coordinate));
        prominenceLocation = coordinate;
        api.repaint();

    }

    /**
     * Checks a (2r+1) by (2r+1) square of SRTM points spaced 1/tileSize degrees apart and returns
     * the highest one. Example: radius 2 checks 25 points. Because the comparison is strict, ties
     * keep the earlier point, and the input is returned when nothing is higher.
     */
    private Coordinate findHigherCoordinate(Coordinate coordinate, int radius) {
        double diff = 1 / (double) elevationService.getTileSizeInPoints();
        Coordinate result = coordinate;
        int maxElevation = elevationService.getElevation(coordinate);
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                Coordinate nextCoordinate = new CoordinateImpl(coordinate.getLatitude() + diff * y, coordinate.getLongitude() + diff * x);
                int nextElevation = elevationService.getElevation(nextCoordinate);
                if (nextElevation > maxElevation) {
                    result = nextCoordinate;
                    maxElevation = nextElevation;
                }
            }
        }
        return result;
    }

    private AbelFinder.AbelResult calculateSpireMeasure(Coordinate coordinate) {
        // The spire value is truncated to an int and carried in the prominence slot of a result
        // named "Spire".
        double result = spireMeasure.calculateSpireMeasure(coordinate);
        return new AbelFinder.AbelResult("Spire", (int) result, null, 0, null);
    }

    private AbelFinder.AbelResult calculateAveragedProminence(Coordinate coordinate) {
        return new AbelFinder.AbelResult("Average", 0, null, 0, null);
    }

    private AbelFinder.AbelResult calculateProminence(Coordinate coordinate) {
        // Builds a 100 km full-resolution grid with no namer. The arguments 10 and 700 fill the
        // minimum-prominence and minimum-elevation positions.
        ElevationData elevationData = createElevationData(coordinate, 100, 1);
        AbelFinder abelFinder = new AbelFinder(elevationData, null);

        return abelFinder.calculateProminence(coordinate, 10, 700);
    }


    /**
     * Builds a new calculator on each call. A namer from the adventure's points of interest is
     * added only when an adventure is loaded, and the step is passed to both calls.
     */
    private ElevationData createElevationData(Coordinate coordinate, int radiusInKilometres, int step) {
        AbelCalculator abelCalculator = new AbelCalculator(api.getElevationServiceSRTM(), api.getApplicationDataDirectory(), step);
        AbelNamer abelNamer = null;
        if (api.getAdventure() != null) {
            abelNamer = new AbelNamer(api.getAdventure().getPointsOfInterest());
        }
        return abelCalculator.createElevationData(coordinate, radiusInKilometres, abelNamer, step);
    }

    private Action getCalculateProminenceAction() {
        return new AbstractAction("Calculate Prominence") {
            @Override
            public void actionPerformed(ActionEvent e) {
                calculateProminenceClick(clickedLocation);
            }
        };
    }

    /**
     * Breadth-first fill from the start coordinate's grid point. Neighbours are queued in four
     * directions without bounds checks, and AbelCalculator.floodFillImageDo decides whether each
     * point is accepted, using searched. Each call starts with a fresh searched array, so a later
     * fill can overwrite cells coloured by an earlier Abel.
     */
    private void fillColours(ElevationData elevationData, int[][] colours, int minimumElevation, Coordinate startCoordinate, int colour) {
        boolean[][] searched = new boolean[elevationData.getElevations().length][elevationData.getElevations()[0].length];
        XY startPoint = elevationData.getPoint(startCoordinate);
        Queue<XY> queue = new LinkedList<>();
        queue.add(startPoint);

        while (!queue.isEmpty()) {
            XY p = queue.remove();
            if (AbelCalculator.floodFillImageDo(elevationData, searched, p, minimumElevation)) {

                queue.add(new XY(p.getX(), p.getY() - 1));
                queue.add(new XY(p.getX(), p.getY() + 1));
                queue.add(new XY(p.getX() - 1, p.getY()));
                queue.add(new XY(p.getX() + 1, p.getY()));
                // Writes into the run's colour grid by grid index, so it must have the same
                // dimensions as elevationData. Both are built together in
                // calculateAndDisplayProminenceDistribution.
                colours[p.getX()][p.getY()] = colour;
            }
        }
    }

    /**
     * Sums the area above elevations 10 m to 690 m below the given elevation, in 69 steps of 10.
     * Each area is weighted by one over the drop squared, and the sum is divided by 69 and
     * truncated. Example: area 400 at a drop of 10 adds 4, and area 3600 at a drop of 60 adds 1.
     */
    public static int findAreaIntegral(ElevationData elevationData, Coordinate startCoordinate, int coordinateElevation) {
        int maxElevationDrop = 700;
        double total = 0;
        int step = 10;
        int values = 0;
        for (int i = step; i < maxElevationDrop; i += step) {
            int minimumElevation = coordinateElevation - i;
            // Passing null as the last argument means no area grid is marked during this
            // measurement.
            double nextArea = AbelCalculator.findArea(elevationData, minimumElevation, startCoordinate, null);
            System.out.println("Area at " + minimumElevation + " = " + nextArea);
            double additionalValue = (nextArea / (i * i));
            System.out.println("additional value at elevation " + minimumElevation + " = " + additionalValue);
            total += additionalValue;
            System.out.println("Total at elevation " + minimumElevation + " = " + total);
            values++;
        }
        System.out.println("Total=" + total);
        return (int) (total / values);
    }

    /**
     * A modal dialog with four integer fields. confirmed becomes true only when OK is pressed and
     * every field parses. Cancel or closing the window leaves it false.
     */
    private static class AbelParamsGui extends JDialog {

        JTextField maxRadiusField;
        JTextField minProminenceField;
        JTextField minElevationField;
        JTextField maxResultsField;

        boolean confirmed;

        AbelParamsGui(Frame owner, AbelParams defaultValues) {
            super(owner);
            setTitle("Calculate Abels");
            setModal(true);
            setLayout(new MigLayout());
            JLabel heading = new JLabel("Calculate Abels");
            heading.setFont(heading.getFont().deriveFont(16.0f));
            // Width of each text field, in columns.
            final int columns = 7;
            add(new JLabel("Maximum Radius (km)"));
            maxRadiusField = new JTextField(Integer.toString(defaultValues.radiusInKilometres), columns);
            add(maxRadiusField, "wrap");

            add(new JLabel("Minimum Prominence (m)"));
            minProminenceField = new JTextField(Integer.toString(defaultValues.minimumProminence), columns);
            add(minProminenceField, "wrap");

            add(new JLabel("Minimum Elevation (m)"));
            minElevationField = new JTextField(Integer.toString(defaultValues.minimumElevation), columns);
            add(minElevationField, "wrap");

            add(new JLabel("Maximum Results"));
            maxResultsField = new JTextField(Integer.toString(defaultValues.maxResults), columns);
            add(maxResultsField, "wrap");


            JButton okButton = new JButton("OK");
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog stays open after OK until all four values parse.
                    if (validateValues()) {
                        confirmed = true;
                        setVisible(false);
                    }

                }
            });

            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });
            add(okButton);
            add(cancelButton, "wrap");
            setResizable(false);
            pack();
            setLocationRelativeTo(owner);
        }

        /**
         * Parses every field and discards the values. The first NumberFormatException produces a
         * single error message for all fields.
         */
        private boolean validateValues() {
            try {
                getRadiusInKilometres();
                getMinElevation();
                getMinProminence();
                getMaxResults();
                return true;
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "All values must be numbers.", "Numbers", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        int getRadiusInKilometres() {
            return getIntValue(maxRadiusField);
        }

        int getMinProminence() {
            return getIntValue(minProminenceField);
        }

        int getMinElevation() {
            return getIntValue(minElevationField);
        }

        int getMaxResults() {
            return getIntValue(maxResultsField);
        }

        /**
         * Trims surrounding spaces before parsing, so " 150 " is read as 150. Negative values are
         * accepted, and an empty field throws NumberFormatException.
         */
        private int getIntValue(JTextField field) {
            String text = field.getText().trim();
            return Integer.parseInt(text);
        }


    }

    @Subscribe
    public void handleCoordinateRowClickedEvent(CoordinateLoaderPlugin.CoordinateRowClickedEvent event) {
        selectedAbel = event.coordinate;
        api.repaint();
    }

    /**
     * Holds the four search parameters. A negative minimumElevation in the defaults tells
     * getAbelParams to derive a value from the clicked point.
     */
    private static class AbelParams {
        int radiusInKilometres;
        int minimumProminence;
        int minimumElevation;
        int maxResults;

    }


}
