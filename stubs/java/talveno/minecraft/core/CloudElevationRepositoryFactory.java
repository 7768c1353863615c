/*
 * Stand-in for talveno.minecraft.core.CloudElevationRepositoryFactory of the author's Terrain3D program (not
 * available), which connects to the ELVIS cloud store. This one gives a repository that reads the grid files of
 * the data set from the folder <cacheFolder>/<dataset>; the image reader and the last number only matter to the
 * real cloud download and are not used here.
 */
package talveno.minecraft.core;

import java.io.File;
import java.io.IOException;

import talveno.minecraft.terrain3d.AwtImageReader;

public class CloudElevationRepositoryFactory {
    private final File datasetFolder;

    public CloudElevationRepositoryFactory(String dataset, File cacheFolder, AwtImageReader imageReader, int setting) {
        this.datasetFolder = new File(cacheFolder, dataset);
    }

    public ElevationRepository getElevationRepository() throws IOException {
        if (datasetFolder.exists() && !datasetFolder.isDirectory()) {
            throw new IOException(datasetFolder + " is not a folder");
        }
        return new ElevationRepository(datasetFolder);
    }
}
