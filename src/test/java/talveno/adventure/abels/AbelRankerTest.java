/*
 * Writes a three-row abels CSV and runs AbelRanker on it. The ranked file written beside it must
 * hold name, elevation, mean rank and final position.
 */
package talveno.adventure.abels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbelRankerTest {

    @Test
    void ranksByElevationProminenceAndArea(@TempDir Path folder) throws Exception {
        // The ranked output is expected at this input name with "ranked.csv" appended.
        File input = folder.resolve("SydneyAbels.csv").toFile();
        Files.write(input.toPath(), List.of("Lat,Lng,Name,Elevation,Prominence",
                row("Alpha", 1020, 1000, 5000), row("Beta", 800, 300, 1200), row("Gamma", 600, 580, 900)));

        // Alpha's ranks 3, 3 and 1 average to 7/3, written as 2.3. Beta's 2, 1 and 2 give 1.7, and
        // Gamma's 1, 2 and 3 give 2.0, so the final positions run Alpha 1, Gamma 2, Beta 3.
        new AbelRanker().calculateRanks(input);

        // Elevation ranks 3/2/1, prominence 3/1/2, area 1/2/3 (smaller area ranks higher).
        assertEquals(List.of("Alpha,1020,2.3,1", "Beta,800,1.7,3", "Gamma,600,2.0,2"),
                Files.readAllLines(folder.resolve("SydneyAbels.csvranked.csv")));
    }

    /** 23 columns: 2 name, 3 elevation, 4 prominence, 7 separation, 22 area. */
    private static String row(String name, int elevation, int prominence, int area) {
        // Separation gets 2500 and the fifteen commas leave columns 8 to 21 empty, so area lands
        // in column 22.
        return "-33.7,150.6," + name + "," + elevation + "," + prominence + ",,,2500" + ",".repeat(15) + area;
    }
}
