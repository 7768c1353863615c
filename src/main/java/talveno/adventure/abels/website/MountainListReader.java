/*
 * Parses a comma-separated mountain file into Mountain objects, one per line in file order, by
 * picking values from fixed column positions.
 */
package talveno.adventure.abels.website;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MountainListReader {

    public List<Mountain> readMountains(File file) throws IOException {
        List<Mountain> result = new ArrayList<>();

        // Every line is parsed, including the first, so a header row whose elevation column is not
        // an integer throws NumberFormatException.
        List<String> lines = Files.readLines(file, StandardCharsets.UTF_8);
        // Splits on every comma with no quote handling, so each line needs at least 20 fields
        // (index 19) or get throws IndexOutOfBoundsException.
        Splitter splitter = Splitter.on(',');
        for (String line: lines) {
            List<String> values = splitter.splitToList(line);
            String name = values.get(2);
            int elevation = Integer.parseInt(values.get(3));
            int prominence = Integer.parseInt(values.get(4));
            int points = Integer.parseInt(values.get(14));
            String latitude = values.get(0);
            // The parsed value is discarded; a non-numeric coordinate throws NumberFormatException
            // and aborts the whole read.
            Double.parseDouble(latitude); //test for number
            String longitude = values.get(1);
            Double.parseDouble(longitude); //test for number
            String region = values.get(9);
            // Only an exact, case-sensitive "Y" counts as having a GPX file; "y" or "yes" give
            // false.
            boolean hasGpx = values.get(16).equals("Y");
            Mountain mountain = new Mountain(name,elevation,prominence,points,latitude,longitude,region,hasGpx);
            mountain.setDistance(values.get(8));
            mountain.setOwnership(values.get(10));
            mountain.setLandName(values.get(11));
            mountain.setAccessMethod(values.get(12));
            mountain.setGeology(values.get(19));
            mountain.setGradient(values.get(6));
            mountain.setIsolation(values.get(7));
            // Column 8 is used here and also for setDistance, so both fields hold the same text.
            mountain.setDistanceFromSydney(values.get(8));
            mountain.setScore(values.get(13));
            mountain.setRank(Integer.parseInt(values.get(15)));
            result.add(mountain);
        }

        return result;
    }
}
