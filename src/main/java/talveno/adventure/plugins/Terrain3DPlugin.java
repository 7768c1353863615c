package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.AdventureSource;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.ApplicationShutdownEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.RouteAddedEvent;
import talveno.adventure.events.RouteDeletedEvent;
import talveno.minecraft.core.CloudElevationRepositoryFactory;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.osm.Coordinate;

/**
 * Optional plugin (-terrain3D). Shows the routes of the adventure and the waypoints of the Coordinates tab as
 * markers in the 3D terrain, and keeps them in step as routes are added, changed and deleted. The terrain covers
 * NSW, with its heights from the ELVIS tiles in the Terrain3D cache folder.
 */
public class Terrain3DPlugin implements AdventurePlugin {
    /**
     * The area CommonLocations.isInNsw accepts: south, west, width, height in degrees.
     */
    private static final GeoRectangle AREA = new GeoRectangle(-37.5, 141, 13, 9.3);
    private static final double METRES_PER_BLOCK = 10;

    private AdventureSource adventureSource;
    private Supplier<Collection<Coordinate>> waypoints;
    private Terrain3D terrain3D;
    private Terrain3DSync terrain3DSync;

    @Override
    public void registerPlugin(API api) {
        ElevationRepository elevationRepository;
        try {
            elevationRepository = new CloudElevationRepositoryFactory("bluemountains", Terrain3D.getCacheFolder(), new AwtImageReader(3), 1).getElevationRepository();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        start(api.getAdventureSource(), () -> {
            List<Coordinate> result = new ArrayList<>();
            for (CoordinateLoaderPlugin.DisplayedCoordinate displayedCoordinate : api.getCoordinateLoaderPlugin().getLocations()) {
                result.add(displayedCoordinate.asLocation());
            }
            return result;
        }, elevationRepository);
        api.registerEventListener(this);
    }

    /**
     * Creates the terrain and shows the current routes; the events must then reach this plugin.
     */
    void start(AdventureSource adventureSource, Supplier<Collection<Coordinate>> waypoints, ElevationRepository elevationRepository) {
        this.adventureSource = adventureSource;
        this.waypoints = waypoints;
        terrain3D = new Terrain3D(new World(AREA, METRES_PER_BLOCK, elevationRepository));
        terrain3DSync = new Terrain3DSync(terrain3D);
        syncRoutes();
    }

    Terrain3D getTerrain3D() {
        return terrain3D;
    }

    @Subscribe
    public void handleRouteAdded(RouteAddedEvent event) {
        syncRoutes();
    }

    @Subscribe
    public void handleRouteDeleted(RouteDeletedEvent event) {
        syncRoutes();
    }

    @Subscribe
    public void handleAdventureChanged(AdventureChangedEvent event) {
        syncRoutes();
    }

    @Subscribe
    public void handleNewAdventure(NewAdventureEvent event) {
        syncRoutes();
    }

    @Subscribe
    public synchronized void handleApplicationShutdown(ApplicationShutdownEvent event) {
        terrain3DSync.dispose();
        terrain3D.stop();
        // later events find no terrain and change nothing
        terrain3D = null;
    }

    private synchronized void syncRoutes() {
        if (terrain3D == null) {
            return;
        }
        World world = terrain3D.getWorld();
        Point topLeft = world.translateGPSToWorldCoordinate(new CoordinateImpl(AREA.getLatitude() + AREA.getHeight(), AREA.getLongitude()));
        Point bottomRight = world.translateGPSToWorldCoordinate(new CoordinateImpl(AREA.getLatitude(), AREA.getLongitude() + AREA.getWidth()));
        terrain3DSync.syncRoutes(world, adventureSource.getAdventure().getRoutes(), waypoints.get(), topLeft, bottomRight);
    }
}
