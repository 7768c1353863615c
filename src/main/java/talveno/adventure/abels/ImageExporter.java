/*
 * Renders annotated map images: numbered, named location markers and optionally a dashed route,
 * drawn over either a supplied background picture or a freshly painted slippy-map tile mosaic.
 * getImage is the core: it picks or builds the canvas, then places each location through
 * getLocationPoint, which uses either a linear mapping onto the background's pixel size (getPoint)
 * or tile projection. createRegionMap and createWalkImages are batch drivers that read
 * tab-separated sheets (header rows start with "Lat"), build Location lists and write PNG files.
 * RegionDetails bundles one region's bounds, file names, region filter and rendering options for
 * createRegionMap.
 */
package talveno.adventure.abels;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import nu.xom.ParsingException;

import talveno.adventure.API;
import talveno.adventure.GPXReader;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;
import talveno.osm.mappanel.NavigationLocation;
import talveno.osm.mappanel.Point;
import talveno.osm.mappanel.TileGeometry;
import talveno.osm.mappanel.TilePainter;
import talveno.osm.slippymaps.DiskSlippyFileCache;
import talveno.osm.slippymaps.InternetSlippyTileFetcher;
import talveno.osm.slippymaps.SlippyTileSource;

public class ImageExporter {

    /**
     * Root folder of the on-disk tile cache; createPainter keeps map tiles in a subfolder of it.
     */
    private static final String TILE_CACHE_LOCATION = "C:\\Users\\sampleuser\\Downloads\\AdventureRoutePlannerMaps\\AdventurePlannerData\\MapCache";
    private static final File PROJECT_FOLDER = new File(Util.getDropboxRootFolder(), "Projects\\Abels\\Sydney Abels Book");
    /**
     * Number of tiles the tile source keeps in memory on top of the disk cache.
     */
    private static final int RAM_CACHE_SIZE_IN_TILES = 200;
    /**
     * Column positions in the tab-separated locations sheet; columns 0 and 1 hold latitude and
     * longitude and are read by position directly.
     */
    private static final int INDEX_NAME = 2;
    private static final int INDEX_INDEX = 4;
    private static final int INDEX_REGION = 6;

    /**
     * Projects latitude and longitude to pixels relative to a NavigationLocation; shared by
     * getImage, getLocationPoint and paintRoute.
     */
    private TileGeometry tileGeometry = new TileGeometry();

    /**
     * With useBackgroundImage false the output is a blank transparent canvas the size of
     * backgroundImage, so only markers are drawn. When the background is used but is null, a tile
     * map covering bounds at the given zoom becomes the canvas. retina doubles icon sizes and adds
     * retinaFontScale to every font size.
     */
    public BufferedImage getImage(GeoRectangle bounds, int zoom, List<Location> locations, List<Location> route, BufferedImage backgroundImage, boolean retina, float retinaFontScale, boolean useBackgroundImage) throws IOException {


        // The navigation origin is the top-left corner of bounds (maximum latitude, edge
        // longitude), so projected points are pixel offsets from that corner.
        NavigationLocation navigationLocation = new NavigationLocation(bounds.getMaxY(), bounds.getLongitude(), zoom);

        // Projecting the opposite corner gives the pixel extent of bounds at this zoom, which
        // sizes the tile canvas below.
        Point widthPoint = tileGeometry.getPoint(navigationLocation, bounds.getMaxX(), bounds.getLatitude());

        BufferedImage result = backgroundImage;
        if (!useBackgroundImage) {
            result = new BufferedImage(backgroundImage.getWidth(), backgroundImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
        }

        // Without a background image the map tiles are painted as the background
        if (result == null) {
            result = new BufferedImage(widthPoint.getX(), widthPoint.getY(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = result.createGraphics();
            API.setQualityGraphicsHints(graphics);

            TilePainter painter = createPainter();
            painter.paintMap(navigationLocation, graphics, result.getWidth(), result.getHeight(), 1f);
        }

        Graphics2D graphics = result.createGraphics();
        API.setQualityGraphicsHints(graphics);

        BufferedImage mountainImage = getMountainImage();

        Font defaultFont = graphics.getFont();
        // Font sizes are 14 and 22 points, plus the scale on retina output; for example a scale of
        // 30 gives 44 point names and 52 point indexes.
        float fontScale = (retina) ? retinaFontScale : 0f;
        Font regularFont = defaultFont.deriveFont(14 + fontScale).deriveFont(Font.BOLD);
        Font smallFont = defaultFont.deriveFont(18 + fontScale).deriveFont(Font.BOLD);
        Font largerFont = defaultFont.deriveFont(22 + fontScale).deriveFont(Font.BOLD);

        int iconScale = (retina) ? 2 : 1;
        graphics.setColor(Color.BLACK);
        final int TEXT_HORIZONTAL_OFFSET = 10;
        if (locations != null) {
            int iconWidth = mountainImage.getWidth() * iconScale;
            int iconHeight = mountainImage.getHeight() * iconScale;
            // Icons first, so the labels are drawn on top of them
            for (Location location : locations) {
                Point mountainPoint = getLocationPoint(location, navigationLocation, backgroundImage, bounds);
                if (mountainPoint == null) {
                    continue;
                }

                // Each icon is centred on its point; on retina it is drawn at twice the image's
                // width and height.
                graphics.drawImage(mountainImage, mountainPoint.getX() - iconWidth / 2, mountainPoint.getY() - iconHeight / 2, iconWidth, iconHeight, null);
            }
            // A second pass draws labels, so no later icon can cover an earlier label.
            for (Location location : locations) {
                Point mountainPoint = getLocationPoint(location, navigationLocation, backgroundImage, bounds);
                if (mountainPoint == null) {
                    continue;
                }

                String name = location.getTagValue("description");
                String index = location.getTagValue("index");
                if (name != null) {
                    graphics.setFont(largerFont);
                    // The index is measured in the large font so the name can start just past it.
                    int widthOfNumberInPixels = (int) graphics.getFontMetrics().getStringBounds(index, graphics).getWidth();
                    graphics.setColor(Color.RED);
                    // The index starts 10 pixels (20 on retina) right of the icon's edge; the name
                    // follows after the index width plus another unscaled 10 pixels.
                    graphics.drawString(index, mountainPoint.getX() + iconWidth / 2 + TEXT_HORIZONTAL_OFFSET * iconScale, mountainPoint.getY() + 4);
                    graphics.setFont(regularFont);
                    graphics.setColor(Color.BLACK);
                    graphics.drawString(name, mountainPoint.getX() + iconWidth / 2 + TEXT_HORIZONTAL_OFFSET * iconScale + widthOfNumberInPixels + TEXT_HORIZONTAL_OFFSET, mountainPoint.getY() + 2);
                }
            }
        }

        if (route != null) {
            paintRoute(graphics, tileGeometry, navigationLocation, route);
        }

        return result;
    }

    /**
     * With a background picture the point comes from a linear fit of the background's pixel size
     * to bounds and is null outside bounds; without one, tile projection is used and the result is
     * not null-checked by getImage's loops beyond this call.
     */
    private Point getLocationPoint(Coordinate mountain, NavigationLocation navigationLocation, BufferedImage backgroundImage, GeoRectangle bounds) {
        if (backgroundImage == null) {
            return tileGeometry.getPoint(navigationLocation, mountain.getLongitude(), mountain.getLatitude());
        } else {
            return getPoint(bounds, backgroundImage.getWidth(), backgroundImage.getHeight(), mountain);
        }
    }

    /**
     * Always projects with tile geometry, whatever the canvas is. Leaves the graphics with a 75
     * percent opaque composite and a dashed stroke of 7 on and 7 off pixels.
     */
    private void paintRoute(Graphics2D g, TileGeometry tileGeometry, NavigationLocation navigationLocation, List<Location> route) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.RED);
        float transparency = 0.75f;
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
        g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0, new float[]{7, 7}, 0));
        List<Point> points = new ArrayList<>();
        Point previousPoint = null;
        final double minimumDistance = 10;
        // Skip route points that lie too close to the previously kept one
        for (Location location : route) {
            Point point = tileGeometry.getPoint(navigationLocation, location.getLongitude(), location.getLatitude());

            if (previousPoint != null) {
                double distance = point.distance(previousPoint);
                if (distance < minimumDistance) {
                    continue;
                }
            }
            points.add(point);
            previousPoint = point;
        }
        int[] xPoints = new int[points.size()];
        int[] yPoints = new int[points.size()];
        int index = 0;
        for (Point point : points) {
            xPoints[index] = point.getX();
            yPoints[index] = point.getY();
            index++;
        }
        g.drawPolyline(xPoints, yPoints, points.size());
    }

    private BufferedImage getMountainImage() throws IOException {
        // The icon is read from the source tree under the repository root on every getImage call.
        File file = new File(Util.getGitFolderRoot(), "src/main/resources/images/mountain2_blue_36a.png");
        System.out.println("Reading mountain image from " + file.getAbsolutePath());
        return ImageIO.read(file);
    }


    /**
     * Builds a tile source that checks the RAM cache, then the disk cache, then fetches over the
     * internet; tiles are painted at the standard tile size.
     */
    private TilePainter createPainter() {
        File tileCacheLocation = new File(TILE_CACHE_LOCATION);
        SlippyTileSource cyclemapTileSource = new SlippyTileSource(new DiskSlippyFileCache(new File(tileCacheLocation, "cyclemaptiles")), RAM_CACHE_SIZE_IN_TILES, new InternetSlippyTileFetcher("http://tile.thunderforest.com/cycle", "?apikey=YOUR_API_KEY"), null, 17);
        return new TilePainter(TileGeometry.TILE_SIZE, TileGeometry.TILE_SIZE, cyclemapTileSource);
    }

    /**
     * Each non-header row names a peak (column 2) at columns 0 and 1, with top-left and
     * bottom-right corners as comma strings in columns 24 and 25 and a zoom in column 26. The
     * route comes from a GPX file named after the peak, and the image is written as
     * name_route.png.
     */
    private static void createWalkImages(String csvFilename, String outputFolder) throws IOException, ParsingException {
        List<String> lines = Files.readLines(new File(csvFilename), StandardCharsets.UTF_8);
        File output = new File(outputFolder);
        Splitter splitter = Splitter.on('\t');
        for (String line : lines) {
            if (line.startsWith("Lat")) {
                continue;
            }

            System.out.println(line);

            List<String> values = splitter.splitToList(line);
            String topLeftString = values.get(24);
            String bottomRightString = values.get(25);
            String zoomString = values.get(26);
            String name = values.get(2);
            String latString = values.get(0);
            String lngString = values.get(1);
            Location peak = new Location(Double.parseDouble(latString), Double.parseDouble(lngString));

            int zoom = Integer.parseInt(zoomString);
            CoordinateImpl topLeft = CoordinateImpl.fromCommaString(topLeftString);
            CoordinateImpl bottomRight = CoordinateImpl.fromCommaString(bottomRightString);
            GeoRectangle bounds = GeoRectangle.getBoundingBox(topLeft, bottomRight);

            ImageExporter imageExporter = new ImageExporter();
            List<Location> route = readRoute(name);
            List<Location> peaks = Collections.singletonList(peak);
            // Passing a null background with useBackgroundImage true makes getImage paint map
            // tiles as the canvas and project with tile geometry.
            BufferedImage image = imageExporter.getImage(bounds, zoom, peaks, route, null, false, 30f, true);
            File file = new File(output, name + "_route.png");
            ImageIO.write(image, "png", file);
            System.out.println("Wrote image to " + file.getName());
        }
    }

    private static List<Location> readRoute(String peakName) throws IOException, ParsingException {
        File routesFolder = new File(PROJECT_FOLDER, "Mountain Routes");
        File gpxFile = new File(routesFolder, peakName + ".gpx");
        return GPXReader.getCoordinatesFromGPX(gpxFile);
    }

    /**
     * Builds the region table and renders only the entry at index 2. The last entry has no region
     * filter, so readLocations gives it every region but "Whole" and "Other".
     */
    public static void main(String[] args) {

        GeoRectangle westBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-33.2, 149.7), new CoordinateImpl(-34.0, 150.6));

        GeoRectangle northwestBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-32.828, 149.883), new CoordinateImpl(-33.232, 150.437));

        GeoRectangle wollemiBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-32.946, 150.15), new CoordinateImpl(-32.781, 150.5));

        GeoRectangle fullSouthBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-34.218978, 149.904264), new CoordinateImpl(-34.9298, 151.058));

        GeoRectangle southBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-34.218978, 149.963483), new CoordinateImpl(-34.9298, 151.058));

        GeoRectangle northBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-32.441, 150.489023), new CoordinateImpl(-33.492675, 151.562));

        GeoRectangle wholeBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-32.38715, 149.280581), new CoordinateImpl(-34.936721, 151.892581));

        RegionDetails[] regionDetailsArray = new RegionDetails[]{
                new RegionDetails(westBounds, "West845000.png", "Map_Central.png", "West"),
                new RegionDetails(northwestBounds, "Northwest Area_raw.png", "Map_NorthWest_OSM.png", "NorthWest"),
                new RegionDetails(southBounds, "South845000v5.png", "Map_South.png", "South"),
                new RegionDetails(northBounds, "Map_north_bg.png", "Map_North.png", "North"),
                new RegionDetails(wollemiBounds, "Wollemi Area_raw.png", "Map_wollemi_215k.png", "Wollemi"),

                new RegionDetails(wholeBounds, "wholemap.png", "AllRegionsLocations2.png")
        };
        // The whole-map entry is set to use a blank canvas sized like its background picture and a
        // smaller font boost than the default 30.
        RegionDetails wholeMap = regionDetailsArray[regionDetailsArray.length-1];
        wholeMap.useBackgroundImage = false;
        wholeMap.fontScale = 20;
        RegionDetails region = regionDetailsArray[2];
        try {
            createRegionMap(region);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zoom is fixed at 10 and retina output is always requested, so icons are doubled and
     * region.fontScale is added to font sizes. The background picture must exist in the maps
     * folder, or FileNotFoundException is thrown before anything is drawn.
     */
    private static void createRegionMap(RegionDetails region) throws IOException {
        int zoom = 10;
        List<Location> locations = null;

        locations = readLocations(new File(Util.getDropboxRootFolder(), "projects/Sydney Abels Book/Book/SourceDocuments/AbelsBookA5Template_tabs.csv"), region.regionFilter);
        File mapsDirectory = new File(Util.getDropboxRootFolder(), "projects/Sydney Abels Book/Maps");
        File inputFile = new File(mapsDirectory, region.backgroundImage);
        if (!inputFile.exists()) {
            throw new FileNotFoundException("File does not exist: " + inputFile);
        }
        BufferedImage backgroundImage = null;
        backgroundImage = ImageIO.read(inputFile);

        ImageExporter imageExporter = new ImageExporter();
        BufferedImage image = imageExporter.getImage(region.bounds, zoom, locations, null, backgroundImage, true, region.fontScale, region.useBackgroundImage);
        File outputImage = new File(mapsDirectory, region.outputImage);
        ImageIO.write(image, "png", outputImage);
        System.out.println("Wrote result to " + outputImage.getAbsolutePath());
    }

    /**
     * Fetches OpenStreetMap XML for bounds through an Overpass downloader and writes it to
     * outputFile as UTF-8, replacing earlier contents.
     */
    private static void downloadOsmData(GeoRectangle bounds, File outputFile) throws IOException {
        String xml = new OSMOverpassMapDownloader(30000).getXML(bounds);
        Files.asCharSink(outputFile, StandardCharsets.UTF_8).write(xml);
    }

    /**
     * Every row kept gets "description" and "index" tags, which getImage reads for its labels.
     */
    private static List<Location> readLocations(File filePath, String... regionFilter) throws IOException {
        System.out.println("Reading mountains list from " + filePath.getAbsolutePath());
        List<String> lines = Files.readLines(filePath, StandardCharsets.UTF_8);
        List<String> regions = Arrays.asList(regionFilter);
        Splitter splitter = Splitter.on('\t');
        List<Location> result = new ArrayList<>();
        for (String line : lines) {
            // A line starting with "Lat" is treated as a header and skipped.
            if (line.startsWith("Lat")) {
                continue;
            }

            System.out.println(line);

            List<String> values = splitter.splitToList(line);
            String region = values.get(INDEX_REGION);
            System.out.println("Region=" + region);
            // An empty filter accepts every region except "Whole" and "Other"
            if (region.equals("Whole") || region.equals("Other") || !regions.isEmpty() && !regions.contains(region)) {
                continue;
            }
            double lat = Double.parseDouble(values.get(0));
            double lng = Double.parseDouble(values.get(1));
            String name = values.get(INDEX_NAME);
            String index = values.get(INDEX_INDEX);
            System.out.println("Adding " + name);

            Location location = new Location(lat, lng);
            location.addTag("description", name);
            location.addTag("index", index);
            result.add(location);

        }
        return result;
    }

    /**
     * Linear mapping with no projection: x grows with longitude from the bounds' edge and y grows
     * downward from the maximum latitude. For bounds spanning longitude 150 to 151 and latitude
     * -33 to -34 on a 1000 by 800 image, longitude 150.25 and latitude -33.5 map to (250, 400).
     * Returns null for coordinates outside bounds.
     */
    public static Point getPoint(GeoRectangle imageGeoBounds, int imageWidth, int imageHeight, Coordinate coordinate) {
        if (!imageGeoBounds.contains(coordinate)) {
            return null;
        }
        double lngOffset = coordinate.getLongitude() - imageGeoBounds.getLongitude();
        // The cast truncates toward zero, so fractional pixels are dropped rather than rounded.
        int x = (int) (imageWidth * lngOffset / imageGeoBounds.getWidth());
        double latOffset = imageGeoBounds.getMaxY() - coordinate.getLatitude();
        int y = (int) (imageHeight * latOffset / imageGeoBounds.getHeight());
        return new Point(x, y);
    }

    private static class RegionDetails {
        GeoRectangle bounds;
        String backgroundImage;
        String outputImage;
        /**
         * Region names from column INDEX_REGION to accept; an empty array accepts all but the
         * excluded ones.
         */
        String[] regionFilter;
        /**
         * Added to all font sizes because createRegionMap always asks for retina output.
         */
        float fontScale = 30f;
        boolean useBackgroundImage = true;

        private RegionDetails(GeoRectangle bounds, String backgroundImage, String outputImage, String... regionFilter) {
            this.bounds = bounds;
            this.backgroundImage = backgroundImage;
            this.outputImage = outputImage;
            this.regionFilter = regionFilter;
        }
    }
}
