/*
 * Keeps a set of small coloured spheres in a jMonkeyEngine scene matching the routes and waypoints
 * that fall inside a world-coordinate window. syncRoutes first builds the full set of wanted
 * markers, then attaches spheres for wanted markers not yet shown and detaches shown markers that
 * are no longer wanted, so repeated calls only touch the difference. Route markers come from each
 * street's locations, projected into world points and joined by rasterised line segments. The
 * displayedNodes map and the children of gpsParentNode must stay in step, since removal finds
 * spheres only through the map.
 */
package talveno.adventure.plugins;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Sphere;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import talveno.adventure.Route;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.Coordinate;
import talveno.osm.Street;

/**
 * This class keeps the terrain in sync with the set of routes.
 */
public class Terrain3DSync {
    /**
     * Keys describe a marker (point, colour, radius); values are the spheres currently attached
     * under gpsParentNode, so a key here means its sphere is in the scene.
     */
    private Map<Point3D, Spatial> displayedNodes;
    private Terrain3D terrain3D;
    /**
     * Attached to the terrain root once in the constructor; every marker sphere hangs from it, so
     * detaching from it removes a marker from view.
     */
    private Node gpsParentNode;
    /**
     * One material per colour, created on first use and shared by every sphere of that colour.
     */
    private Map<Color, Material> materials;

    public Terrain3DSync(Terrain3D terrain3D) {
        this.terrain3D = terrain3D;
        gpsParentNode = new Node();
        terrain3D.getRootNode().attachChild(gpsParentNode);
        displayedNodes = new HashMap<>();
        materials = new HashMap<>();
    }

    public void syncRoutes(World world, Collection<Route> routes, Collection<Coordinate> waypoints,
                           Point topLeftWorld, Point bottomRightWorld) {
        // Adds and removals both compare against this one set, so a marker wanted before and after
        // the call is left in place untouched.
        Set<Point3D> requiredCoordinates = compileRequiredCoordinates(routes, waypoints, topLeftWorld, bottomRightWorld, world);
        addMissingCoordinates(requiredCoordinates);
        removeRedundantCoordinates(requiredCoordinates);
    }

    private Set<Point3D> compileRequiredCoordinates(Collection<Route> routes, Collection<Coordinate> waypoints, Point topLeftWorld, Point bottomRightWorld, World world) {
        List<Point3D> allRoutePoints = new ArrayList<>();
        for (Route route : routes) {
            // Routes without a compiled walk contribute no markers.
            if (route.getWalkCompiler() == null || route.getWalkCompiler().getWalk() == null) {
                continue;
            }
            List<Coordinate> routeCoordinates = new ArrayList<>();
            for (Street street : route.getWalkCompiler().getWalk().getEdgeList()) {
                routeCoordinates.addAll(street.getAllLocations());
            }
            List<Point> allPointsOnTheRoute = new ArrayList<>();
            Point previousPoint = null;
            for (Coordinate nextCoordinate : routeCoordinates) {
                Point worldCoordinate = world.translateGPSToWorldCoordinate(Translate.fromOsm(nextCoordinate));
                if (previousPoint != null) {
                    allPointsOnTheRoute.addAll(getPointsBetween(previousPoint.getX(), previousPoint.getY(), worldCoordinate.getX(), worldCoordinate.getY()));
                    // Each segment includes both ends, so its last point is dropped and the next
                    // segment supplies it as its first; for coordinates A, B, C this keeps A..B
                    // without B, then B..C without C, so shared joints appear once and the route's
                    // final coordinate is not added.
                    allPointsOnTheRoute.remove(allPointsOnTheRoute.size() - 1);
                }
                previousPoint = worldCoordinate;
            }
            for (Point point : allPointsOnTheRoute) {
                // Route markers use radius 2 and waypoints 4; radius is part of equality, so a
                // waypoint on a route point is a separate marker.
                Point3D point3D = new Point3D(point, route.getColour(), 2);
                allRoutePoints.add(point3D);
            }
        }
        Set<Point3D> result = new HashSet<>();
        // Only every second route point is kept
        int i = 0;
        // i is incremented before the test, so points 1, 3, 5 and so on are kept, and the count
        // runs across all routes together rather than restarting per route.
        for (Point3D worldPoint3D : allRoutePoints) {
            i++;
            if (i % 2 == 0) {
                continue;
            }
            Point worldCoordinate = worldPoint3D.point;
            // The window test is inclusive on all four sides and assumes topLeftWorld holds the
            // smaller x and y.
            if (worldCoordinate.getX() >= topLeftWorld.getX() && worldCoordinate.getX() <= bottomRightWorld.getX() &&
                    worldCoordinate.getY() >= topLeftWorld.getY() && worldCoordinate.getY() <= bottomRightWorld.getY()) {
                // The set merges identical point, colour and radius triples, such as two
                // same-coloured routes crossing the same cell.
                result.add(worldPoint3D);
            }
        }
        for (Coordinate coordinate : waypoints) {
            Point worldCoordinate = world.translateGPSToWorldCoordinate(Translate.fromOsm(coordinate));
            if (worldCoordinate.getX() >= topLeftWorld.getX() && worldCoordinate.getX() <= bottomRightWorld.getX() &&
                    worldCoordinate.getY() >= topLeftWorld.getY() && worldCoordinate.getY() <= bottomRightWorld.getY()) {
                // Waypoints are all black and are not thinned.
                result.add(new Point3D(worldCoordinate, Color.BLACK, 4));
            }
        }
        return result;
    }

    private void addMissingCoordinates(Set<Point3D> requiredCoordinates) {
        Set<Point3D> coordinatesToAdd = new HashSet<>(requiredCoordinates);
        coordinatesToAdd.removeAll(displayedNodes.keySet());
        for (Point3D coordinate : coordinatesToAdd) {
            // Heights come from terrain3D's world, while the projection in
            // compileRequiredCoordinates uses the world passed to syncRoutes.
            addCoordinateToScene(coordinate, terrain3D.getWorld());
        }
    }

    private void addCoordinateToScene(Point3D coordinate, World world) {
        Spatial node = addPointToScene(coordinate, world);
        displayedNodes.put(coordinate, node);
    }

    private Spatial addPointToScene(Point3D worldCoordinate, World world) {
        float elevation = world.getWorldHeight(worldCoordinate.point);
        // The y axis is up here: world x maps to x, world y to z, and the sphere sits 2 units
        // above the terrain height.
        Vector3f location = new Vector3f(worldCoordinate.point.getX(), elevation + 2, worldCoordinate.point.getY());
        // The radius is scaled by a tenth, giving 0.2 for route points and 0.4 for waypoints.
        Spatial spatial = createNewGPSEntry(location, worldCoordinate.colour, worldCoordinate.radius / 10f);
        gpsParentNode.attachChild(spatial);
        return spatial;
    }

    private Spatial createNewGPSEntry(Vector3f location, Color color, float radius) {
        Vector3f markerLocation = location.clone();
        Sphere sphere = new Sphere(20, 20, radius);
        Geometry sphereNode = new Geometry("", sphere);
        sphereNode.setLocalTranslation(markerLocation);
        Material material = getMaterial(color);
        sphereNode.setMaterial(material);
        return sphereNode;
    }

    private Material getMaterial(Color color) {
        // Lookup relies on Color equality, which compares the packed RGBA value.
        Material result = materials.get(color);
        if (result == null) {
            result = createColourMaterial(terrain3D.getAssetManager(), color);
            materials.put(color, result);
        }
        return result;
    }

    private void removeRedundantCoordinates(Set<Point3D> requiredCoordinates) {
        Set<Point3D> coordinatesToRemove = new HashSet<>(displayedNodes.keySet());
        coordinatesToRemove.removeAll(requiredCoordinates);
        for (Point3D coordinate : coordinatesToRemove) {
            // Keys come from displayedNodes itself, so the lookup finds a node; the check guards
            // that invariant.
            Spatial oldNode = displayedNodes.remove(coordinate);
            if (oldNode == null) {
                throw new IllegalStateException("Node that should be present not found");
            }
            gpsParentNode.detachChild(oldNode);
        }
    }

    private Material createColourMaterial(AssetManager assetManager, Color color) {
        if (assetManager == null) {
            throw new NullPointerException();
        }
        // UseMaterialColors makes the lighting material take its colour from the Ambient and
        // Diffuse values set below.
        Material mat = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
        mat.setBoolean("UseMaterialColors", true);
        // Alpha is forced to 255, so any transparency in the AWT colour is dropped.
        ColorRGBA colour3D = ColorRGBA.fromRGBA255(color.getRed(), color.getGreen(), color.getBlue(), 255);
        mat.setColor("Ambient", colour3D);
        mat.setColor("Diffuse", colour3D);
        return mat;
    }

    public void dispose() {
    }

    /**
     * Marker key: equals and hashCode cover all three fields, so hash sets and maps treat equal
     * triples as one marker.
     */
    private static class Point3D {
        Point point;
        Color colour;
        int radius;

        public Point3D(Point point, Color colour, int radius) {
            this.point = point;
            this.colour = colour;
            this.radius = radius;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Point3D point3D = (Point3D) o;
            return radius == point3D.radius &&
                    point.equals(point3D.point) &&
                    colour.equals(point3D.colour);
        }

        @Override
        public int hashCode() {
            return Objects.hash(point, colour, radius);
        }
    }

    /**
     * Calculate a list of points which are estimated to lie along a line between (x1, y1) and (x2, y2).
     */
    private static List<Point> getPointsBetween(int x1, int y1, int x2, int y2) {
        // Endpoints are included. The result runs from (x1, y1) to (x2, y2).
        List<Point> result = new ArrayList<>();
        // Segments are walked left to right; reverse records a swap so the result can be flipped
        // back to start at (x1, y1).
        boolean reverse = false;
        if (x2 < x1) {
            int xtemp = x2;
            int ytemp = y2;
            x2 = x1;
            y2 = y1;
            x1 = xtemp;
            y1 = ytemp;
            reverse = true;
        }

        // Vertical segment: the slope is undefined, so one point per row of y is listed instead.
        if (x2 == x1) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                result.add(new Point(x1, y));
            }
            if (y2 < y1) {
                Collections.reverse(result);
            }
            return result;
        }

        result.add(new Point(x1, y1));
        double m = (double) (y2 - y1) / (x2 - x1);
        double c = y1 - m * x1;
        // The sample count is the truncated Euclidean length, at least 1 because x differs; from
        // (0,0) to (3,4) it is 5, giving an x step of 0.6.
        int numOfPoints = (int) Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
        double increment = (double) (x2 - x1) / numOfPoints;
        // Continuing that example, i near 0.6, 1.2, 1.8 and 2.4 gives (0,0), (1,1), (1,2) and
        // (2,3) by truncation; whether i reaches 3.0 depends on floating-point rounding, and the
        // end point is appended afterwards, so neighbouring points may repeat.
        for (double i = x1 + increment; i <= x2; i += increment) {
            int x = (int) i;
            int y = (int) (m * i + c);
            result.add(new Point(x, y));
        }
        result.add(new Point(x2, y2));
        if (reverse) {
            Collections.reverse(result);
        }
        return result;
    }
}
