/*
 * Stand-in for talveno.minecraft.core.GeoRectangle of the author's Terrain3D program (not available):
 * an area given by its south-west corner and its size, all in degrees.
 */
package talveno.minecraft.core;

public class GeoRectangle {
    private final double latitude;
    private final double longitude;
    private final double width;
    private final double height;

    /**
     * South latitude, west longitude, width in degrees of longitude, height in degrees of latitude.
     */
    public GeoRectangle(double latitude, double longitude, double width, double height) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.width = width;
        this.height = height;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
