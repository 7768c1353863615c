/*
 * Writes a small OSM XML file holding three peak nodes and a cafe, builds an AbelNamer from it,
 * and checks which peak it picks near a point, how many peaks it keeps, and that a distant point
 * finds none.
 */
package talveno.adventure.abels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.osm.CoordinateImpl;
import talveno.osm.Location;

class AbelNamerTest {

    @Test
    void findsNearestNamedPeakFromOsmFile(@TempDir Path folder) throws Exception {
        File file = folder.resolve("peaks.xml").toFile();
        Files.writeString(file.toPath(), "<osm>"
                + "<node id='1' lat='-33.700' lon='150.600'><tag k='natural' v='peak'/><tag k='name' v='Far Peak'/></node>"
                + "<node id='2' lat='-33.702' lon='150.600'><tag k='natural' v='peak'/><tag k='name' v='Near Peak'/></node>"
                + "<node id='3' lat='-33.703' lon='150.600'><tag k='natural' v='peak'/></node>"
                + "<node id='4' lat='-33.703' lon='150.600'><tag k='amenity' v='cafe'/><tag k='name' v='Cafe'/></node>"
                + "</osm>");
        AbelNamer namer = new AbelNamer(file);

        // The unnamed node 3 lies only 0.0002 degrees away against 0.0008 for Near Peak, yet the
        // test expects Near Peak, so only named peaks may be chosen.
        Location peak = namer.getNearbyPeak(new CoordinateImpl(-33.7028, 150.6));
        assertEquals("Near Peak", peak.getTagValue("name"));
        assertEquals(3, namer.getAllPeaks().size());
        // The returned location must be the same object that is held in the peak list.
        assertTrue(namer.getAllPeaks().stream().anyMatch(p -> p == peak));
        // This point is about 0.1 degree, roughly 11 km, south of every node.
        assertNull(namer.getNearbyPeak(new CoordinateImpl(-33.8, 150.6)));
    }
}
