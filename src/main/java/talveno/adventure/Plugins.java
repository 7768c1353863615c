/*
 * Builds the application's plugin set and registers each plugin with the shared API object, in
 * list order. A fixed core set is always created. Four command-line parameters each add optional
 * plugins when they have any non-null value. Registration runs one plugin at a time and records a
 * timing mark after each success. A plugin that throws is reported through the API, and the
 * plugins after it still register.
 */
package talveno.adventure;

import java.util.ArrayList;
import java.util.List;

import talveno.CodeTimer;
import talveno.adventure.plugins.AddNewRoutePlugin;
import talveno.adventure.plugins.BookmarkPlugin;
import talveno.adventure.plugins.DistanceMeasurerPlugin;
import talveno.adventure.plugins.DistanceScalePlugin;
import talveno.adventure.plugins.ElevationLimitPlugin;
import talveno.adventure.plugins.ElvisElevationsPlugin;
import talveno.adventure.plugins.ExitApplicationPlugin;
import talveno.adventure.plugins.FrameTitlePlugin;
import talveno.adventure.plugins.FreightTrainAlarmPlugin;
import talveno.adventure.plugins.GPXPlugin;
import talveno.adventure.plugins.GotoCoordinatePlugin;
import talveno.adventure.plugins.ItineraryPlugin;
import talveno.adventure.plugins.LastLocationTrackerPlugin;
import talveno.adventure.plugins.LoadAndSavePlugin;
import talveno.adventure.plugins.MapEnhancementPlugin;
import talveno.adventure.plugins.OpenStreetMapWebsitePlugin;
import talveno.adventure.plugins.PointOfInterestSearchPlugin;
import talveno.adventure.plugins.PointsOfInterestBrowserPlugin;
import talveno.adventure.plugins.ProminencePlugin;
import talveno.adventure.plugins.RandomWalksPlugin;
import talveno.adventure.plugins.RouteActionsPlugin;
import talveno.adventure.plugins.RouteCompositionPlugin;
import talveno.adventure.plugins.SearchPlugin;
import talveno.adventure.plugins.Terrain3DPlugin;
import talveno.adventure.plugins.TileRefreshPlugin;
import talveno.adventure.plugins.UndoMenuPlugin;

public class Plugins
{
    public void registerPlugins(API api)
    {
        CodeTimer timer = new CodeTimer("Plugins");
        // A plugin's position in this list is its registration order, because the loop below walks
        // the list from front to back.
        List<AdventurePlugin> plugins = new ArrayList<>();
        plugins.add(new ItineraryPlugin());
        plugins.add(new DistanceMeasurerPlugin());
        plugins.add(new GotoCoordinatePlugin());
        plugins.add(new BookmarkPlugin());
        plugins.add(new SearchPlugin());
        plugins.add(new TileRefreshPlugin());
        plugins.add(new UndoMenuPlugin());
        plugins.add(new LastLocationTrackerPlugin());
        plugins.add(new LoadAndSavePlugin());
        plugins.add(new RouteActionsPlugin());
        plugins.add(new DistanceScalePlugin());
        plugins.add(new MapEnhancementPlugin());
        plugins.add(new RouteCompositionPlugin());
        plugins.add(new OpenStreetMapWebsitePlugin());
        plugins.add(new PointsOfInterestBrowserPlugin());
        plugins.add(new PointOfInterestSearchPlugin());
        plugins.add(new GPXPlugin());
        plugins.add(new AddNewRoutePlugin());
        plugins.add(new FrameTitlePlugin());
        plugins.add(new ElvisElevationsPlugin());

        // Only presence is tested here: any non-null value for the parameter enables the plugin,
        // whatever that value is.
        if (api.getCommandLineParameterValue("randomWalks") != null)
            plugins.add(new RandomWalksPlugin());
        // One parameter enables two plugins, and ElevationLimitPlugin is registered before
        // ProminencePlugin.
        if (api.getCommandLineParameterValue("prominencePlugins") != null) {
            plugins.add(new ElevationLimitPlugin());
            plugins.add(new ProminencePlugin());
        }
        if (api.getCommandLineParameterValue("freightTrainAlerter") != null)
            plugins.add(new FreightTrainAlarmPlugin());

        // This is added after the optional plugins above but before the terrain plugin, so when
        // terrain3D is given, Terrain3DPlugin registers last.
        plugins.add(new ExitApplicationPlugin());

        if (api.getCommandLineParameterValue("terrain3D") != null) {
            plugins.add(new Terrain3DPlugin());
        }

        // Marks the end of list construction, so each later mark measures one plugin's
        // registration on its own.
        timer.addTime("Init");
        for (AdventurePlugin plugin : plugins)
        {
            try
            {
                plugin.registerPlugin(api);
                // Reached only when registration returned normally, so a plugin that failed gets
                // no timing mark.
                timer.addTime(plugin.getClass().getCanonicalName());
            }
            catch (Exception e)
            {
                // The failure is printed, wrapped with the plugin's class name and passed to the
                // API, and then the loop continues. Only subclasses of Exception are caught, so an
                // Error thrown during registration still ends the loop.
                e.printStackTrace();
                api.notifyError(new RuntimeException("Plugin " + plugin.getClass().getName() + " could not be initialised: " + e.getMessage()));
            }
        }
    }

}
