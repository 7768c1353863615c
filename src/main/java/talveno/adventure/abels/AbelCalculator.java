/*
 * Finds peaks around a centre from SRTM elevation grids and writes them to a CSV file.
 * createAbelFinder downloads OSM peak nodes into a cached XML file for an AbelNamer. It builds an
 * ElevationData grid through createElevationData with 1.5 times the search radius, and returns an
 * AbelFinder limited to that radius. findAbels applies prominence, elevation and result-count
 * limits, and writeToFile then adds each peak's distance from the centre. findArea and
 * floodFillImageDo count the grid cells connected to a start point at or above an elevation.
 */
package talveno.adventure.abels;

import com.google.common.io.Files;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import nu.xom.ParsingException;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Geography;
import talveno.osm.Servers;
import talveno.osm.elevation.ElevationsListener;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.FileSRTMCache;
import talveno.osm.elevationsrtm.SRTMContinents;
import talveno.osm.elevationsrtm.TilePoint;

public class AbelCalculator {

    /**
     * Higher cells no more than this many metres away are ignored by findNearestHigherPoint.
     */
    private static final double SAME_PEAK_DISTANCE = 800.0;
    /**
     * At most four fraction digits and no trailing zeros, so 51.50000 prints as 51.5.
     */
    private static DecimalFormat coordinateFormat = new DecimalFormat("###.####");
    /**
     * Passed to the elevation array creator and used to divide the tile size given to
     * ElevationData. createAbelFinder always uses this field, while createElevationData takes its
     * own argument.
     */
    private int step;

    private final File dataDirectory;
    private ElevationServiceSRTM elevationService;
    private FileSRTMCache srtmCache;


    public AbelCalculator(ElevationServiceSRTM elevationServiceSRTM, File dataBaseDirectory, int step) {
        elevationService = elevationServiceSRTM;
        srtmCache = elevationServiceSRTM.getDiskCache();
        // Downloaded peak files are cached in a peaks subdirectory.
        dataDirectory = new File(dataBaseDirectory, "peaks");
        this.step = step;
    }

    /**
     * Breadth-first flood fill from startCoordinate's cell, counting 4-connected cells at or above
     * minimumElevation. A start cell below the minimum gives 0. When markData is given, each
     * counted cell is set to red at the same x and y, so markData must be at least as large as the
     * elevation grid.
     */
    public static int findArea(ElevationData elevationData, int minimumElevation, Coordinate startCoordinate,
                               ElevationData markData) {
        boolean[][] searched =
                new boolean[elevationData.getElevations().length][elevationData.getElevations()[0].length];
        XY startPoint = elevationData.getPoint(startCoordinate);
        Queue<XY> queue = new LinkedList<>();
        queue.add(startPoint);
        int result = 0;
        while (!queue.isEmpty()) {
            XY p = queue.remove();
            if (floodFillImageDo(elevationData, searched, p, minimumElevation)) {
                // Neighbours are queued unchecked; floodFillImageDo rejects off-grid, visited and
                // low cells when they are dequeued.
                queue.add(new XY(p.getX(), p.getY() - 1));
                queue.add(new XY(p.getX(), p.getY() + 1));
                queue.add(new XY(p.getX() - 1, p.getY()));
                queue.add(new XY(p.getX() + 1, p.getY()));
                result++;
                if (markData != null) {
                    markData.getElevations()[p.getX()][p.getY()] = Color.RED.getRGB();
                }
            }
        }

        return result;
    }

    /**
     * Returns true only the first time a legal cell at or above the minimum is seen. The cell is
     * marked visited before its elevation is tested, so a low cell is never tested twice. The
     * legality check must come first, or indexing hits could go out of bounds.
     */
    public static boolean floodFillImageDo(ElevationData elevationData, boolean[][] hits, XY point,
                                           int minimumElevation) {
        if (!elevationData.isLegalPoint(point)) {
            return false;
        }
        if (hits[point.getX()][point.getY()]) {
            return false;
        }
        hits[point.getX()][point.getY()] = true;
        return elevationData.getElevation(point) >= minimumElevation;
    }

    public void outputAbels(Coordinate centre, int radiusInKilometres, int minimumProminence, int maximumResults,
                            File outputFile) throws ParsingException, IOException {
        List<Abel> abels = findAbels(centre, radiusInKilometres, minimumProminence, maximumResults);
        writeToFile(abels, outputFile, centre);
    }


    /**
     * Writes a header and one line per peak. The distance is in kilometres, rounded half up to two
     * places, so 12345.6 m becomes 12.35. Any existing file is replaced.
     */
    private static void writeToFile(Collection<Abel> abels, File outputFile, Coordinate centreCoordinate)
            throws IOException {
        StringBuilder output = new StringBuilder();
        output.append("Lat,Lng,Elevation,Name,Prominence,Area,Distance");
        output.append(System.lineSeparator());
        for (Abel abel : abels) {
            double distance = abel.getCoordinate().distanceInMetres(centreCoordinate) / 1000.0;
            String distanceString = new BigDecimal(distance).setScale(2, RoundingMode.HALF_UP).toString();
            output.append(formatCoordinate(abel.getCoordinate()))
                    .append(",").append(abel.getElevation())
                    .append(",").append(abel.getName())
                    .append(",").append(abel.getProminence())
                    .append(",").append(abel.getArea())
                    .append(",").append(distanceString);
            output.append(System.lineSeparator());
        }
        Files.asCharSink(outputFile, StandardCharsets.UTF_8).write(output);


    }

    private static String formatCoordinate(Coordinate coordinate) {
        return coordinateFormat.format(coordinate.getLatitude()) + "," +
               coordinateFormat.format(coordinate.getLongitude());
    }

    /**
     * Without a namer, peak data is downloaded. A failure is rethrown unless
     * ignorePeakFileDownloadFailure is set, and then the finder is built with a null namer. The
     * grid radius is 1.5 times the search radius, truncated, so 5 km gives 7 km.
     */
    public AbelFinder createAbelFinder(Coordinate centre, int radiusInKilometres,
                                       boolean ignorePeakFileDownloadFailure, AbelNamer abelNamer)
            throws IOException, ParsingException {
        if (abelNamer == null) {
            File file = null;
            try {
                file = downloadPeakData(centre, radiusInKilometres);
            } catch (IOException e) {
                if (!ignorePeakFileDownloadFailure) {
                    throw e;
                }
            }
            if (file != null) {
                abelNamer = new AbelNamer(file);
            }
        }
        ElevationData elevationData = createElevationData(centre, (int) (1.5 * radiusInKilometres), abelNamer, step);
        AbelFinder finder = new AbelFinder(elevationData, abelNamer);
        finder.setMaximumDistance(centre, radiusInKilometres);
        return finder;
    }

    private List<Abel> findAbels(Coordinate centre, int radiusInKilometres, int minimumProminence, int maximumResults)
            throws ParsingException, IOException {
        AbelFinder abelFinder = createAbelFinder(centre, radiusInKilometres, false, null);

        abelFinder.setMinimumProminence(minimumProminence);
        abelFinder.setMinimumElevation(minimumProminence);
        abelFinder.setMaximumResults(maximumResults);
        return abelFinder.findAbels();
    }

    /**
     * The file name is built from the box edges, so each distinct box gets its own cached file,
     * and an existing file is reused without downloading.
     */
    private File downloadPeakData(Coordinate centre, int radiusInKilometres) throws IOException {
        GeoRectangle boundingBox =
                GeoRectangle.getBoundingBoxFromCentre(centre.getLatitude(), centre.getLongitude(),
                        radiusInKilometres * 2 * 1000);
        String sep = "A";
        String filename = "peak" +
                          boundingBox.getLongitude() + sep +
                          boundingBox.getMaxX() + sep +
                          boundingBox.getLatitude() + sep +
                          boundingBox.getMaxY() +
                          ".xml";
        File file = new File(dataDirectory, filename);
        if (!file.exists()) {
            Files.createParentDirs(file);
            System.out.println("Downloading OSM Peak Data");
            String url = "http://overpass-api.de/api/interpreter?data=(node[\"natural\"=\"peak\"](" +
                         boundingBox.getLatitude() + "," +
                         boundingBox.getLongitude() + "," +
                         boundingBox.getMaxY() + "," +
                         boundingBox.getMaxX() + ");node(w)->.x;);out;";
            // Quotes and '>' are not legal in a URI; escaped, any server (also the stand-in) accepts the query.
            try (InputStream in = new URL(Servers.url(url).replace("\"", "%22").replace(">", "%3E")).openStream()) {
                // The target was just found absent, and Files.copy without options would throw if
                // it existed.
                java.nio.file.Files.copy(in, file.toPath());
            } catch (IOException e) {
                // A cut-off download is not kept, so the next run downloads it again.
                java.nio.file.Files.deleteIfExists(file.toPath());
                throw e;
            }
        }
        return file;
    }

    /**
     * Builds a square whose half-width is the radius converted to degrees of longitude at that
     * latitude, and uses it for both axes. The corner tiles give a tile count including both ends,
     * so tiles 10 to 11 make 2 tiles. The download listener only prints and is removed once the
     * array is built.
     */
    public ElevationData createElevationData(Coordinate coordinate, int radiusInKilometres, AbelNamer abelNamer,
                                             int step) {
        double sizeInDegrees = Geography.convertMetresToDegreesLongitude(coordinate.getLatitude(),
                radiusInKilometres * 1000);
        GeoRectangle area = new GeoRectangle(coordinate.getLatitude() - sizeInDegrees,
                coordinate.getLongitude() - sizeInDegrees,
                sizeInDegrees * 2.0, sizeInDegrees * 2.0);
        TilePoint topLeft = TilePoint.calculateTilePoint(area.getTopLeft());
        TilePoint bottomRight = TilePoint.calculateTilePoint(area.getBottomRight());
        SearchArea searchArea = new SearchArea(null,
                topLeft.getLatitude(),
                topLeft.getLongitude(),
                bottomRight.getLongitude() - topLeft.getLongitude() + 1,
                topLeft.getLatitude() - bottomRight.getLatitude() + 1, abelNamer);
        ElevationsListener downloadListener = new ElevationsListener() {
            @Override
            public void elevationsDownloaded(GeoRectangle areaDownloaded) {
                System.out.println("Downloaded " + areaDownloaded);
            }

            @Override
            public void elevationsDownloaded(Set<talveno.osm.elevation.ElevationData> elevationDataDownloaded) {
                System.out.println("Downloaded " + elevationDataDownloaded.size() + " ElevationDatas");
            }
        };
        elevationService.addElevationDownloadListener(downloadListener);
        elevationService.queueAreaDownload(searchArea.asGeoRectangle());
        ElevationArrayCreator elevationArrayCreator = new ElevationArrayCreator(elevationService, srtmCache,
                new SRTMContinents());
        // Adjacent tiles share their edge row, so one point per tile is dropped.
        int tileSize = elevationService.getTileSizeInPoints() - 1;
        int[][] elevations = elevationArrayCreator.getElevations(searchArea, tileSize, step);
        // Every tile was on disk, so no download is left to report.
        elevationService.removeElevationDownloadListener(downloadListener);
        // The grid's origin is one degree above the top-left tile's latitude.
        ElevationData result = new ElevationData(elevations, topLeft.getLatitude() + 1, topLeft.getLongitude(),
                (double) tileSize / step);

        // Peak elevations are adjusted only when a namer is present.
        if (abelNamer != null) {
            OSMPeakHeightAdjuster osmPeakHeightAdjuster = new OSMPeakHeightAdjuster(abelNamer);
            osmPeakHeightAdjuster.adjustPeaks(result);
        }
        return result;
    }

    /**
     * Scans every cell and returns the nearest coordinate strictly higher than elevation and more
     * than 800 m away, or null if there is none. Because the comparison is strict, a tie keeps the
     * first cell found in x-then-y order.
     */
    public Coordinate findNearestHigherPoint(ElevationData elevationData, Coordinate coordinate,
                                             int elevation) {
        double nearestDistance = Double.MAX_VALUE;
        Coordinate nearestCoordinate = null;
        for (int x = 0; x < elevationData.getElevations().length; x++) {
            for (int y = 0; y < elevationData.getElevations()[0].length; y++) {
                int testElevation = elevationData.getElevations()[x][y];
                if (testElevation > elevation) {
                    Coordinate testCoordinate = elevationData.getCoordinateAtIndex(x, y);
                    double testDistance = testCoordinate.distanceInMetres(coordinate);
                    if (testDistance < nearestDistance && testDistance > SAME_PEAK_DISTANCE) {
                        nearestDistance = testDistance;
                        nearestCoordinate = testCoordinate;
                    }
                }
            }
        }
        return nearestCoordinate;
    }
}
