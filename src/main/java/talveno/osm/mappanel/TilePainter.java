package talveno.osm.mappanel;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import talveno.osm.slippymaps.SlippyTileNumber;
import talveno.osm.slippymaps.SlippyTileSource;

/**
 * Paints the tiles of one source over an area whose top-left corner is a NavigationLocation. Beyond
 * the source's maximum zoom, the part of the covering tile at that zoom is drawn enlarged.
 */
public class TilePainter {
    private final int tileW;
    private final int tileH;
    private final SlippyTileSource source;

    public TilePainter(int tileW, int tileH, SlippyTileSource source) {
        this.tileW = tileW;
        this.tileH = tileH;
        this.source = source;
    }

    public SlippyTileSource getSource() {
        return source;
    }

    /** The image of a tile of the source, or null to leave it blank. This one waits for it. */
    protected BufferedImage getImage(SlippyTileNumber tile) {
        BufferedImage image = source.getCachedTile(tile);
        return image != null ? image : source.loadTile(tile, false);
    }

    public void paintMap(NavigationLocation location, Graphics2D g, int width, int height, float opacity) {
        int zoom = location.getZoom();
        int sourceZoom = Math.min(zoom, source.getMaxZoom());
        int scale = 1 << (zoom - sourceZoom);
        int n = 1 << zoom;
        double originX = TileGeometry.worldX(location.getLng(), zoom) / TileGeometry.TILE_SIZE;
        double originY = TileGeometry.worldY(location.getLat(), zoom) / TileGeometry.TILE_SIZE;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        for (int ty = (int) Math.floor(originY); ty < originY + (double) height / tileH; ty++) {
            if (ty < 0 || ty >= n) {
                continue;
            }
            for (int tx = (int) Math.floor(originX); tx < originX + (double) width / tileW; tx++) {
                // Columns repeat around the world
                int x = Math.floorMod(tx, n);
                BufferedImage image = getImage(new SlippyTileNumber(x / scale, ty / scale, sourceZoom));
                if (image == null) {
                    continue;
                }
                int px = (int) Math.round((tx - originX) * tileW);
                int py = (int) Math.round((ty - originY) * tileH);
                int sw = image.getWidth() / scale;
                int sh = image.getHeight() / scale;
                int sx = x % scale * sw;
                int sy = ty % scale * sh;
                g2.drawImage(image, px, py, px + tileW, py + tileH, sx, sy, sx + sw, sy + sh, null);
            }
        }
        g2.dispose();
    }
}
