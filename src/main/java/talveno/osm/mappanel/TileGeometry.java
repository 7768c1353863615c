package talveno.osm.mappanel;

import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Web Mercator geometry with 256 pixel tiles. "World pixels" count from the top-left of the world
 * (180W, 85.0511N) at a given zoom.
 */
public class TileGeometry {
    public static final int TILE_SIZE = 256;

    public static double worldX(double lng, int zoom) {
        return (lng + 180) / 360 * TILE_SIZE * (1L << zoom);
    }

    public static double worldY(double lat, int zoom) {
        double latRad = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * TILE_SIZE * (1L << zoom);
    }

    public static double lng(double worldX, int zoom) {
        return SlippyTileNumber.tileToLng(worldX / TILE_SIZE, zoom);
    }

    public static double lat(double worldY, int zoom) {
        return SlippyTileNumber.tileToLat(worldY / TILE_SIZE, zoom);
    }

    public static SlippyTileNumber getSlippyTileFromNavigationLocation(NavigationLocation location) {
        return SlippyTileNumber.getSlippyTileFromLatLng(location.getLat(), location.getLng(), location.getZoom());
    }

    /** The pixel offset of a point from the top-left corner of the view. Longitude first. */
    public Point getPoint(NavigationLocation location, double lng, double lat) {
        int zoom = location.getZoom();
        return new Point((int) Math.round(worldX(lng, zoom) - worldX(location.getLng(), zoom)),
                (int) Math.round(worldY(lat, zoom) - worldY(location.getLat(), zoom)));
    }

    /**
     * The view, at the zoom of tile, in which the top-left corner of location shows at pixel (dx, dy):
     * the map content moved right by dx and down by dy.
     */
    public static NavigationLocation translateNavigation(NavigationLocation location, SlippyTileNumber tile, int dx, int dy) {
        int zoom = tile.getZoom();
        return new NavigationLocation(lat(worldY(location.getLat(), zoom) - dy, zoom),
                lng(worldX(location.getLng(), zoom) - dx, zoom), zoom);
    }
}
