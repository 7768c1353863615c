/*
 * Immutable integer pixel position, the type TileGeometry.getPoint returns for offsets from a
 * view's top-left corner.
 */
package talveno.osm.mappanel;

/** A pixel position. */
public class Point {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Euclidean distance in pixels, so (0,0) to (3,4) gives 5.0.
     */
    public double distance(Point other) {
        return Math.hypot(x - other.x, y - other.y);
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
