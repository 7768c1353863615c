/*
 * Stand-in for talveno.minecraft.terrain3d.Translate of the author's Terrain3D program (not available): converts
 * the map library's coordinates into the Terrain3D ones.
 */
package talveno.minecraft.terrain3d;

import talveno.minecraft.core.CoordinateImpl;
import talveno.osm.Coordinate;

public class Translate {
    public static CoordinateImpl fromOsm(Coordinate coordinate) {
        return new CoordinateImpl(coordinate.getLatitude(), coordinate.getLongitude());
    }
}
