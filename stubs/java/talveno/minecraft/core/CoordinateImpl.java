/*
 * Stand-in for talveno.minecraft.core.CoordinateImpl of the author's Terrain3D program (not available):
 * a latitude/longitude in degrees.
 */
package talveno.minecraft.core;

public class CoordinateImpl {
    private final double latitude;
    private final double longitude;

    public CoordinateImpl(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
