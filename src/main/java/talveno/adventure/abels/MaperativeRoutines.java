/*
 * Turns a tab-separated list of mountains into numbered route maps, mostly for the single mountain
 * named by INDIVIDUAL_MOUNTAIN_NAME. Each row supplies a name, bounds, a render zoom and a contour
 * interval. OSM data for those bounds is downloaded from Overpass into the raw folder. Highway and
 * waterway ways are then trimmed to the bounds and written to the Scripts folder, where a
 * generated Maperitive script loads them and exports a raw PNG. The drawing step reads that PNG,
 * adds red GPX distance dots and numbered icons from a route CSV, and saves the result under
 * RouteMaps, so each step needs the previous step's files.
 */
package talveno.adventure.abels;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.awt.AlphaComposite;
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

// change map to be version in map data folder.
// Then overlay the route icons on top
//
// Load GPX data and draw callouts for each X meters.
//
public class MaperativeRoutines {
    /**
     * Downloads land here, and pruned copies keep the same file name one level up in Scripts,
     * which is the folder the generated script loads from.
     */
    private static final File OSM_RAW_DATA_FOLDER = new File(getMaperitiveFolder(), "Scripts/original");
    private static final File OSM_TARGET_DATA_FOLDER = new File(getMaperitiveFolder(), "Scripts");
	/**
	 * Relative to the Dropbox root; despite the .csv suffix, readMountainsFile splits each row on
	 * tabs.
	 */
	private static final String MOUNTAIN_LIST_FILE = "projects/Sydney Abels Book/Book/SourceDocuments/AbelsBookA5Template_tabs.csv";
    private static final File RAW_MAP_OUTPUT_FOLDER = new File(getMaperitiveFolder(), "Maps");
    private static final File ROUTE_MAP_OUTPUT_FOLDER = new File(getMaperitiveFolder(), "RouteMaps");
    private static final File ROUTE_FILES_FOLDER = new File(Util.getDropboxRootFolder(), "projects/Sydney Abels Book/Mountain Routes");


    /**
     * Only the final drawing step runs from here; any exception is printed rather than rethrown,
     * so the process still ends normally.
     */
    public static void main(String[] args) {
        try {
        	addRouteNumbers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filter shared by pruning, downloading, script generation and drawing, so every step acts
     * only on this one mountain.
     */
    private static final String INDIVIDUAL_MOUNTAIN_NAME = "Culoul Creek";

    /**
     * Zero-based column positions in the tab-split row; the two corner columns each hold a
     * "lat,lon" pair.
     */
    private static final int INDEX_NAME = 2;
    private static final int INDEX_TOPLEFT = 8;
    private static final int INDEX_BOTTOMRIGHT = 9;
    private static final int INDEX_ZOOM = 10;
    private static final int INDEX_ELEVATION_INTERVAL = 11;

    /**
     * Reads from the raw folder and writes to the Scripts folder, so downloadOSMData must already
     * have produced the raw file.
     */
    private static void pruneOsmFiles() {
        try {
            List<MountainMapInfo> mountains = readMountainsFile();
            for (MountainMapInfo mountain : mountains) {
                if (!mountain.name.equals(INDIVIDUAL_MOUNTAIN_NAME)) {
                    continue;
                }
                File sourceFile = new File(OSM_RAW_DATA_FOLDER, mountain.name + ".osm");
                pruneOsmFile(sourceFile, new File(OSM_TARGET_DATA_FOLDER, sourceFile.getName()), mountain.bounds);
            }
        } catch (ParsingException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the in-bounds stretch of each way tagged highway or waterway, plus one node on
     * each side that is moved onto the map edge. The whole document is written out after each such
     * way, so the file's final content holds every change; if no way has those tags, no output
     * file is written.
     */
    private static void pruneOsmFile(File osmFile, File outputFile, GeoRectangle bounds) throws ParsingException, IOException {
        Builder builder = new Builder();
        Document document = builder.build(osmFile);
        Elements ways = document.getRootElement().getChildElements("way");
        // Node elements are shared with the document, so moving one changes its position in the
        // saved XML and in every other way that references it.
        Map<String, Element> nodes = getDocumentNodes(document);
        for(int i=0; i< ways.size(); i++) {
            Element wayElement = ways.get(i);
            Elements tagElements = wayElement.getChildElements("tag");
            boolean pruneWay = false;
            for (int j=0; j< tagElements.size(); j++) {
                String key = tagElements.get(j).getAttributeValue("k");
                if ("highway".equals(key) || "waterway".equals(key)) {
                    pruneWay = true;
                    break;
                }
            }
            if (pruneWay) {
                // Removals are collected and applied only after both walks, so the indexes into
                // this list stay valid during the walks.
                Elements wayNodes = wayElement.getChildElements("nd");
                List<Element> elementsToRemove = new ArrayList<>();

                // Walk through way forwards. for the first node in bounds, get node before ( n-1) and move position to edge of map.
                // Delete all nodes before edge
                for (int j=0; j < wayNodes.size(); j++) {
                    Element wayNode = wayNodes.get(j);
                    String nodeId =  wayNode.getAttributeValue("ref");
                    Coordinate coordinate = getCoordinate(nodes, nodeId);
                    // A ref with no matching node in the file is skipped, and the search goes on
                    // with the next node.
                    if (coordinate == null) {
                        continue;
                    }
                    if (bounds.contains(coordinate)) {
                        // this node is in bounds. Prune all prior, minus the one before which is moved to the edge position.
                        if (j < 1) {
                            // nothing to prune before this node.
                            break;
                        }
                        // Example: if the first in-bounds node is at j=3, nodes 0 and 1 are
                        // removed, node 2 is moved to the edge and node 3 stays.
                        for (int k=0; k <= j-2; k++) {
                            elementsToRemove.add(wayNodes.get(k));
                        }

                        // Node j-1 is either out of bounds or has no coordinate; in the second
                        // case the move does nothing and the node is kept where it is.
                        changePositionSoOnEdgeOfMap(wayNodes.get(j-1), wayNodes.get(j), nodes, bounds);
                        break;
                    }
                }

                // Walk through way backwards. for the first node in bounds, get node after ( n+1) and move position to edge of map.
                for (int j=wayNodes.size()-1; j >= 0 ; j--) {
                    Element wayNode = wayNodes.get(j);
                    String nodeId =  wayNode.getAttributeValue("ref");
                    Coordinate coordinate = getCoordinate(nodes, nodeId);
                    if (coordinate == null) {
                        continue;
                    }
                    if (bounds.contains(coordinate)) {
                        // this node is in bounds. Prune all following, minus the one after which is moved to the edge position.
                        for (int k=j+2; k < wayNodes.size(); k++) {
                            elementsToRemove.add(wayNodes.get(k));
                        }

                        // The last in-bounds node may be the final node of the way, in which case
                        // there is no following node to move.
                        if (j + 1 < wayNodes.size()) {
                            changePositionSoOnEdgeOfMap(wayNodes.get(j + 1), wayNodes.get(j), nodes, bounds);
                        }
                        break;
                    }
                }

                // The forward walk removes only indexes before the first in-bounds node and the
                // backward walk only indexes after the last one, so no element is removed twice.
                for (Element element: elementsToRemove) {
                    wayElement.removeChild(element);
                }
                String xml = document.toXML();
                com.google.common.io.Files.asCharSink(outputFile, StandardCharsets.UTF_8).write(xml);
            }
        }
    }

    /**
     * Returns null for an id with no node element; otherwise it parses the lat and lon attributes
     * as decimal degrees.
     */
    private static Coordinate getCoordinate(Map<String, Element> nodes, String nodeId) {
        Element node = nodes.get(nodeId);
        if (node == null) {
            return null;
        }
        String lat = node.getAttributeValue("lat");
        String lon = node.getAttributeValue("lon");
        return new CoordinateImpl(Double.parseDouble(lat), Double.parseDouble((lon)));
    }

    /**
     * Starts at the outside node and steps toward the inside node in increments of one hundredth
     * of the segment until a point lies in bounds. Example: from lon 150.0 to 150.1 each step adds
     * 0.001, so the new position lands at most one step past the true edge crossing. Only the
     * outside node's lat/lon attributes are rewritten.
     */
    private static void changePositionSoOnEdgeOfMap(Element nodeOutsideMap, Element nodeInsideMap, Map<String, Element> nodes, GeoRectangle bounds) {
        String outsideNodeId = nodeOutsideMap.getAttributeValue("ref");
        Coordinate coordinateOutsideMap = getCoordinate(nodes, outsideNodeId);
        Coordinate coordinateInsideMap = getCoordinate(nodes, nodeInsideMap.getAttributeValue("ref"));
        if (coordinateOutsideMap == null || coordinateInsideMap == null) {
            return;
        }
        int steps = 100;
        double xDif = (coordinateInsideMap.getLongitude() - coordinateOutsideMap.getLongitude()) / steps;
        double yDif = (coordinateInsideMap.getLatitude() - coordinateOutsideMap.getLatitude()) / steps;
        double lng = coordinateOutsideMap.getLongitude();
        double lat = coordinateOutsideMap.getLatitude();
        Coordinate current = new CoordinateImpl(lat, lng);
        // If the starting point is already in bounds, the loop does not run and the node's
        // position is written back unchanged.
        while (!bounds.contains(current)) {
            lat += yDif;
            lng += xDif;
            current = new CoordinateImpl(lat, lng);
        }
        nodes.get(outsideNodeId).getAttribute("lat").setValue(Double.toString(current.getLatitude()));
        nodes.get(outsideNodeId).getAttribute("lon").setValue(Double.toString(current.getLongitude()));
        System.out.println("Changed position to " + current);
    }

    /**
     * If two nodes share an id, the later one replaces the earlier one in the map.
     */
    private static Map<String, Element> getDocumentNodes(Document document) {
        Map<String, Element> result = new HashMap<>();
        Elements nodes = document.getRootElement().getChildElements("node");
        for (int i=0; i< nodes.size(); i++) {
            Element node = nodes.get(i);
            String id = node.getAttributeValue("id");
            result.put(id, node);
        }
        return result;
    }

    /**
     * Downloads one fixed region into wholemap.osm, independent of the mountain list.
     */
    private static void downloadWholeMap() throws IOException {
        GeoRectangle wholeBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-32.387150, 149.280581), new CoordinateImpl(-34.936721, 151.892581));
        String xml = new OSMOverpassMapDownloader(30000).getXML(wholeBounds);
        Files.asCharSink(new File(OSM_RAW_DATA_FOLDER, "wholemap.osm"), StandardCharsets.UTF_8).write(xml);
    }

    private static void downloadOSMData() throws IOException {
        List<MountainMapInfo> mountains = readMountainsFile();
        for (MountainMapInfo mountain : mountains) {
            downloadOSMData(mountain, OSM_RAW_DATA_FOLDER);
        }
	}

    /**
     * The ruleset and forests.osm are loaded once at the top; then each selected mountain gets its
     * own block that loads its pruned data, sets the bounds, adds contours and relief, and exports
     * a raw PNG.
     */
    private static void createMaperativeScript() throws IOException {
	    File gitFolder = new File(Util.getGitFolderRoot());
	    File mapdataFolder = OSM_TARGET_DATA_FOLDER;
        String newLine = System.lineSeparator();
	    StringBuilder sb = new StringBuilder();
	    File rulesetFile = new File(gitFolder, "src/main/java/talveno/adventure/abels/Maperative.mrules");
        sb.append("use-ruleset location=\"" + rulesetFile.getAbsolutePath() + "\"");
        sb.append(newLine);
        File forestFile = new File(mapdataFolder, "forests.osm");
        sb.append("load-source file=\"" + forestFile.getAbsolutePath() + "\"");
        sb.append(newLine);
        sb.append(newLine);
        List<MountainMapInfo> mountains = readMountainsFile();
        for (MountainMapInfo mountain : mountains) {
            if (!mountain.name.equals(INDIVIDUAL_MOUNTAIN_NAME)) {
                continue;
            }
            File dataFile = new File(mapdataFolder, mountain.name + ".osm");
            sb.append("set-setting name=map.decoration.grid value=False" + newLine); // turn the grid off
            sb.append("load-source file=\"" + dataFile.getAbsolutePath() + "\"" + newLine);
            sb.append("set-geo-bounds " + mountain.boundsMaperitiveString + newLine);
            sb.append("set-print-bounds-geo bounds=" + mountain.boundsMaperitiveString + newLine);
            // The interval comes straight from the sheet, while the zoom used in export-bitmap is
            // already one less than the sheet value.
            sb.append("generate-contours interval=" + mountain.elevationInterval + newLine);
            sb.append("generate-relief-standard"  + newLine);
            // The exported file name has to match the one addRouteNumbers later reads from
            // RAW_MAP_OUTPUT_FOLDER.
            File outputFile = new File(RAW_MAP_OUTPUT_FOLDER, mountain.name + "_raw.png");
            sb.append("export-bitmap file=\"" + outputFile.getAbsolutePath() + "\" scale=3 subpixel=2 zoom=" + mountain.renderZoom + newLine);
            // Removal runs from the highest index down, so even if later indexes shift after a
            // removal, the ones still to be removed keep their numbers.
            sb.append("remove-source 4" + newLine);
            sb.append("remove-source 3" + newLine);
            sb.append("remove-source 2" + newLine); // Not sure if indexes are always the same, but good enough for now.
            sb.append(newLine);
        }
        File scriptFile = new File(mapdataFolder, "generateMaps.mscript");
        Files.asCharSink(scriptFile, StandardCharsets.UTF_8).write(sb);
        System.out.println("Wrote script to " + scriptFile.getAbsolutePath());
    }

    /**
     * Skips any line starting with "Lat" and turns every other line into a MountainMapInfo,
     * printing each raw line and corner list as it goes.
     */
    private static List<MountainMapInfo> readMountainsFile() throws IOException {
        File dropboxFolder = new File(Util.getDropboxRootFolder());
        File peakData = new File(dropboxFolder, MOUNTAIN_LIST_FILE);
        List<String> lines = Files.readLines(peakData, StandardCharsets.UTF_8);
        Splitter commaSplitter = Splitter.on(',');
        List<MountainMapInfo> result = new ArrayList<>();
        for (String line: lines) {
            System.out.println(line);
            if (line.startsWith("Lat")) {
                continue;
            }
            // Empty fields are kept by the splitter, so column positions hold; a row with fewer
            // than twelve columns, or a blank line, throws IndexOutOfBoundsException.
            List<String> values = Splitter.on('\t').splitToList(line);
            MountainMapInfo mountainMapInfo = new MountainMapInfo();
            mountainMapInfo.name = values.get(INDEX_NAME);

            // e.g. set-geo-bounds 151.2414,-33.792,151.247,-33.786
            List<String> topLeft = commaSplitter.splitToList(values.get(INDEX_TOPLEFT));
            List<String> bottomRight = commaSplitter.splitToList(values.get(INDEX_BOTTOMRIGHT));
            System.out.println(bottomRight);
            System.out.println(topLeft);
            // Example: top-left "-33.786,151.2414" and bottom-right "-33.792,151.247" give
            // "151.2414,-33.792,151.247,-33.786", that is left, bottom, right, top.
            mountainMapInfo.boundsMaperitiveString = topLeft.get(1) + "," + bottomRight.get(0) + ","+ bottomRight.get(1) + "," + topLeft.get(0);

            double left = Double.parseDouble(topLeft.get(1));
            double right = Double.parseDouble(bottomRight.get(1));
            double top = Double.parseDouble(topLeft.get(0));
            double bottom = Double.parseDouble(bottomRight.get(0));
            // The same four numbers build the rectangle used for the download, pruning, GPX
            // filtering and pixel placement.
            mountainMapInfo.bounds = GeoRectangle.getBoundingBox(new CoordinateImpl(top, left), new CoordinateImpl(bottom, right));

            // Example: a sheet zoom of 15 is stored as 14.
            mountainMapInfo.renderZoom = Integer.parseInt(values.get(INDEX_ZOOM)) - 1;
            mountainMapInfo.elevationInterval = Integer.parseInt(values.get(INDEX_ELEVATION_INTERVAL));
            result.add(mountainMapInfo);
        }
        return result;
    }

    // TODO download forest data file.

    private static void downloadOSMData(MountainMapInfo mountain, File outputFolder) throws IOException {
	    if (!mountain.name.equals(INDIVIDUAL_MOUNTAIN_NAME)) {
	        return;
        }
        // Skips every mountain except the selected one, so looping over the whole list downloads
        // just one file.
        String xml = new OSMOverpassMapDownloader(30000).getXML(mountain.bounds);
        Files.asCharSink(new File(outputFolder, mountain.name + ".osm"), StandardCharsets.UTF_8).write(xml);
    }

    /**
     * Holds one row of the mountain list, with the bounds both as a rectangle and as Maperitive's
     * left,bottom,right,top text.
     */
    private static class MountainMapInfo {
        public String name;
        GeoRectangle bounds;
        String boundsMaperitiveString;
        int renderZoom;
        int elevationInterval;
    }

    /**
     * Draws onto the raw PNG in place, then saves a copy to RouteMaps. The GPX dots are drawn
     * before the icons so the numbers sit on top of them. Each non-header route row gets the next
     * number, starting at 1.
     */
    private static void addRouteNumbers() throws IOException {
		for (MountainMapInfo mapInfo: readMountainsFile()) {
			if (!mapInfo.name.equals(INDIVIDUAL_MOUNTAIN_NAME)) {
				continue;
			}
	        File inputFile = new File(RAW_MAP_OUTPUT_FOLDER, mapInfo.name + "_raw.png");
			System.out.println("Reading " + inputFile);
			// ImageIO.read returns null when no installed reader understands the file, which is
			// turned into a FileNotFoundException here.
			BufferedImage mapImage = ImageIO.read(inputFile);
			if (mapImage == null) {
				throw new FileNotFoundException("Could not load image file " + inputFile.getAbsolutePath());
			}
    		Graphics2D g2 = mapImage.createGraphics();
    		API.setQualityGraphicsHints(g2);
    		
	        File routeFile = new File(ROUTE_FILES_FOLDER, mapInfo.name + ".csv");
	        int index = 1;
	        // Kept so that an opaque row drawn after a transparent row goes back to normal
	        // drawing.
	        Composite originalComposit = g2.getComposite();
	        addGpxRoute(mapInfo, mapImage, g2);
        	for (String lineString: Files.readLines(routeFile, StandardCharsets.UTF_8)) {
        		if (lineString.startsWith("Lat")) {
        			continue;
        		}
        		List<String> values = Splitter.on(',').splitToList(lineString);
        		double lat = Double.parseDouble(values.get(0));
        		double lon = Double.parseDouble(values.get(1));
        		// Needs at least four comma-separated fields per row; a fourth field starting with
        		// "transparent" draws the icon at 65 percent opacity.
        		if (values.get(3).startsWith("transparent")) {
        			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f));
        		} else {
        			g2.setComposite(originalComposit);
        		}
        		
        		BufferedImage icon = getIcon(index);
        		// With retina false, width and height equal the icon size and the plain drawImage
        		// call is used; with it true, a 48 pixel icon would be drawn at 72.
        		boolean retina = false;
				Point point = ImageExporter.getPoint(mapInfo.bounds, mapImage.getWidth(), mapImage.getHeight(), new CoordinateImpl(lat, lon));
				int width = retina ? icon.getWidth() * 3 /2 : icon.getWidth();
				int height = retina ? icon.getHeight() * 3 /2 : icon.getHeight();
				// Shifts the draw position by half the icon size so the icon is centred on the
				// route point rather than hanging below and to the right of it.
				Point adjustedPoint = adjustedDrawPoint(point, width, height);
				if (retina) {
					g2.drawImage(icon, adjustedPoint.getX(), adjustedPoint.getY(), width, height, null);
				} else {
					g2.drawImage(icon, adjustedPoint.getX(), adjustedPoint.getY(), null);
				}
        		index ++;
        	}
        	File outputFile = new File(ROUTE_MAP_OUTPUT_FOLDER, mapInfo.name + "_route.png");
        	// The output folder is created if needed, because ImageIO.write fails when the parent
        	// folder does not exist.
        	ROUTE_MAP_OUTPUT_FOLDER.mkdirs();
        	ImageIO.write(mapImage, "png", outputFile);
        	System.out.println("Wrote to " + outputFile);
        	// Stops after the first matching mountain.
        	break;
		}
	}

	// Center the marker at this point.
	private static Point adjustedDrawPoint(Point point, int iconWidth, int iconHeight) {
		// Example: point (100,200) with a 48 by 48 icon gives (76,176); for a 15 pixel dot integer
		// division gives an offset of 7.
		return new Point(point.getX() - iconWidth/2, point.getY() - iconHeight/2);
	}

	/**
	 * Metres of track that must pass since the last dot before another dot is drawn.
	 */
	private static final double GPX_MINIMUM_DISTANCE = 150;
    private static final int GPX_SCALE = 15; // Diameter of circle
    private static final Color GPX_COLOR = Color.RED;

    /**
     * Returns without drawing if the GPX file is missing or has no points. Distance adds up point
     * by point, and a dot is drawn when more than 150 m has passed since the last dot. Example:
     * cumulative 0, 80, 160 and 230 m give one dot at 160, and the next one needs more than 310.
     * Points outside the bounds get no dot.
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
            // ParsingException is wrapped so the method only declares IOException.
            throw new RuntimeException(e);
        }
        if (coordinates.isEmpty()) {
            return;
        }
        double totalDistance = 0;
        double lastDistance = 0;
        Location lastCoordinate = coordinates.get(0);
        g2.setColor(GPX_COLOR);
        for (Location location: coordinates) {
            double nextDistance = location.distanceInMetres(lastCoordinate);
            totalDistance += nextDistance;
            if (totalDistance - lastDistance > GPX_MINIMUM_DISTANCE) {
                if (!mapInfo.bounds.contains(location)) {
                    continue;
                }
                Point point = ImageExporter.getPoint(mapInfo.bounds, mapImage.getWidth(), mapImage.getHeight(), location);
                Point p = adjustedDrawPoint(point, GPX_SCALE, GPX_SCALE);
                g2.fillOval(p.getX(), p.getY(), GPX_SCALE, GPX_SCALE);
                lastDistance = totalDistance;
            }
            lastCoordinate = location;
        }
    }
	
	/**
	 * Draws the number in white bold 42-point text on a red circle, 48 pixels wide for one digit
	 * and 56 for more. Example: 7 is drawn at x=14, y=37, and 12 at x=8, y=41.
	 */
	private static BufferedImage getIcon(int number) {
    	int digits = Integer.toString(number).length();
        int width = 48;
        if (digits > 1) {
            width = 56;
        }
        Color background = Color.RED;
        Color foreground = Color.WHITE;
        float fontSize = 42;
        // An ARGB image keeps the corners outside the oval transparent, so only the circle covers
        // the map.
        BufferedImage result = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = result.createGraphics();
        API.setQualityGraphicsHints(g2);
        g2.setColor(background);
        g2.fillOval(0, 0, width, width);
        g2.setFont(g2.getFont().deriveFont(fontSize).deriveFont(Font.BOLD));
        g2.setColor(foreground);
        g2.drawString(Integer.toString(number), width/2 - 10*digits, width/2 + 13);
        return result;
	}

    /**
     * The static folder fields call this while the class loads, so the MAPERITIVE_ROOT environment
     * variable is read before any method runs.
     */
    private static File getMaperitiveFolder() {
        return new File(Util.getEnvironmentVariable("MAPERITIVE_ROOT"));
    }
}
