/*
 * Produces annotated route maps for the one sheet row named by INDIVIDUAL_MOUNTAIN_NAME, in steps
 * that pass data through folders under the Maperitive root. OSM data is downloaded into the raw
 * folder. Highway and waterway ways are then trimmed to the mountain's bounds and written to the
 * Scripts folder. A generated Maperitive script renders that data to <name>_raw.png. The route
 * step draws GPX dots, numbered circles, a square for the HashHouse point and a title onto that
 * image and saves <name>_route.png; every step rereads its mountains through readMountainsFile,
 * and main runs only the route step.
 */
package talveno.adventure.abels;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import talveno.adventure.API;
import talveno.adventure.GPXReader;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;
import talveno.osm.mappanel.Point;

/**
 * All state is static constants. No step keeps results in memory for another, so each step can run
 * alone as long as the files written by earlier steps exist.
 */
public class MaperativeRoutinesLoftusRogaine {

    // If you change these, update your Maperitive settings

    // Where raw OSM data is saved
    private static final File OSM_RAW_DATA_FOLDER = new File(getMaperitiveFolder(), "Scripts\\original");

    // Where Maperitive reads OSM data from when creating PNG
    private static final File OSM_TARGET_DATA_FOLDER = new File(getMaperitiveFolder(), "Scripts");

    // Where input information about mountains is stored (Abels spreadsheet output)
    private static final String MOUNTAIN_LIST_FILE = "Projects/Sydney Abels Book/Book/SourceDocuments/AbelsBookA5Template_tabs.csv";

    // Where Maperitive exports maps to
    private static final File RAW_MAP_OUTPUT_FOLDER = new File(getMaperitiveFolder(), "Maps");

    // Where note-annotated route maps are saved
    private static final File ROUTE_MAP_OUTPUT_FOLDER = new File(getMaperitiveFolder(), "RouteMaps");

    // Where GPX and route CSV files are read from
    private static final File ROUTE_FILES_FOLDER = new File(Util.getDropboxRootFolder(), "Projects/Sydney Abels Book/Mountain Routes");

    // Only the mountain with this name is processed
    private static final String INDIVIDUAL_MOUNTAIN_NAME = "Como Rogaine";

    // Important! These should match the column indexes
    // in the abels spreadsheet
    private static final int INDEX_NAME = 2;
    /**
     * Zero-based positions in each tab-split row. The TOPLEFT and BOTTOMRIGHT cells each hold
     * "lat,lon", which is split again on the comma. The ZOOM cell is stored one lower as the
     * render zoom.
     */
    private static final int INDEX_TOPLEFT = 8;
    private static final int INDEX_BOTTOMRIGHT = 9;
    private static final int INDEX_ZOOM = 10;
    private static final int INDEX_ELEVATION_INTERVAL = 11;

    private static final Color GPX_COLOR = Color.RED;

    // Minimum distance in metres between drawn GPX dots (red dots on map)
    private static final double GPX_MINIMUM_DISTANCE = 75;

    /**
     * Diameter in pixels of each GPX dot. It is also passed as the width and height to
     * adjustedDrawPoint, so the dot is centred on its location.
     */
    private static final int GPX_SCALE = 15;

    /**
     * Only the route-annotation step runs from here; the download, prune and script-writing
     * methods run only if called in its place. Any exception is printed, not rethrown.
     */
    public static void main(String[] args) {
        try {
            addRouteNumbers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 1. Iterate through mountains
    // 2. Load OSM file for mountain
    // 3. Trim highway and waterway ways to the mountain extents
    // 4. Write the result to the target folder
    private static void pruneOsmFiles() {
        try {
            List<MountainMapInfo> mountains = readMountainsFile();
            for (MountainMapInfo mountain : mountains) {
                if (!mountain.name.equals(INDIVIDUAL_MOUNTAIN_NAME)) {
                    continue;
                }
                // Reads <name>.osm from the raw folder and writes the trimmed copy, under the same
                // file name, into the folder that createMaperativeScript loads data from.
                File sourceFile = new File(OSM_RAW_DATA_FOLDER, mountain.name + ".osm");
                pruneOsmFile(sourceFile, new File(OSM_TARGET_DATA_FOLDER, sourceFile.getName()), mountain.bounds);
            }
        } catch (ParsingException | IOException e) {
            e.printStackTrace();
        }
    }

    private static void pruneOsmFile(File osmFile, File outputFile, GeoRectangle bounds) throws ParsingException, IOException {
        // Iterate through each highway or waterway way.
        // Iterate through node array
        // Remove head nodes which are outside of bounding box
        // Remove tail nodes which are outside of bounding box
        // Move the remaining outside first and last nodes onto the edge of the box

        // Load file
        Builder builder = new Builder();
        // The XOM tree is edited in place. The node elements in the map built below are the
        // document's own elements, so moving a node changes it for every way that references it.
        Document document = builder.build(osmFile);

        // Get ways
        Elements ways = document.getRootElement().getChildElements("way");

        // Get nodes as map
        Map<String, Element> nodes = getDocumentNodes(document);

        for (int i = 0; i < ways.size(); i++) {
            Element wayElement = ways.get(i);
            Elements tagElements = wayElement.getChildElements("tag");
            // A way is trimmed only if one of its tag children has key highway or waterway; every
            // other way keeps all its nd references.
            boolean pruneWay = false;
            for (int j = 0; j < tagElements.size(); j++) {
                String key = tagElements.get(j).getAttributeValue("k");
                if ("highway".equals(key) || "waterway".equals(key)) {
                    pruneWay = true;
                    break;
                }
            }
            if (pruneWay) {
                Elements wayNodes = wayElement.getChildElements("nd");
                List<Element> elementsToRemove = new ArrayList<>();
                // Searching for first node
                int j = 0;
                // Head pass: walks forward to the first nd whose node is inside bounds. With five
                // refs and the first inside one at j = 3, refs 0 and 1 are queued for removal and
                // ref 2 is moved to the edge along the segment toward ref 3. With j = 1 nothing is
                // removed or moved, and if no node is inside, the loop runs off the end and leaves
                // the head as it is.
                while (j < wayNodes.size()) {
                    Element wayNode = wayNodes.get(j);
                    String nodeId = wayNode.getAttributeValue("ref");
                    Coordinate coordinate = getCoordinate(nodes, nodeId);
                    if (!bounds.contains(coordinate)) {
                        j++;
                        continue;
                    }

                    // Found first inside node
                    if (j >= 2) {
                        for (int k = 0;  k <= j - 2 ; k++) {
                            elementsToRemove.add(wayNodes.get(k));
                        }
                        changePositionSoOnEdgeOfMap(wayNodes.get(j - 1), wayNodes.get(j), nodes, bounds);
                    }
                    // Move out of loop, nothing more to remove
                    break;
                }

                // Searching for last node
                for (int k = wayNodes.size()-1; k >= 0; k--) {
                    // Tail pass, scanning back from the last ref. With five refs and the last
                    // inside one at k = 2, ref 4 is queued and ref 3 is moved toward ref 2; when k
                    // is the last index nothing changes. Unlike the head pass, a single outside
                    // neighbour is still moved even when nothing is removed.
                    Element wayNode = wayNodes.get(k);
                    String nodeId = wayNode.getAttributeValue("ref");
                    Coordinate coordinate = getCoordinate(nodes, nodeId);
                    if (!bounds.contains(coordinate)) {
                        continue;
                    }

                    // Found first inside node in reverse order
                    for (int l = k+2; l < wayNodes.size(); l++) {
                        elementsToRemove.add(wayNodes.get(l));
                    }

                    if (k+1 < wayNodes.size()) {
                        changePositionSoOnEdgeOfMap(wayNodes.get(k+1), wayNodes.get(k), nodes, bounds);
                    }

                    break;
                }

                // Remove elements
                for (Element element : elementsToRemove) {
                    // Removal waits until both passes have chosen their indexes, so the head and
                    // tail passes use the same numbering of wayNodes.
                    wayElement.removeChild(element);
                }

                // Save document back to file
                String xml = document.toXML();
                // The whole document is serialised and written after each trimmed way, so the
                // output file is overwritten repeatedly and ends with every change applied. If no
                // way has a highway or waterway tag, no output file is written at all.
                Files.asCharSink(outputFile, StandardCharsets.UTF_8).write(xml);
            }
        }
    }

    /**
     * Looks up the node element by id and parses its lat and lon. A ref with no matching node
     * fails with a NullPointerException, and a non-numeric value fails with a
     * NumberFormatException.
     */
    private static Coordinate getCoordinate(Map<String, Element> nodes, String nodeId) {
        Element node = nodes.get(nodeId);
        String lat = node.getAttributeValue("lat");
        String lon = node.getAttributeValue("lon");
        return new CoordinateImpl(Double.parseDouble(lat), Double.parseDouble(lon));
    }

    /**
     * Moves the outside node, never the inside one, along the straight segment between them in
     * hundredths of its length. Example: outside lon 151.000 and inside lon 151.100 give a step of
     * 0.001 degrees. The node lands on the first step point that bounds contains, at most one step
     * past the edge.
     */
    private static void changePositionSoOnEdgeOfMap(Element nodeOutsideMap, Element nodeInsideMap, Map<String, Element> nodes, GeoRectangle bounds) {
        String outsideNodeId = nodeOutsideMap.getAttributeValue("ref");
        Coordinate coordinateOutsideMap = getCoordinate(nodes, outsideNodeId);
        Coordinate coordinateInsideMap = getCoordinate(nodes, nodeInsideMap.getAttributeValue("ref"));
        int steps = 100;
        double xDif = (coordinateInsideMap.getLongitude() - coordinateOutsideMap.getLongitude()) / steps;
        double yDif = (coordinateInsideMap.getLatitude() - coordinateOutsideMap.getLatitude()) / steps;
        double lng = coordinateOutsideMap.getLongitude();
        double lat = coordinateOutsideMap.getLatitude();
        Coordinate current = new CoordinateImpl(lat, lng);
        while (!bounds.contains(current)) {
            lat = lat + yDif;
            lng = lng + xDif;
            current = new CoordinateImpl(lat, lng);
        }
        // The new position goes into the shared node element, so it appears in the serialised
        // output and in any later getCoordinate lookup for that id.
        nodes.get(outsideNodeId).getAttribute("lat").setValue(Double.toString(current.getLatitude()));
        nodes.get(outsideNodeId).getAttribute("lon").setValue(Double.toString(current.getLongitude()));
        System.out.println("Changed position to " + current);
    }

    /**
     * Indexes only the root's direct node children by their id attribute; if two elements share an
     * id, the later one wins.
     */
    private static Map<String, Element> getDocumentNodes(Document document) {
        Map<String, Element> result = new HashMap<>();
        Elements nodes = document.getRootElement().getChildElements("node");
        for (int i = 0; i < nodes.size(); i++) {
            Element node = nodes.get(i);
            String id = node.getAttributeValue("id");
            result.put(id, node);
        }
        return result;
    }


    private static void downloadWholeMap() throws IOException {
        // A fixed rectangle given by two corners is fetched in one request and saved as
        // wholemap.osm in the raw folder; no sheet data is used.
        GeoRectangle wholeBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-32.38715, 149.280581), new CoordinateImpl(-34.936721, 151.892581));
        String xml = new OSMOverpassMapDownloader(30000).getXML(wholeBounds);
        Files.asCharSink(new File(OSM_RAW_DATA_FOLDER, "wholemap.osm"), StandardCharsets.UTF_8).write(xml);

    }

    /**
     * Passes every sheet row to the overload below, which itself returns early for all but
     * INDIVIDUAL_MOUNTAIN_NAME.
     */
    private static void downloadOSMData() throws IOException {
        List<MountainMapInfo> mountains = readMountainsFile();
        for (MountainMapInfo mountain : mountains) {
            downloadOSMData(mountain, OSM_RAW_DATA_FOLDER);
        }
    }

    /**
     * Builds a script with a header that loads the ruleset and the shared forests_and_water.osm
     * source, then one block per selected mountain. Each block loads the trimmed data, sets the
     * map and print bounds, and generates contours at the sheet's interval plus relief. It then
     * exports <name>_raw.png, the file addRouteNumbers later reads.
     */
    private static void createMaperativeScript() throws IOException {
        File gitFolder = new File(Util.getGitFolderRoot());
        File mapdataFolder = OSM_TARGET_DATA_FOLDER;
        String newLine = System.lineSeparator();

        StringBuilder sb = new StringBuilder();

        // The ruleset path is resolved against the git root with backslash separators, like the
        // Maperitive folder constants.
        File rulesetFile = new File(gitFolder,
                "src\\main\\java\\scamsoft\\adventure\\abels\\maperative.mrules");
        sb.append(
                "use-ruleset location=\"" + rulesetFile.getAbsolutePath() + "\"");
        sb.append(newLine);

        File forestFile = new File(mapdataFolder, "forests_and_water.osm");
        sb.append("load-source file=\"" + forestFile.getAbsolutePath() + "\"");
        sb.append(newLine);
        sb.append(newLine);

        List<MountainMapInfo> mountains = readMountainsFile();

        for (MountainMapInfo mountain : mountains) {
            if (!mountain.name.equals(INDIVIDUAL_MOUNTAIN_NAME)) {
                continue;
            }
            File dataFile = new File(mapdataFolder, mountain.name + ".osm");
            sb.append("set-setting name=map.decoration.grid value=False" + newLine);
            sb.append("load-source file=\"" + dataFile.getAbsolutePath() + "\"" + newLine);
            // boundsMaperitiveString is in west,south,east,north order, as built by
            // readMountainsFile. The same string sets both the view and the print bounds, so the
            // export covers exactly the sheet rectangle that getPoint later maps pixels against.
            sb.append("set-geo-bounds " + mountain.boundsMaperitiveString + newLine);

            sb.append("set-print-bounds-geo bounds=" + mountain.boundsMaperitiveString + newLine);
            sb.append("generate-contours interval=" + mountain.elevationInterval + newLine);
            sb.append("generate-relief-standard" + newLine);

            File outputFile = new File(RAW_MAP_OUTPUT_FOLDER, mountain.name + "_raw.png");
            sb.append("export-bitmap file=\"" + outputFile.getAbsolutePath() + "\" scale=3 subpixel=2 zoom=" + mountain.renderZoom + newLine);
            // After each export, sources 4, 3 and 2 are removed, highest number first; source 1 is
            // not among them.
            sb.append("remove-source 4" + newLine);
            sb.append("remove-source 3" + newLine);
            sb.append("remove-source 2" + newLine);

            sb.append(newLine);
        }


        // Writes generateMaps.mscript into the Scripts folder, overwriting any earlier copy; the
        // script is not run here.
        File scriptFile = new File(mapdataFolder, "generateMaps.mscript");
        Files.asCharSink(scriptFile, StandardCharsets.UTF_8)
                .write(sb);
        System.out.println("Wrote script to " + scriptFile.getAbsolutePath());
    }

    /**
     * One sheet row. bounds is used for containment tests and pixel mapping,
     * boundsMaperitiveString is the same rectangle as script text, and renderZoom is the sheet
     * zoom minus one.
     */
    private static class MountainMapInfo {
        public String name;
        GeoRectangle bounds;
        String boundsMaperitiveString;
        int renderZoom;
        int elevationInterval;

    }

    /**
     * Parses the sheet under the Dropbox root into one MountainMapInfo per data row, in file
     * order, and echoes each line and the split corner lists to standard output.
     */
    private static List<MountainMapInfo> readMountainsFile() throws IOException {
        File dropboxFolder = new File(Util.getDropboxRootFolder());
        File peakData = new File(dropboxFolder, MOUNTAIN_LIST_FILE);
        List<String> lines = Files.readLines(peakData, StandardCharsets.UTF_8);
        Splitter commaSplitter = Splitter.on(',');
        List<MountainMapInfo> result = new ArrayList<>();
        for (String line : lines) {
            System.out.println(line);
            // Lines starting with Lat are treated as headers. Every other line needs at least 12
            // tab-separated cells, so a blank line fails on the column lookup with an
            // IndexOutOfBoundsException.
            if (line.startsWith("Lat")) {
                continue;
            }
            List<String> values = Splitter.on('\t').splitToList(line);

            MountainMapInfo mountainMapInfo = new MountainMapInfo();
            mountainMapInfo.name = values.get(INDEX_NAME);
            List<String> topLeft = commaSplitter.splitToList(values.get(INDEX_TOPLEFT));
            List<String> bottomRight = commaSplitter.splitToList(values.get(INDEX_BOTTOMRIGHT));
            System.out.println(bottomRight);
            System.out.println(topLeft);
            // Important, keep the order exactly as you see below.
            mountainMapInfo.boundsMaperitiveString = topLeft.get(1) + ","
                    + bottomRight.get(0) + ","
                    + bottomRight.get(1) + ","
                    + topLeft.get(0);
            // Example: topLeft "-33.90,151.00" and bottomRight "-34.00,151.20" give left 151.00,
            // right 151.20, top -33.90 and bottom -34.00. The Maperitive string is then
            // "151.00,-34.00,151.20,-33.90".
            double left = Double.parseDouble(topLeft.get(1));
            double right = Double.parseDouble(bottomRight.get(1));
            double top = Double.parseDouble(topLeft.get(0));
            double bottom = Double.parseDouble(bottomRight.get(0));
            mountainMapInfo.bounds = GeoRectangle.getBoundingBox(
                    new CoordinateImpl(top, left),
                    new CoordinateImpl(bottom, right)
            );

            // A sheet zoom of 14 becomes render zoom 13 in the export-bitmap command.
            mountainMapInfo.renderZoom = Integer.parseInt(values.get(INDEX_ZOOM)) - 1;
            mountainMapInfo.elevationInterval = Integer.parseInt(values.get(INDEX_ELEVATION_INTERVAL));

            result.add(mountainMapInfo);
        }
        return result;
    }

    /**
     * Fetches only the bounds of INDIVIDUAL_MOUNTAIN_NAME and writes them as <name>.osm,
     * overwriting any earlier download.
     */
    private static void downloadOSMData(MountainMapInfo mountain, File outputFolder) throws IOException {
        if (!mountain.name.equals(INDIVIDUAL_MOUNTAIN_NAME)) {
            return;
        }
        String xml = new OSMOverpassMapDownloader(30000).getXML(mountain.bounds);
        Files.asCharSink(new File(outputFolder, mountain.name + ".osm"), StandardCharsets.UTF_8).write(xml);
    }

    /**
     * Annotates the first sheet row that matches INDIVIDUAL_MOUNTAIN_NAME, then stops at the
     * break. The raw image is drawn on in place and saved under a new name, so the raw export is
     * left unchanged.
     */
    private static void addRouteNumbers() throws IOException {
        for (MountainMapInfo mapInfo : readMountainsFile()) {
            if (!mapInfo.name.equals(INDIVIDUAL_MOUNTAIN_NAME)) {
                continue;
            }
            File inputFile = new File(RAW_MAP_OUTPUT_FOLDER, mapInfo.name + "_raw.png");
            System.out.println("Reading " + inputFile);
            BufferedImage mapImage = ImageIO.read(inputFile);
            // ImageIO.read returns null instead of throwing when no installed reader accepts the
            // file, so that case becomes an exception here.
            if (mapImage == null) {
                throw new FileNotFoundException("Could not load image file " + inputFile.getAbsolutePath());
            }
            Graphics2D g2 = mapImage.createGraphics();
            API.setQualityGraphicsHints(g2);


            File routeFile = new File(ROUTE_FILES_FOLDER, mapInfo.name + ".csv");
            int index = 1;
            Composite originalComposite = g2.getComposite();

             // GPX dots are drawn before the route points, so the circles and squares sit on top
             // of the track.
             addGpxRoute(mapInfo, mapImage, g2);
            // Route CSV columns: 0 is lat, 1 is lon, and 3 is the point number or the literal
            // HashHouse. Lines starting with Lat are skipped, and column 2 is not read.
            for (String lineString : Files.readLines(routeFile, StandardCharsets.UTF_8)) {
                if (lineString.startsWith("Lat")) {
                    continue;
                }
                List<String> values = Splitter.on(',').splitToList(lineString);
                String numberString = values.get(3);
                double lat = Double.parseDouble(values.get(0));
                double lon = Double.parseDouble(values.get(1));
                int number = 0;
                boolean hashHouse = false;
                if (numberString.equals("HashHouse")) {
                    hashHouse = true;
                } else {
                    // Any column-3 value other than HashHouse must parse as an integer, or the
                    // whole step fails with a NumberFormatException.
                    number = Integer.parseInt(numberString);
                }
                // The pixel position is derived from the mountain bounds and the image size; these
                // are the same bounds given to set-print-bounds-geo in the generated script.
                Point point = ImageExporter.getPoint(mapInfo.bounds, mapImage.getWidth(), mapImage.getHeight(), new CoordinateImpl(lat, lon));
                // Hints, red colour and a 6-pixel stroke are set again for every point, because
                // the drawing helpers change the font and colour on the shared Graphics2D.
                API.setQualityGraphicsHints(g2);
                g2.setColor(Color.RED);
                int strokeWidth = 6;
                g2.setStroke(new BasicStroke(strokeWidth));
                if (hashHouse) {
                    drawHashHouse(g2, point);
                } else {
                    drawIcon(g2, number, point);
                }
                index++;
            }
            // The title is drawn after all markers, so it is on top.
            drawMapTitle(g2);
            File outputFile = new File(ROUTE_MAP_OUTPUT_FOLDER, mapInfo.name + "_route.png");
            ImageIO.write(mapImage, "png", outputFile);
            System.out.println("Wrote to " + outputFile);
            break;
        }
    }

    /**
     * Shifts a point up and left by half the width and height, so a shape drawn from the returned
     * corner is centred on it. Integer division rounds down: (500, 300) with 15×15 gives (493,
     * 293).
     */
    private static Point adjustedDrawPoint(Point point, int width, int height) {
        return new Point(point.getX() - width / 2, point.getY() - height / 2);
    }

    /**
     * Draws a dot about every 75 metres of track. Distances between consecutive points are summed,
     * and a dot is drawn once the sum has grown by more than GPX_MINIMUM_DISTANCE since the last
     * dot. With points 30 m apart the sums are 30, 60, 90, 120, ..., so dots fall at 90, 180, 270.
     * A missing file or an empty track draws nothing.
     */
    private static void addGpxRoute(MountainMapInfo mapInfo, BufferedImage mapImage, Graphics2D g2) throws IOException {
        File gpxFile = new File(ROUTE_FILES_FOLDER, mapInfo.name + ".gpx");
        if (!gpxFile.exists()) {
            return;
        }
        List<Location> coordinates;
        try {
            coordinates = GPXReader.getCoordinatesFromGPX(gpxFile);
        } catch (ParsingException e) {
            throw new RuntimeException(e);
        }
        if (coordinates.isEmpty()) {
            return;
        }
        double totalDistance = 0;
        double lastDistance = 0;
        // The first point is measured against itself, so the running sum starts at zero.
        Location lastCoordinate = coordinates.get(0);
        g2.setColor(GPX_COLOR);
        for (Location location : coordinates) {
            double nextDistance = location.distanceInMetres(lastCoordinate);
            totalDistance += nextDistance;
            if (totalDistance - lastDistance > GPX_MINIMUM_DISTANCE) {
                // A point outside the bounds is skipped without updating lastDistance, so the
                // first point back inside gets a dot straight away.
                if (!mapInfo.bounds.contains(location)) {
                    continue;
                }
                Point point = ImageExporter.getPoint(mapInfo.bounds, mapImage.getWidth(), mapImage.getHeight(), location);
                Point adjustedPoint = adjustedDrawPoint(point, GPX_SCALE, GPX_SCALE);
                g2.fillOval(adjustedPoint.getX(), adjustedPoint.getY(), GPX_SCALE, GPX_SCALE);
                lastDistance = totalDistance;
            }
            lastCoordinate = location;
        }
    }

    private static BufferedImage getIcon(int index) {
        int digits = Integer.toString(index).length();
        int width = 48;
        if (digits > 1) {
            width = 56;
        }
        final int SCALE = 2;
        width *= SCALE;

        Color background = Color.RED;
        Color foreground = Color.WHITE;
        float fontSize = 42 * SCALE;

        BufferedImage result = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = result.createGraphics();
        API.setQualityGraphicsHints(g2);

        g2.setColor(background);
        g2.setFont(g2.getFont().deriveFont(fontSize).deriveFont(Font.BOLD));
        g2.setColor(foreground);
        g2.drawString(Integer.toString(index), width / 2 - 10 * SCALE * digits, width / 2 + 13 * SCALE);
        return result;
    }

    /**
     * Draws an unfilled circle centred on the point, 96 px across for one digit and 112 px for
     * more, using the caller's stroke. The number is written to its right with a 20 px gap. For 7
     * at (1000, 800), the circle's corner is (952, 752) and the text starts at (1068, 824).
     */
    private static void drawIcon(Graphics2D g2, int index, Point point) {
        int digits = Integer.toString(index).length();
        int width = 48;
        if (digits > 1) {
            width = 56;
        }
        final int SCALE = 2;
        width *= SCALE;
        Color background = Color.RED;
        Color foreground = Color.WHITE;
        float fontSize = 42 * SCALE;
        Point adjustedPoint = adjustedDrawPoint(point, width, width);

        g2.drawOval(adjustedPoint.getX(), adjustedPoint.getY(), width, width);
        g2.setFont(g2.getFont().deriveFont(fontSize).deriveFont(Font.BOLD));
        g2.setColor(background);
        final int BUFFER = 20;
        g2.drawString(Integer.toString(index), adjustedPoint.getX() + width + BUFFER, adjustedPoint.getY() + width * .75f);
    }

    /**
     * Draws an unfilled 112-pixel square centred on the point, using the caller's colour and
     * stroke.
     */
    private static void drawHashHouse(Graphics2D g2, Point point) {
        final int SCALE = 2;
        int width = 56 * SCALE;
        Point adjustedPoint = adjustedDrawPoint(point, width, width);
        g2.drawRect(adjustedPoint.getX(), adjustedPoint.getY(), width, width);
    }

    /**
     * The title text, its 100-point size and its position (1000, 150) are fixed pixel values; they
     * do not scale with the image.
     */
    private static void drawMapTitle(Graphics2D g2) {
        g2.setColor(Color.RED);
        g2.setFont(g2.getFont().deriveFont(100f).deriveFont(Font.BOLD));
        g2.drawString("1st Loftus Como Rogaine 2024", 1000, 150);
    }

    /**
     * Called by the static File constants, so the MAPERITIVE_ROOT lookup happens when the class is
     * first initialised, before main runs.
     */
    private static File getMaperitiveFolder() {
        return new File(Util.getEnvironmentVariable("MAPERITIVE_ROOT"));
    }
}
