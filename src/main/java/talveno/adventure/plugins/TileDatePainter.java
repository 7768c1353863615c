/*
 * Draws an optional overlay on the map panel showing tile outlines with the time each tile was
 * stored and its age in days. paintOnMap does nothing until setEnabled(true); once enabled it
 * first labels every slippy tile covering the visible panel with one dated line per enabled tile
 * source, then outlines in red each tile of the adventure's tile list with its cached file's
 * modification time. Both paths format through getDateString.
 */
package talveno.adventure.plugins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import talveno.adventure.AdventureSource;
import talveno.osm.GeoRectangle;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;
import talveno.osm.mappanel.TileGeometry;
import talveno.osm.slippymaps.SlippyFileCache;
import talveno.osm.slippymaps.SlippyTileNumber;
import talveno.osm.slippymaps.SlippyTileSource;

/**
 * This class draws the age of each file on-screen.
 */
class TileDatePainter implements MapPanelPainter {
    /**
     * Baseline of the OSM tile label in pixels below the tile's top-left corner; slippy labels
     * start at 25 and step down 14 per source.
     */
    private static final int YOFFSET_OSM = 12;
    private static final int YOFFSET_SLIPPY_TILES = 25;
    /**
     * Left at its default of false by the constructor, so the overlay starts hidden.
     */
    private boolean enabled;
    private AdventureSource adventureSource;
    private FileOSMTileCache fileOSMTileCache;
    private DateTimeFormatter dateTimeFormatter;

    public TileDatePainter(AdventureSource adventureSource, FileOSMTileCache fileOSMTileCache) {
        this.adventureSource = adventureSource;
        this.fileOSMTileCache = fileOSMTileCache;
        // Full month name and a 24-hour clock.
        dateTimeFormatter = DateTimeFormatter.ofPattern("dd MMMM yyyy HH:mm");
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
        if (!enabled) {
            return;
        }
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Slippy labels are drawn first, so red OSM outlines and text lie on top where they
        // overlap.
        drawSlippyTiles(g2, mapPanel);
        drawOSMTiles(g2, mapPanel);
    }

    private void drawSlippyTiles(Graphics2D g2, MapPanel mapPanel) {
        SlippyTileNumber topLeftTile = TileGeometry.getSlippyTileFromNavigationLocation(mapPanel.getNavigationLocation());
        // Bounds are inclusive and add one to the whole-tile count, covering tiles partly visible
        // at the right and bottom edges; a panel exactly 3 tiles wide checks x from 0 to 4.
        for (int x = 0; x <= mapPanel.getWidth() / TileGeometry.TILE_SIZE + 1; x++) {
            for (int y = 0; y <= mapPanel.getHeight() / TileGeometry.TILE_SIZE + 1; y++) {
                // Tile numbers that isLegalTileNumber rejects at this zoom are skipped.
                if (SlippyTileNumber.isLegalTileNumber(topLeftTile.getX() + x, topLeftTile.getY() + y,
                        topLeftTile.getZoom())) {
                    SlippyTileNumber tileNumber = new SlippyTileNumber(topLeftTile.getX() + x, topLeftTile.getY() + y, topLeftTile.getZoom());
                    g2.setColor(Color.BLACK);
                    GeoRectangle rectangle = tileNumber.getBounds().asGeoRectangle();
                    mapPanel.drawRectangle(g2, rectangle);
                    int yOffset = YOFFSET_SLIPPY_TILES;
                    // Width is measured between the projected corners, so the white label box
                    // scales with zoom.
                    int tileWidthInPixels = mapPanel.getPixelPoint(rectangle.getTopRight()).getX() - mapPanel.getPixelPoint(rectangle.getTopLeft()).getX();
                    for (SlippyTileSource slippyTileSource : mapPanel.getEnabledTileSources()) {
                        SlippyFileCache fileCache = slippyTileSource.getSlippyFileCache();
                        long downloadDate = fileCache.getDateAdded(tileNumber);
                        // A date of zero or less counts as not cached and leaves that source's
                        // line blank.
                        if (downloadDate > 0) {
                            String dateString = getDateString(downloadDate);
                            Point coordinate = mapPanel.getPixelPoint(rectangle.getTopLeft());
                            g2.setColor(Color.WHITE);
                            // The white box starts 2 px left and 10 px above the text baseline, is
                            // 13 px tall and 15 px narrower than the tile.
                            g2.fillRect(coordinate.getX() + 10 - 2, coordinate.getY() + yOffset - 10 - 1, tileWidthInPixels - 15, 13);
                            g2.setColor(Color.BLACK);
                            g2.drawString(slippyTileSource.getName() + " " + dateString, coordinate.getX() + 10, coordinate.getY() + yOffset);
                        }
                        // Advanced for every source, drawn or not, so each source keeps the same
                        // line position in every tile.
                        yOffset += 14;
                    }
                }
            }
        }
    }

    private void drawOSMTiles(Graphics2D g2, MapPanel mapPanel) {
        // Unlike the slippy loop, this covers every tile in the adventure's list, visible or not.
        for (SlippyTileNumber slippyTileNumber : adventureSource.getAdventure().getTileList()) {
            File file = fileOSMTileCache.getFile(slippyTileNumber);
            g2.setColor(Color.RED);
            GeoRectangle bounds = slippyTileNumber.getBounds().asGeoRectangle();
            mapPanel.drawRectangle(g2, bounds);
            String dateString = getDateString(file.lastModified());
            Point coordinate = mapPanel.getPixelPoint(bounds.getTopLeft());
            g2.drawString(dateString, coordinate.getX() + 10, coordinate.getY() + YOFFSET_OSM);
        }
    }

    private String getDateString(long dateStamp) {
        String dateText = dateTimeFormatter.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(dateStamp),
                TimeZone.getDefault().toZoneId()));
        long difference = System.currentTimeMillis() - dateStamp;
        // Truncating division by milliseconds per day: 36 hours ago gives 1, and a future
        // timestamp gives 0 or a negative count.
        int differenceInDays = (int) (difference / (1000 * 60 * 60 * 24));
        return dateText + " (" + differenceInDays + " days)";
    }
}
