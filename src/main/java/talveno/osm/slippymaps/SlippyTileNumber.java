/*
 * Identifies one tile by column, row and zoom, and converts between latitude/longitude and tile
 * coordinates with the Web Mercator formulas. Fractional tile coordinates name positions inside a
 * tile, which is how TileGeometry uses them for pixel math. Equal numbers compare and hash alike,
 * so tiles work as map keys.
 */
package talveno.osm.slippymaps;

import talveno.osm.GeoRectangle;

/** A tile of the standard OSM "slippy map" numbering: x from the west (180W), y from the north (85.0511N). */
public class SlippyTileNumber {

    private final int x;
    private final int y;
    private final int zoom;

    public SlippyTileNumber(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    public Bounds getBounds() {
        // Rows count down from the north, so row y+1 gives the south edge and column x+1 gives the
        // east edge.
        return new Bounds(tileToLat(y + 1, zoom), tileToLng(x, zoom), tileToLat(y, zoom), tileToLng(x + 1, zoom));
    }

    public static SlippyTileNumber getSlippyTileFromLatLng(double lat, double lng, int zoom) {
        int n = 1 << zoom;
        // At zoom 1 (n = 2), longitude 0 gives 180/360*2 = 1, which is column 1.
        int x = (int) Math.floor((lng + 180) / 360 * n);
        double latRad = Math.toRadians(lat);
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
        // Clamping puts longitude 180 and latitudes beyond the Mercator limit into the edge tiles
        // instead of outside the range.
        return new SlippyTileNumber(Math.max(0, Math.min(n - 1, x)), Math.max(0, Math.min(n - 1, y)), zoom);
    }

    public static boolean isLegalTileNumber(int x, int y, int zoom) {
        // The limit zoom < 31 keeps 1 << zoom a positive int.
        return zoom >= 0 && zoom < 31 && x >= 0 && y >= 0 && x < (1 << zoom) && y < (1 << zoom);
    }

    /** Longitude of the west edge of tile column x. */
    public static double tileToLng(double x, int zoom) {
        return x / (1 << zoom) * 360 - 180;
    }

    /** Latitude of the north edge of tile row y. */
    public static double tileToLat(double y, int zoom) {
        // This inverts the row formula: y = 0 gives about 85.0511N, and y = 2^zoom/2 gives sinh(0)
        // = 0, the equator.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / (1 << zoom)))));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SlippyTileNumber t && t.x == x && t.y == y && t.zoom == zoom;
    }

    @Override
    public int hashCode() {
        return (zoom * 31 + x) * 31 + y;
    }

    @Override
    public String toString() {
        return zoom + "/" + x + "/" + y;
    }

    /** The latitude/longitude bounds of a tile. */
    public static class Bounds {
        private final double south, west, north, east;

        Bounds(double south, double west, double north, double east) {
            this.south = south;
            this.west = west;
            this.north = north;
            this.east = east;
        }

        public GeoRectangle asGeoRectangle() {
            return new GeoRectangle(south, west, east - west, north - south);
        }
    }
}
