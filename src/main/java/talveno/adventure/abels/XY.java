package talveno.adventure.abels;

/**
 * A cell position in the elevation grid.
 */
public class XY {
    final int x;
    final int y;

    public XY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
