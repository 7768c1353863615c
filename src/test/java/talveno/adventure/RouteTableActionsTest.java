/*
 * Builds a route of three points and two streets by hand in a fresh Adventure, then runs the copy,
 * reverse, reorder and delete calls the route table uses, checking the route order after each. For
 * the test, a proxy elevation service is placed in the shared static field and restored in
 * finally.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jgrapht.Graph;
import org.junit.jupiter.api.Test;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;

/**
 * The Adventure methods the route table's Create Copy, Create Reverse, Move Up/Down and Delete actions call.
 */
class RouteTableActionsTest {

    @Test
    void copyReverseMoveAndDelete() {
        ElevationService previous = WalkMeasurements.elevationServicePrimary;
        WalkMeasurements.elevationServicePrimary = (ElevationService) Proxy.newProxyInstance(
                ElevationService.class.getClassLoader(), new Class<?>[] {ElevationService.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 100 : null);
        try {
            Adventure adventure = new Adventure(MobilityType.WALKING);
            StreetMap streetMap = adventure.getStreetMap();
            Graph<Location, Street> graph = streetMap.getGraph();
            List<Location> points = List.of(new Location(-34.05, 151.05), new Location(-34.051, 151.052),
                    new Location(-34.053, 151.053));
            // The points must be vertices before addStreet can join them: 0 to 1, then 1 to 2.
            points.forEach(streetMap::addVertex);
            streetMap.addStreet(points.get(0), points.get(1), null, null, null);
            streetMap.addStreet(points.get(1), points.get(2), null, null, null);
            // The walk starts on the first street. addToWalk returns a new walk ending at point 2,
            // which is assigned back.
            Walk walk = new Walk(graph, streetMap.getStreet(points.get(0), points.get(1), null));
            walk = walk.addToWalk(graph, points.get(2), streetMap.getStreet(points.get(1), points.get(2), null), 1);
            Route ridge = adventure.addNewRoute(new WalkCompiler(streetMap, adventure, walk, new ChangeHistory(graph)), "Ridge");

            // The copy is appended at index 1 and the reverse at index 2, as the get calls below
            // rely on.
            adventure.addRouteCopy(ridge);
            adventure.addReverseRoute(ridge);
            Route copy = adventure.getRoutes().get(1);
            Route reverse = adventure.getRoutes().get(2);
            assertEquals("Copy of Ridge", copy.getName());
            assertEquals(walk.getEdgeList(), copy.getWalkCompiler().getWalk().getEdgeList());
            // The edges are equal, but the copy holds its own Walk object rather than sharing the
            // original's.
            assertNotSame(walk, copy.getWalkCompiler().getWalk());
            assertEquals("Reverse of Ridge", reverse.getName());
            List<Location> backwards = new ArrayList<>(points);
            Collections.reverse(backwards);
            // The reverse visits the three points in the opposite order.
            assertEquals(backwards, reverse.getWalkCompiler().getWalk().getAllLocations());

            // The order is ridge, copy, reverse, so moving reverse up swaps it with copy.
            adventure.moveRouteUp(reverse);
            assertEquals(List.of(ridge, reverse, copy), adventure.getRoutes());
            // Ridge is already first and copy already last, so both moves leave the order
            // unchanged.
            adventure.moveRouteUp(ridge);
            adventure.moveRouteDown(copy);
            assertEquals(List.of(ridge, reverse, copy), adventure.getRoutes());
            // Moving ridge down swaps it with reverse, which follows it.
            adventure.moveRouteDown(ridge);
            assertEquals(List.of(reverse, ridge, copy), adventure.getRoutes());

            // The remaining routes keep their relative order.
            adventure.removeRoute(ridge);
            assertEquals(List.of(reverse, copy), adventure.getRoutes());
        } finally {
            WalkMeasurements.elevationServicePrimary = previous;
        }
    }
}
