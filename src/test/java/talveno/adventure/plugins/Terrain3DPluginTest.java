/*
 * Checks that the 3D terrain view's marker node follows the adventure's routes. The test builds an
 * elevation repository cached in a temporary folder, swaps WalkMeasurements' static primary
 * elevation service for one over that repository by reflection, and puts the old one back
 * afterwards. checkMarkers starts the plugin with one waypoint, registers it on a Guava event bus,
 * adds and removes a route, and counts the children of the scene's first node. After an
 * ApplicationShutdownEvent the scene is empty and an added route no longer changes the markers.
 */
package talveno.adventure.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.eventbus.EventBus;
import com.jme3.scene.Node;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.adventure.ChangeHistory;
import talveno.adventure.MobilityType;
import talveno.adventure.Route;
import talveno.adventure.WalkCompiler;
import talveno.adventure.WalkMeasurements;
import talveno.adventure.elevation.ElvisNSWElevationService;
import talveno.adventure.events.ApplicationShutdownEvent;
import talveno.minecraft.core.CloudElevationRepositoryFactory;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;

class Terrain3DPluginTest {

    @Test
    void routeMarkersFollowTheRoutesOfTheAdventure(@TempDir File cacheFolder) throws Exception {
        ElevationRepository elevationRepository = new CloudElevationRepositoryFactory("bluemountains", cacheFolder,
                new AwtImageReader(3), 1).getElevationRepository();
        // a new route is measured with the elevation service the API sets up at start
        Field elevationServicePrimary = WalkMeasurements.class.getDeclaredField("elevationServicePrimary");
        elevationServicePrimary.setAccessible(true);
        Object previous = elevationServicePrimary.get(null);
        elevationServicePrimary.set(null, new ElvisNSWElevationService(elevationRepository));
        try {
            checkMarkers(elevationRepository);
        } finally {
            // Restored in finally, so later tests see the original service even if the checks
            // fail.
            elevationServicePrimary.set(null, previous);
        }
    }

    private void checkMarkers(ElevationRepository elevationRepository) {
        EventBus eventBus = new EventBus();
        AdventureSource adventureSource = new AdventureSource(eventBus);
        Adventure adventure = new Adventure(MobilityType.WALKING);
        adventureSource.setAdventure(adventure);
        Terrain3DPlugin plugin = new Terrain3DPlugin();
        // The supplier gives the single waypoint, the one marker present before any route exists.
        plugin.start(adventureSource, () -> List.of(new Location(-33.6, 150.5)), elevationRepository);
        // Registered after start(), so the shutdown event posted below reaches the plugin.
        eventBus.register(plugin);
        Node scene = plugin.getTerrain3D().getRootNode();
        // The root node's first child is taken to be the marker node.
        Node markers = (Node) scene.getChild(0);
        assertEquals(1, markers.getQuantity(), "the waypoint");

        // a street due east, about 90 m: its blocks are drawn from the start, every second one
        Location start = new Location(-33.7, 150.3);
        Location end = new Location(-33.7, 150.301);
        Street street = new Street();
        street.setStartAndEndLocation(start, end);
        // A one-street walk over the adventure's own graph; the same walk is added as a route
        // twice below.
        Walk walk = new Walk(adventure.getOsmGraph(), List.of(street), null, 0);
        Route route = adventure.addNewRoute(new WalkCompiler(adventure.getStreetMap(), adventure, walk,
                new ChangeHistory(adventure.getOsmGraph())), "east");
        World world = plugin.getTerrain3D().getWorld();
        // The inclusive count of world blocks between the street's ends along x.
        int blocks = world.translateGPSToWorldCoordinate(Translate.fromOsm(end)).getX()
                - world.translateGPSToWorldCoordinate(Translate.fromOsm(start)).getX() + 1;
        // The waypoint plus every second block from the start: with 9 blocks, blocks 0, 2, 4, 6
        // and 8 are marked, 1 + (9 + 1) / 2 = 6.
        assertEquals(1 + (blocks + 1) / 2, markers.getQuantity());

        // Removing the route drops its markers and leaves only the waypoint.
        adventure.removeRoute(route);
        assertEquals(1, markers.getQuantity());

        // A plain Guava EventBus delivers on the posting thread, so the plugin has handled the
        // shutdown before the next line runs.
        eventBus.post(new ApplicationShutdownEvent());
        adventure.addNewRoute(new WalkCompiler(adventure.getStreetMap(), adventure, walk,
                new ChangeHistory(adventure.getOsmGraph())), "after the end");
        // The root node has no children left after shutdown.
        assertEquals(0, scene.getQuantity(), "the scene is emptied");
        assertEquals(1, markers.getQuantity(), "and no longer kept in step");
    }
}
