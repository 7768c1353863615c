/*
 * Paints every route of the adventure source onto the map. Routes other than the current one go
 * first with a 2-pixel stroke; the current route goes last with a 3-pixel stroke, so it is drawn
 * over the others. Each route uses its own colour. Streets of its compiled walk are drawn when
 * they touch the visible bounding box, and the highlighted street is skipped. A route with no walk
 * yet shows only its first street, if it has one. drawStreet is static and is also used to paint
 * search results.
 */
package talveno.adventure.plugins;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import talveno.adventure.AdventureSource;
import talveno.adventure.Route;
import talveno.adventure.WalkCompiler;
import talveno.osm.GeoRectangle;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

class RoutesPainter implements MapPanelPainter {
    private static final float NORMAL_ROUTE_STROKE_WIDTH = 2;
    private static final float CURRENT_ROUTE_STROKE_WIDTH = 3;
    private AdventureSource adventureSource;
    /**
     * May be null. isHighlightedStreet compares against it in both directions.
     */
    private Street highlightedStreet;

    public RoutesPainter(AdventureSource adventureSource) {
        this.adventureSource = adventureSource;
    }

    public void setHighlightedStreet(Street highlightedStreet) {
        this.highlightedStreet = highlightedStreet;
    }

    @Override
    public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
        // Antialiasing is off and rendering favours speed, because many street segments are
        // redrawn on every map repaint.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_SPEED);
        // A dash pattern of 10 on and 0 off leaves no gaps, so the line is drawn solid.
        Stroke normalStroke = new BasicStroke(NORMAL_ROUTE_STROKE_WIDTH,
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 0f,
                new float[] { 10, 0 }, 0f);
        g2.setStroke(normalStroke);

        for (Route route : adventureSource.getRoutes()) {
            // The current route is skipped here so that it is painted exactly once, last and
            // thicker, on top of the others.
            if (route == adventureSource.getCurrentRoute()) {
                continue;
            }
            paintRoute(g2, mapPanel, route);
        }
        Stroke thickStroke = new BasicStroke(
                CURRENT_ROUTE_STROKE_WIDTH, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_BEVEL, 0f, new float[] { 10, 0 }, 0f);
        g2.setStroke(thickStroke);
        // paintRoute returns early when there is no current route.
        paintRoute(g2, mapPanel, adventureSource.getCurrentRoute());
    }

    private void paintRoute(Graphics2D g2, MapPanel mapPanel, Route route) {
        if (route == null) {
            return;
        }
        g2.setColor(route.getColour());
        WalkCompiler walkCompiler = route.getWalkCompiler();
        Walk walk = walkCompiler.getWalk();
        GeoRectangle area = mapPanel.getBoundingBox();
        if (walk != null) {
            for (Street street : walk.getEdgeList()) {
                // The highlighted street is left out whichever direction it is stored in.
                if (isHighlightedStreet(street)) {
                    // highlighted street is not drawn here
                } else {
                    // A street is drawn if either endpoint is in view or its bounds overlap the
                    // view. This catches streets that cross the visible area with both ends
                    // outside it.
                    if (area.contains(street.getStart()) ||
                        area.contains(street.getEnd()) ||
                        area.intersects(street.getBounds())) {
                        drawStreet(mapPanel, g2, street);
                    }
                }
            }
        } else {
            // While the walk has not been compiled, only the first street, if chosen, marks the
            // route.
            if (walkCompiler.getFirstStreet() != null) {
                drawStreet(mapPanel, g2, walkCompiler.getFirstStreet());
            }
        }
    }

    private boolean isHighlightedStreet(Street street) {
        return street.equals(highlightedStreet) ||
                street.isReverse(highlightedStreet);
    }

    /**
     * Uses the street's full node list when it has one, with a sensitivity of 10 passed to
     * drawLines. Otherwise it draws a straight line between the two endpoints.
     */
    public static void drawStreet(MapPanel mapPanel, Graphics2D g2, Street street) {
        if (street.getAllLocations() != null) {
            paintStreetNodesPoly(mapPanel, g2, street, 10);
        } else {
            mapPanel.drawLine(g2, street.getStart(), street.getEnd());
        }
    }

    public static void paintStreetNodesPoly(MapPanel mapPanel, Graphics2D g2, Street street,
            int sensitivity) {
        mapPanel.drawLines(g2, street.getAllLocations(), sensitivity);
    }

    /**
     * 0.866 and 0.5 are the cosine and sine of 30 degrees. The direction (dx, dy) is rotated by
     * plus and minus 30 degrees, giving two barbs from p. Example: dx=10, dy=0 gives offsets
     * (8.66, 5) and (8.66, -5), which truncate to (8, 5) and (8, -5).
     */
    private static void drawArrow(Graphics g, talveno.osm.mappanel.Point p, double dx, double dy) {
        double cos = 0.866;
        double sin = 0.5;
        double scale = 1;
        double drx = scale * (dx * cos + dy * -sin);
        double dry = scale * (dx * sin + dy * cos);
        double dlx = scale * (dx * cos + dy * sin);
        double dly = scale * (dx * -sin + dy * cos);
        talveno.osm.mappanel.Point end1 = new talveno.osm.mappanel.Point((int) (p.getX() + drx), (int) (p.getY() + dry));
        talveno.osm.mappanel.Point end2 = new talveno.osm.mappanel.Point((int) (p.getX() + dlx), (int) (p.getY() + dly));
        g.drawLine(p.getX(), p.getY(), end1.getX(), end1.getY());
        g.drawLine(p.getX(), p.getY(), end2.getX(), end2.getY());
    }
}
