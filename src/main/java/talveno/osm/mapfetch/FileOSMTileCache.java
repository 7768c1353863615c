package talveno.osm.mapfetch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * OpenStreetMap XML of whole slippy map tiles, one file a tile in a folder.
 */
public class FileOSMTileCache {
    private final File folder;

    public FileOSMTileCache(File folder) {
        this.folder = folder;
    }

    public boolean hasTile(SlippyTileNumber tile) {
        return getFile(tile).isFile();
    }

    /**
     * The file the tile is kept in, which may not exist yet.
     */
    public File getFile(SlippyTileNumber tile) {
        return new File(folder, tile.getZoom() + "_" + tile.getX() + "_" + tile.getY() + ".osm");
    }

    /**
     * Stores the XML, replacing any older copy of the tile. It is written to a temporary file first,
     * so a failed write never leaves half a tile in the cache.
     */
    public File addTile(SlippyTileNumber tile, String xml) throws IOException {
        File file = getFile(tile);
        File temporary = new File(folder, file.getName() + ".part");
        Files.writeString(temporary.toPath(), xml, StandardCharsets.UTF_8);
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    public InputStream getOSMDataAsStream(SlippyTileNumber tile) throws IOException {
        return new BufferedInputStream(new FileInputStream(getFile(tile)));
    }
}
