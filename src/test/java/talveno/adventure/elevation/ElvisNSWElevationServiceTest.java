package talveno.adventure.elevation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.CloudElevationRepositoryFactory;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.osm.CoordinateImpl;

class ElvisNSWElevationServiceTest {

    @Test
    void answersFromTheLocalGridAndPendsForATileNotThere(@TempDir File cacheFolder) throws IOException {
        File dataset = new File(cacheFolder, "bluemountains");
        dataset.mkdirs();
        // tile 1503_-338: longitude 150.3 to 150.4, latitude -33.8 to -33.7, as 2 x 2 cells of 0.05 degree
        Files.writeString(new File(dataset, "1503_-338.asc").toPath(),
                "ncols 2\nnrows 2\nxllcorner 150.3\nyllcorner -33.8\ncellsize 0.05\nNODATA_value -9999\n100 200\n300 400\n");
        ElvisNSWElevationService service = new ElvisNSWElevationService(
                new CloudElevationRepositoryFactory("bluemountains", cacheFolder, new AwtImageReader(3), 1).getElevationRepository());

        assertEquals(200, service.getElevation(new CoordinateImpl(-33.72, 150.38)));
        assertEquals(300, service.getElevation(new CoordinateImpl(-33.78, 150.32)));
        assertEquals(-2000, service.getElevation(new CoordinateImpl(-33.65, 150.35)));
    }
}
