package talveno.osm.elevationsrtm;

/**
 * The samples of one tile: rows from north to south, each from west to east. Voids are -32768.
 */
public class ElevationBlock {
    private final int rowLength;
    private final short[] samples;

    ElevationBlock(int rowLength, short[] samples) {
        this.rowLength = rowLength;
        this.samples = samples;
    }

    public int getRowLengthInPoints() {
        return rowLength;
    }

    /**
     * x counts east from the west edge, y south from the north edge; (0,0) is the north-west sample.
     */
    public int getElevationAtIndex(int x, int y) {
        return samples[y * rowLength + x];
    }
}
