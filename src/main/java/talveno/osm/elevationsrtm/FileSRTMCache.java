package talveno.osm.elevationsrtm;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Tiles on disk as plain .hgt files (n x n signed 16-bit big-endian samples) named like S34E151.hgt.
 */
public class FileSRTMCache {
    private final File directory;
    private final int pointsPerSide;

    public FileSRTMCache(File directory, int pointsPerSide) {
        this.directory = directory;
        this.pointsPerSide = pointsPerSide;
    }

    /**
     * Null when the tile is not on disk (or the file is not a tile of this size).
     */
    public ElevationBlock get(TilePoint tilePoint) {
        if (!contains(tilePoint)) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(getFile(tilePoint).toPath());
            short[] samples = new short[pointsPerSide * pointsPerSide];
            ByteBuffer.wrap(bytes).asShortBuffer().get(samples);
            return new ElevationBlock(pointsPerSide, samples);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    boolean contains(TilePoint tilePoint) {
        File file = getFile(tilePoint);
        return file.isFile() && file.length() == getTileSizeInBytes();
    }

    int getPointsPerSide() {
        return pointsPerSide;
    }

    /**
     * Writes through a temporary file, so readers never see half a tile.
     */
    void store(TilePoint tilePoint, byte[] hgt) throws IOException {
        if (hgt.length != getTileSizeInBytes()) {
            throw new IOException("Tile " + tilePoint + " has " + hgt.length + " bytes, expected " + getTileSizeInBytes());
        }
        Files.createDirectories(directory.toPath());
        Path temporary = Files.createTempFile(directory.toPath(), tilePoint.toString(), ".part");
        Files.write(temporary, hgt);
        Files.move(temporary, getFile(tilePoint).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private long getTileSizeInBytes() {
        return 2L * pointsPerSide * pointsPerSide;
    }

    private File getFile(TilePoint tilePoint) {
        return new File(directory, tilePoint + ".hgt");
    }
}
