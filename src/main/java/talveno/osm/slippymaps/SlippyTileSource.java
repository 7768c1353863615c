package talveno.osm.slippymaps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import talveno.osm.mappanel.TileDownloadListener;

/** One map layer: tiles kept in RAM, then on disk, then fetched from the network. */
public class SlippyTileSource {
    private final String name;
    private final SlippyFileCache fileCache;
    private final InternetSlippyTileFetcher fetcher;
    private final TileDownloadListener downloadListener;
    private final int maxZoom;
    private final Map<SlippyTileNumber, BufferedImage> ram;

    public SlippyTileSource(SlippyFileCache fileCache, int ramTiles, InternetSlippyTileFetcher fetcher, TileDownloadListener downloadListener, int maxZoom) {
        this(fetcher.getClass().getSimpleName(), fileCache, ramTiles, fetcher, downloadListener, maxZoom);
    }

    /** downloadListener, when not null, hears of each network fetch, on the fetching thread. */
    public SlippyTileSource(String name, SlippyFileCache fileCache, int ramTiles, InternetSlippyTileFetcher fetcher, TileDownloadListener downloadListener, int maxZoom) {
        this.name = name;
        this.fileCache = fileCache;
        this.fetcher = fetcher;
        this.downloadListener = downloadListener;
        this.maxZoom = maxZoom;
        this.ram = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<SlippyTileNumber, BufferedImage> eldest) {
                return size() > ramTiles;
            }
        };
    }

    public String getName() {
        return name;
    }

    public SlippyFileCache getSlippyFileCache() {
        return fileCache;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    /** The tile if it is held in RAM, otherwise null. */
    public BufferedImage getCachedTile(SlippyTileNumber tile) {
        synchronized (ram) {
            return ram.get(tile);
        }
    }

    /**
     * Reads the tile from disk, or (when not there or refresh is set) fetches and stores it. Blocks.
     * Returns null when the tile cannot be had.
     */
    public BufferedImage loadTile(SlippyTileNumber tile, boolean refresh) {
        byte[] data = refresh ? null : fileCache.get(tile);
        BufferedImage image = data == null ? null : readImage(data);
        if (image == null) {
            try (InputStream in = fetcher.getTile(tile)) {
                data = in == null ? null : in.readAllBytes();
                image = data == null ? null : readImage(data);
                if (image == null) {
                    throw new IOException("No image for tile " + tile);
                }
                fileCache.put(tile, data);
                if (downloadListener != null) {
                    downloadListener.tileDownloaded(tile);
                }
            } catch (IOException e) {
                if (downloadListener != null) {
                    downloadListener.downloadFailed(tile);
                }
                return null;
            }
        }
        synchronized (ram) {
            ram.put(tile, image);
        }
        return image;
    }

    private static BufferedImage readImage(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }
}
