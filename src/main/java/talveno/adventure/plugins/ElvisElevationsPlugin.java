/*
 * Optionally installs a cloud-backed elevation service as both the precise and the smooth
 * elevation source. It runs only when the Terrain3D cache folder already exists or the
 * elvisElevationService command-line parameter is given. Setup happens on a daemon thread, so the
 * services are replaced some time after registerPlugin returns. An IOException during setup leaves
 * the services that were already set unchanged.
 */
package talveno.adventure.plugins;

import java.io.File;
import java.io.IOException;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.elevation.ElvisNSWElevationService;
import talveno.minecraft.core.CloudElevationRepositoryFactory;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.osm.elevation.ElevationService;

public class ElvisElevationsPlugin implements AdventurePlugin {
    @Override
    public void registerPlugin(API api) {
        File cacheFolder = Terrain3D.getCacheFolder();
        if (!cacheFolder.exists() && api.getCommandLineParameterValue("elvisElevationService") == null) {
            // no folder has been setup and program has not been started with the special parameter,
            // so don't use this service
            return;
        }

        // initialise on a daemon thread so registration doesn't wait for it
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                initialise(api, cacheFolder);
            }
        });
        // As a daemon, the thread does not keep the JVM running if setup is still in progress at
        // exit.
        thread.setDaemon(true);
        thread.start();
    }

    private void initialise(API api, File cacheFolder) {
        try {
            // If building the repository throws an IOException, neither setter below runs.
            ElevationRepository elevationRepository = new CloudElevationRepositoryFactory("bluemountains", cacheFolder, new AwtImageReader(3), 1).getElevationRepository();
            ElevationService elevationService = new ElvisNSWElevationService(elevationRepository);
            // The same instance serves as both the precise and the smooth source, and both setters
            // are called from this background thread rather than the Swing event thread.
            api.setElevationServicePrecise(elevationService);
            api.setElevationServiceSmooth(elevationService);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
