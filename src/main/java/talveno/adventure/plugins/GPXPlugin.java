/*
 * Adds a File menu entry that imports a GPX file chosen by the user into the current adventure.
 * Waypoints become vertices of the street map and rows in the coordinate loader plugin. Each track
 * and each route is cut into chained streets, wrapped in a Walk and a WalkCompiler, and added as a
 * new named route. registerPlugin must run first, because it stores the API and the precise
 * elevation service that the import uses. After a successful import the map scrolls to the first
 * added route, and tracks are added before routes.
 */
package talveno.adventure.plugins;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

import nu.xom.Element;
import nu.xom.ParsingException;

import org.jgrapht.Graph;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.ChangeHistory;
import talveno.adventure.GPXReader;
import talveno.adventure.Route;
import talveno.adventure.StreetMap;
import talveno.adventure.WalkCompiler;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;

public class GPXPlugin implements AdventurePlugin {
    private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

    /**
     * Maximum number of locations per street when a track or route is split. Neighbouring streets
     * share one location, so each street after the first adds at most nine new points.
     */
    public static final int LOCATIONS_PER_STREET = 10;
    private ElevationService elevationService;
    private API api;

    @Override
    public void registerPlugin(API api) {
        this.api = api;
        api.addMenuItem(API.MenuType.FILE, new JMenuItem(getImportGPXAction()));
        elevationService = api.getElevationServicePrecise();
    }

    private Action getImportGPXAction() {
        return new AbstractAction("Import GPX...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Get GPX file from user
                File gpxFile = chooseGPXFile(api.getTopLevelWindow(), api.getUserPreferencesService().getSaveFolder());
                // A cancelled dialog yields null, so nothing is read or changed.
                if (gpxFile == null) {
                    return;
                }

                List<Route> addedRoutes = new ArrayList<>();

                try {
                    Element rootElement = GPXReader.getRootElement(gpxFile);

                    // Add waypoints to the map
                    List<Location> waypoints = GPXReader.getWayPoints(rootElement);
                    addWaypointsToStreetMap(waypoints);

                    /// Add waypoints to coordinate list

                    addWaypointsToCoordinateList(waypoints);

                    // Add tracks to Adventure as routes
                    addedRoutes.addAll(getTracks(rootElement));

                    // Add routes to Adventure as routes

                    addedRoutes.addAll(getRoutes(rootElement));
                } catch (IOException | ParsingException e1) {
                    // A read or parse failure stops the import, but any waypoints and routes
                    // already added to the adventure stay, and no scroll happens.
                    api.notifyError(e1);
                    return;
                }

                // Tracks are added before routes, so if there is any track the view goes to the
                // first track. With neither tracks nor routes, the view is left alone.
                if (!addedRoutes.isEmpty()) {
                    api.scrollToRoute(addedRoutes.get(0));
                }
            }
        };
    }

    private void addWaypointsToStreetMap(Collection<Location> waypoints) {
        for (Location location : waypoints) {
            api.getAdventure().getStreetMap().addVertex(location);
        }
    }

    private void addWaypointsToCoordinateList(Collection<Location> wayPoints) {
        for (Location waypoint : wayPoints) {
            int elevation = elevationService.getElevation(waypoint);
            // Elevations below zero are clamped to 0 before the row is added.
            if (elevation < 0) {
                elevation = 0;
            }
            // The waypoint's name tag serves as the coordinate's label and is also passed as the
            // row's label. The 0.0 and the MEDIUM colour are the same for every waypoint.
            CoordinateLoaderPlugin.DisplayedCoordinate displayedCoordinate
                    = new CoordinateLoaderPlugin.DisplayedCoordinate(waypoint,
                    waypoint.getTagValue("name"), 0.0,
                    CoordinateLoaderPlugin.CoordinateColour.MEDIUM);
            api.getCoordinateLoaderPlugin().addRow(displayedCoordinate,
                    elevation, displayedCoordinate.label);
        }

    }

    private List<Route> getTracks(Element rootElement) {
        // The fallback number counts every track, named or not, so an unnamed third track is
        // called "Track #3". Routes keep a separate counter in getRoutes.
        int trackNumber = 1;
        List<Route> result = new ArrayList<>();
        for (Element trackElement : GPXReader.getChildElements(rootElement, "trk")) {
            List<Location> locations
                    = GPXReader.getCoordinatesFromGPXTrack(trackElement);
            WalkCompiler walkCompiler = createWalkCompiler(api, locations);
            String trackName = "Track #" + trackNumber;
            trackNumber++;
            Element nameElement = GPXReader.getFirstChildElement(trackElement, "name");
            if (nameElement != null) {
                trackName = nameElement.getValue();
            }
            result.add(api.getAdventure().addNewRoute(walkCompiler, trackName));
        }
        return result;
    }

    private List<Route> getRoutes(Element rootElement) {
        int routeNumber = 1;
        List<Route> result = new ArrayList<>();
        for (Element routeElement : GPXReader.getChildElements(rootElement, "rte")) {
            List<Location> locations = GPXReader.getCoordinatesFromGPXRoute(routeElement);
            WalkCompiler walkCompiler = createWalkCompiler(api, locations);
            String routeName = "Route #" + routeNumber;
            routeNumber++;
            Element nameElement = GPXReader.getFirstChildElement(routeElement, "name");
            if (nameElement != null) {
                routeName = nameElement.getValue();
            }
            result.add(api.getAdventure().addNewRoute(walkCompiler, routeName));
        }

        return result;
    }

    /**
     * Builds the walk from the locations on the adventure's street map. Each call then gives its
     * compiler a fresh ChangeHistory over the adventure's OSM graph.
     */
    private WalkCompiler createWalkCompiler(API api, List<Location> locations) {
        Walk walk = createWalk(api.getAdventure().getStreetMap(), locations);

        Adventure adventure = api.getAdventure();
        Graph<Location, Street> graph = adventure.getOsmGraph();
        return new WalkCompiler(adventure.getStreetMap(), adventure,
                walk, new ChangeHistory(graph));
    }

    private Walk createWalk(StreetMap streetMap, List<Location> locations) {
        List<Street> streets = createStreets(streetMap, locations, LOCATIONS_PER_STREET);
        return new Walk(streetMap.getGraph(), streets, null, 0);
    }

    /**
     * Splits the location list into overlapping windows, each starting at the previous window's
     * last location. With 25 locations and 10 per street, the windows are indices 0–9, 9–18 and
     * 18–24, which gives three streets. A list with fewer than two locations gives no streets.
     */
    private List<Street> createStreets(StreetMap streetMap, List<Location> locations,
                                         int locationsPerStreet) {
        List<Street> result = new ArrayList<>();

        // Loop through all those coordinates making edges as we go
        int startIndex = 0;
        while (startIndex < locations.size() - 1) {
            int endIndex = Math.min(startIndex + locationsPerStreet, locations.size());

            // Create the street represented by those coordinates
            List<Location> streetLocations = locations.subList(startIndex, endIndex);
            Street street = createStreet(streetMap, streetLocations);
            result.add(street);

            // Stepping back one index keeps the streets chained end to end. Starting at endIndex
            // instead would leave a gap between consecutive streets.
            startIndex = endIndex - 1;
        }
        return result;
    }

    /**
     * Adds both end locations as vertices before adding the street between them. It then looks the
     * street up again by its two ends and returns that instance.
     */
    private Street createStreet(StreetMap streetMap, List<Location> locations) {
        Location startLocation = locations.get(0);
        Location endLocation = locations.get(locations.size() - 1);

        streetMap.addVertex(startLocation);
        streetMap.addVertex(endLocation);

        streetMap.addStreet(startLocation, endLocation, locations, null, null);

        return streetMap.getStreet(startLocation, endLocation, null);
    }

    private File chooseGPXFile(Component parent, File directory) {

        JFileChooser chooser = API.createFileChooser(directory);
        if (chooser.showDialog(parent, "Open") != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File result = chooser.getSelectedFile();
        // The chosen file's folder is stored as the save folder, so the next dialog opens there.
        api.getUserPreferencesService().setSaveFolder(result.getParentFile());
        return result;
    }
}
