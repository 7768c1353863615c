/*
 * Keeps tile image bytes as one file per tile in a directory tree under a single root. Any read
 * error yields null, as if the tile were not cached, and write errors are only printed to standard
 * error.
 */
package talveno.osm.slippymaps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Tiles stored as dir/zoom/x/y.png. */
public class DiskSlippyFileCache implements SlippyFileCache {
    private final File dir;

    public DiskSlippyFileCache(File dir) {
        this.dir = dir;
    }

    private File getFile(SlippyTileNumber tile) {
        // Tile 3/5/2 maps to dir/3/5/2.png; put creates the zoom and column directories when they
        // are missing.
        return new File(dir, tile.getZoom() + File.separator + tile.getX() + File.separator + tile.getY() + ".png");
    }

    @Override
    public byte[] get(SlippyTileNumber tile) {
        try {
            return Files.readAllBytes(getFile(tile).toPath());
        } catch (IOException e) {
            // A missing or unreadable file counts as not cached, as the interface requires.
            return null;
        }
    }

    @Override
    public void put(SlippyTileNumber tile, byte[] data) {
        File file = getFile(tile);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            // Written aside and moved in place, so a reader never sees half a file
            File temp = File.createTempFile("tile", ".tmp", file.getParentFile());
            Files.write(temp.toPath(), data);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("Could not cache tile " + tile + ": " + e);
        }
    }

    @Override
    public long getDateAdded(SlippyTileNumber tile) {
        // File.lastModified gives 0 for an absent file, which matches the interface's not-cached
        // value.
        return getFile(tile).lastModified();
    }
}
