/*
 * Checks that a coordinate in the southern and western hemispheres floors to the tile's south-west
 * integer corner (-33.2 to -34, -70.4 to -71) and prints with hemisphere letters and zero-padded
 * degrees.
 */
package talveno.osm.elevationsrtm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import talveno.osm.CoordinateImpl;

class TilePointTest {

    @Test
    void southWestCoordinateFloorsToTheTileCorner() {
        TilePoint tilePoint = TilePoint.calculateTilePoint(new CoordinateImpl(-33.2, -70.4));

        assertEquals(new TilePoint(-34, -71), tilePoint);
        assertEquals("S34W071", tilePoint.toString());
    }
}
