/*
 * Draws a slippy map from named tile sources, each with its own disk folder and RAM cache, stacked
 * in paint order with per-source opacity, then highlighted boxes and painters on top. The
 * navigation location is the coordinate at the panel's top-left pixel, and every
 * pixel-to-coordinate conversion and pan starts from it. Missing tiles are queued on a loader pool
 * that repaints when one arrives. Mouse events are turned into coordinates for the listeners, and
 * panning and zooming both go through setNavigationLocation, which notifies the navigation
 * listeners.
 */
package talveno.osm.mappanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.slippymaps.DiskSlippyFileCache;
import talveno.osm.slippymaps.InternetSlippyTileFetcher;
import talveno.osm.slippymaps.SlippyTileNumber;
import talveno.osm.slippymaps.SlippyTileSource;

/**
 * A slippy map: the tiles of the enabled sources, fetched in the background and cached on disk and in
 * RAM, drawn in paint order, with painters on top. Dragging pans and the mouse wheel zooms.
 */
public class MapPanel extends JPanel {
    public static final int MIN_ZOOM = 0;
    public static final int MAX_ZOOM = 19;
    /**
     * Each source gets its own RAM cache of this many tiles.
     */
    private static final int RAM_TILES = 300;
    private static final String MAPNIK_URL = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";
    private static final String CYCLEMAP_URL = "http://tile.thunderforest.com/cycle";

    private final File cacheRoot;
    /**
     * Read by the loader threads to drop loads for a zoom the view has left, hence volatile.
     */
    private volatile NavigationLocation navigationLocation;
    private final Map<String, TilePainter> tilePainters = new LinkedHashMap<>();
    private final Map<String, Float> opacities = new HashMap<>();
    /**
     * Names with no registered source are skipped when painting.
     */
    private List<String> paintOrder = List.of("Mapnik");
    private final List<MapPanelPainter> painters = new ArrayList<>();
    private final List<MapPanelMouseListener> mouseListeners = new ArrayList<>();
    private final List<NavigationListener> navigationListeners = new ArrayList<>();
    private final List<TileDownloadListener> downloadListeners = new ArrayList<>();
    private List<GeoRectangle> highlightedAreas = Collections.emptyList();
    private Coordinate popupMenuTriggerCoordinate;
    /** Tiles queued or failed; a failed tile is tried again only after refreshMaps. */
    private final Set<String> requested = Collections.synchronizedSet(new HashSet<>());
    /**
     * Set by refreshMaps and cleared at the end of the next paint's tile pass, so only the tiles
     * that pass asks for are reloaded.
     */
    private boolean refreshing;
    /**
     * Daemon threads, so queued loads do not keep the JVM running.
     */
    private final ExecutorService loader = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "MapPanel tile loader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Download events are reposted onto the Swing event thread, so listeners run there whichever
     * thread reports the download.
     */
    private final TileDownloadListener downloadForwarder = new TileDownloadListener() {
        @Override
        public void tileDownloaded(SlippyTileNumber tile) {
            SwingUtilities.invokeLater(() -> downloadListeners.forEach(listener -> listener.tileDownloaded(tile)));
        }

        @Override
        public void downloadFailed(SlippyTileNumber tile) {
            SwingUtilities.invokeLater(() -> downloadListeners.forEach(listener -> listener.downloadFailed(tile)));
        }
    };

    public MapPanel(NavigationLocation start, File cacheRoot) {
        this.navigationLocation = start;
        this.cacheRoot = cacheRoot;
        setBackground(Color.LIGHT_GRAY);
        // Mapnik is registered for every panel; other sources are added on request.
        addSource("Mapnik", "mapniktiles", new InternetSlippyTileFetcher(MAPNIK_URL), MAX_ZOOM);
        MouseAdapter mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        addMouseWheelListener(mouseHandler);
    }

    private void addSource(String name, String folder, InternetSlippyTileFetcher fetcher, int maxZoom) {
        // Registering a name again replaces its painter in the map but keeps its place in the
        // map's order.
        SlippyTileSource source = new SlippyTileSource(name, new DiskSlippyFileCache(new File(cacheRoot, folder)),
                RAM_TILES, fetcher, downloadForwarder, maxZoom);
        tilePainters.put(name, new TilePainter(TileGeometry.TILE_SIZE, TileGeometry.TILE_SIZE, source) {
            @Override
            protected BufferedImage getImage(SlippyTileNumber tile) {
                // A cached image is returned even while refreshing, so the old tile stays visible
                // until the reload finishes and repaints.
                BufferedImage image = source.getCachedTile(tile);
                if (image == null || refreshing) {
                    queueLoad(source, tile, refreshing);
                }
                return image;
            }
        });
    }

    /** Loads a tile in the background and repaints when it is there. */
    private void queueLoad(SlippyTileSource source, SlippyTileNumber tile, boolean refresh) {
        // The key joins source and tile, so the same tile of two sources loads separately.
        String key = source.getName() + "/" + tile;
        // A key already in the set means the tile is queued, loading or failed earlier, so nothing
        // is queued twice.
        if (!requested.add(key)) {
            return;
        }
        loader.execute(() -> {
            // Skipped when the view has moved on to another zoom meanwhile
            if (tile.getZoom() != Math.min(navigationLocation.getZoom(), source.getMaxZoom())) {
                requested.remove(key);
            } else if (source.loadTile(tile, refresh) != null) {
                requested.remove(key);
                // Only a successful load removes the key and repaints.
                repaint();
            }
        });
    }

    public void enableCycleMap(String apiKey) {
        // The cycle map is capped at zoom 17, and the API key goes on as a query string.
        addSource("Cyclemap", "cyclemaptiles", new InternetSlippyTileFetcher(CYCLEMAP_URL, "?apikey=" + apiKey), 17);
    }

    /** A source whose URL template holds {z}, {x} and {y}. */
    public void addCustomMapSource(String name, String urlTemplate, int maxZoom) {
        // Name characters outside A-Z, a-z and 0-9 become underscores, so "My Map!" uses the
        // folder my_map_tiles; names differing only in case or punctuation share a folder.
        addSource(name, name.replaceAll("[^A-Za-z0-9]", "_").toLowerCase() + "tiles", new InternetSlippyTileFetcher(urlTemplate), maxZoom);
    }

    public void setMapOpacity(String name, float opacity) {
        opacities.put(name, opacity);
    }

    /** The sources to draw, bottom-most first. */
    public void setMapPaintOrder(List<String> names) {
        // Copied, so later changes to the caller's list do not reach the panel.
        paintOrder = new ArrayList<>(names);
        repaint();
    }

    public Iterable<SlippyTileSource> getEnabledTileSources() {
        // The result follows paint order, bottom-most first, and leaves out names with no source.
        List<SlippyTileSource> result = new ArrayList<>();
        for (String name : paintOrder) {
            if (tilePainters.containsKey(name)) {
                result.add(tilePainters.get(name).getSource());
            }
        }
        return result;
    }

    /** Fetches the visible tiles of the enabled sources again. */
    public void refreshMaps() {
        // Clearing forgets failed tiles too, so refreshing retries them.
        requested.clear();
        refreshing = true;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        for (String name : paintOrder) {
            TilePainter tilePainter = tilePainters.get(name);
            if (tilePainter != null) {
                // A source with no opacity set is drawn fully opaque.
                tilePainter.paintMap(navigationLocation, g2, getWidth(), getHeight(), opacities.getOrDefault(name, 1f));
            }
        }
        refreshing = false;
        // Each box gets a faint translucent blue fill and a solid outline, drawn on its own
        // graphics copy.
        for (GeoRectangle area : highlightedAreas) {
            Graphics2D areaGraphics = (Graphics2D) g.create();
            areaGraphics.setColor(new Color(0, 0, 255, 25));
            fillRectangle(areaGraphics, area);
            areaGraphics.setColor(Color.BLUE);
            drawRectangle(areaGraphics, area);
            areaGraphics.dispose();
        }
        for (MapPanelPainter painter : painters) {
            // A fresh copy per painter keeps colour, stroke or transform changes from leaking to
            // the next painter; finally disposes it even if the painter throws.
            Graphics2D painterGraphics = (Graphics2D) g.create();
            try {
                painter.paintOnMap(painterGraphics, this);
            } finally {
                painterGraphics.dispose();
            }
        }
    }

    public NavigationLocation getNavigationLocation() {
        return navigationLocation;
    }

    public void setNavigationLocation(NavigationLocation location) {
        // The zoom is clamped to 0..19, so a request for 22 shows zoom 19, and listeners receive
        // the clamped location.
        int zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, location.getZoom()));
        navigationLocation = zoom == location.getZoom() ? location : new NavigationLocation(location.getLat(), location.getLng(), zoom);
        repaint();
        // Listeners are called on a copy of the list, so one may add listeners during the
        // callback.
        for (NavigationListener listener : new ArrayList<>(navigationListeners)) {
            listener.locationChanged(navigationLocation);
        }
    }

    public void scrollToCentreCoordinate(Coordinate centre, int zoom) {
        placeAt(centre, zoom, viewWidth() / 2, viewHeight() / 2);
    }

    /** Shows the coordinate at pixel (x, y) at this zoom. */
    private void placeAt(Coordinate coordinate, int zoom, int x, int y) {
        NavigationLocation location = new NavigationLocation(coordinate.getLatitude(), coordinate.getLongitude(), zoom);
        // The coordinate is first made the top-left location, then the view is shifted by (x, y)
        // pixels so the coordinate lands at (x, y).
        setNavigationLocation(TileGeometry.translateNavigation(location, TileGeometry.getSlippyTileFromNavigationLocation(location), x, y));
    }

    /** Centres the box, at the deepest zoom that shows all of it. */
    public void scrollToBoundingBox(GeoRectangle box) {
        // Starts at zoom 17 and zooms out until the box's world-pixel width and height both fit
        // the view; at zoom 0 it stops even if the box is still too big.
        int zoom = MAX_ZOOM - 2;
        while (zoom > MIN_ZOOM && (TileGeometry.worldX(box.getMaxX(), zoom) - TileGeometry.worldX(box.getLongitude(), zoom) > viewWidth()
                || TileGeometry.worldY(box.getLatitude(), zoom) - TileGeometry.worldY(box.getMaxY(), zoom) > viewHeight())) {
            zoom--;
        }
        scrollToCentreCoordinate(box.getCentreCoordinate(), zoom);
    }

    public void zoomIn() {
        zoomAbout(viewWidth() / 2, viewHeight() / 2, 1);
    }

    public void zoomOut() {
        zoomAbout(viewWidth() / 2, viewHeight() / 2, -1);
    }

    /** Changes the zoom by change, keeping the map point at pixel (x, y) where it is. */
    private void zoomAbout(int x, int y, int change) {
        // At a zoom limit the clamped zoom equals the current one, so nothing moves and no
        // listener is told.
        int zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, navigationLocation.getZoom() + change));
        if (zoom != navigationLocation.getZoom()) {
            placeAt(getCoordinate(x, y), zoom, x, y);
        }
    }

    /** Before the panel is laid out it plans for a common window size. */
    private int viewWidth() {
        // 800 by 600 until layout gives a real size.
        return getWidth() > 0 ? getWidth() : 800;
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : 600;
    }

    public Coordinate getCentreCoordinate() {
        // Unlike the zoom methods this uses getWidth, so before layout it gives the top-left
        // coordinate.
        return getCoordinate(getWidth() / 2, getHeight() / 2);
    }

    /** The visible area. */
    public GeoRectangle getBoundingBox() {
        // Spans the top-left and bottom-right pixels at the current zoom.
        return GeoRectangle.getBoundingBox(getCoordinate(0, 0), getCoordinate(getWidth(), getHeight()));
    }

    /** The pixel of a coordinate, in the panel's own space. */
    public Point getPixelPoint(Coordinate coordinate) {
        return new TileGeometry().getPoint(navigationLocation, coordinate.getLongitude(), coordinate.getLatitude());
    }

    /** The coordinate at a pixel of the panel. */
    public Coordinate getCoordinate(int x, int y) {
        int zoom = navigationLocation.getZoom();
        // World pixel positions of the top-left location plus the pixel offset give the world
        // point, which is converted back to latitude and longitude.
        return new CoordinateImpl(TileGeometry.lat(TileGeometry.worldY(navigationLocation.getLat(), zoom) + y, zoom),
                TileGeometry.lng(TileGeometry.worldX(navigationLocation.getLng(), zoom) + x, zoom));
    }

    public void addPainter(MapPanelPainter painter) {
        painters.add(painter);
    }

    public void addMapPanelMouseListener(MapPanelMouseListener listener) {
        mouseListeners.add(listener);
    }

    public void addNavigationListener(NavigationListener listener) {
        navigationListeners.add(listener);
    }

    public void addTileDownloadListener(TileDownloadListener listener) {
        downloadListeners.add(listener);
    }

    public void addMenuAction(Action action) {
        getComponentPopupMenu().add(action);
    }

    /** The map point under the event that opened the popup menu. */
    public Coordinate getPopupMenuTriggerCoordinate() {
        // With no popup shown yet, the centre of the view stands in.
        return popupMenuTriggerCoordinate != null ? popupMenuTriggerCoordinate : getCentreCoordinate();
    }

    /**
     * Swing asks this before showing the popup menu; the trigger point is kept, the menu opens there. Swing consumes a
     * press that opens the menu before the mouse listeners see it, so that press is passed on to them from here.
     */
    @Override
    public java.awt.Point getPopupLocation(MouseEvent event) {
        Coordinate c = event != null ? getCoordinate(event.getX(), event.getY()) : getCentreCoordinate();
        popupMenuTriggerCoordinate = c;
        if (event != null && event.getID() == MouseEvent.MOUSE_PRESSED) {
            // A copy of the listener list is iterated, as in the mouse handler.
            new ArrayList<>(mouseListeners).forEach(l -> l.mousePressed(c.getLatitude(), c.getLongitude(), event));
        }
        // Null lets Swing open the menu at the event's own position.
        return null;
    }

    /** Empty clears. */
    public void setHighlightedAreas(List<GeoRectangle> areas) {
        highlightedAreas = new ArrayList<>(areas);
        repaint();
    }

    /** Draws the image centred on the coordinate. */
    public void drawImage(Graphics2D g2, BufferedImage image, Coordinate coordinate) {
        Point point = getPixelPoint(coordinate);
        // Offsetting by half the image size puts its middle on the coordinate.
        g2.drawImage(image, point.getX() - image.getWidth() / 2, point.getY() - image.getHeight() / 2, null);
    }

    public void drawLine(Graphics2D g2, Coordinate from, Coordinate to) {
        Point a = getPixelPoint(from);
        Point b = getPixelPoint(to);
        g2.drawLine(a.getX(), a.getY(), b.getX(), b.getY());
    }

    /** A polyline through the locations, leaving out points within sensitivity pixels of the last one kept. */
    public void drawLines(Graphics2D g2, List<Location> locations, int sensitivity) {
        int[] xs = new int[locations.size()];
        int[] ys = new int[locations.size()];
        int count = 0;
        for (int i = 0; i < locations.size(); i++) {
            Point point = getPixelPoint(locations.get(i));
            boolean last = i == locations.size() - 1;
            // The first and last points are always kept; with sensitivity 3, points 0, 1 and 5
            // pixels along keep 0 and 5 and skip 1.
            if (count == 0 || last || Math.hypot(point.getX() - xs[count - 1], point.getY() - ys[count - 1]) >= sensitivity) {
                xs[count] = point.getX();
                ys[count] = point.getY();
                count++;
            }
        }
        // Only the first count entries are drawn; an empty list draws nothing.
        g2.drawPolyline(xs, ys, count);
    }

    public void drawRectangle(Graphics2D g2, GeoRectangle rectangle) {
        Point a = getPixelPoint(rectangle.getTopLeft());
        Point b = getPixelPoint(rectangle.getBottomRight());
        // Width and height run from the top-left corner to the bottom-right corner in pixels.
        g2.drawRect(a.getX(), a.getY(), b.getX() - a.getX(), b.getY() - a.getY());
    }

    private void fillRectangle(Graphics2D g2, GeoRectangle rectangle) {
        Point a = getPixelPoint(rectangle.getTopLeft());
        Point b = getPixelPoint(rectangle.getBottomRight());
        g2.fillRect(a.getX(), a.getY(), b.getX() - a.getX(), b.getY() - a.getY());
    }

    private class MouseHandler extends MouseAdapter {
        /**
         * Last holds the previous press or drag point, and dragged marks a press that panned the
         * map.
         */
        private java.awt.Point last;
        private boolean dragged;

        @Override
        public void mousePressed(MouseEvent e) {
            last = e.getPoint();
            dragged = false;
            Coordinate c = getCoordinate(e.getX(), e.getY());
            new ArrayList<>(mouseListeners).forEach(l -> l.mousePressed(c.getLatitude(), c.getLongitude(), e));
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Only left-button drags pan, and only after a press has set last.
            if (!SwingUtilities.isLeftMouseButton(e) || last == null) {
                return;
            }
            int dx = e.getX() - last.x;
            int dy = e.getY() - last.y;
            // Moving last each event makes dx and dy the step since the previous event, not since
            // the press.
            last = e.getPoint();
            if (dx != 0 || dy != 0) {
                dragged = true;
                NavigationLocation location = navigationLocation;
                setNavigationLocation(TileGeometry.translateNavigation(location, TileGeometry.getSlippyTileFromNavigationLocation(location), dx, dy));
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // A press that panned the map is not reported as a click.
            if (dragged) {
                return;
            }
            Coordinate c = getCoordinate(e.getX(), e.getY());
            new ArrayList<>(mouseListeners).forEach(l -> l.mouseClicked(c.getLatitude(), c.getLongitude(), e));
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            Coordinate c = getCoordinate(e.getX(), e.getY());
            new ArrayList<>(mouseListeners).forEach(l -> l.mouseMoved(c.getLatitude(), c.getLongitude(), e));
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (e.getWheelRotation() != 0) {
                // Rolling the wheel away from the user (negative rotation) zooms in about the
                // pointer, and rolling toward the user zooms out, one level per event.
                zoomAbout(e.getX(), e.getY(), e.getWheelRotation() < 0 ? 1 : -1);
            }
        }
    }
}
