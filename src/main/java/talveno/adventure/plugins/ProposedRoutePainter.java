/*
 * Draws the route being planned, in red. Every street but the last is drawn as a solid line and
 * the last as a dashed line. With no streets, a highlighted street is drawn dashed instead. When a
 * freehand start is set, a dashed line runs from it to the freehand end. The route is supplied
 * from outside through setProposedRoute, removed with clear, and nothing is drawn while disabled
 * or unset.
 */
package talveno.adventure.plugins;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

import talveno.adventure.ProposedRoute;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

class ProposedRoutePainter implements MapPanelPainter {

    private static final float STROKE_THICKNESS = 2.0f;

    private ProposedRoute proposedRoute;
    private boolean enabled = true;

    @Override
    public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {

        if (!enabled) {
            return;
        }

        // The field is read once into a local variable, so a clear or set made during painting
        // cannot change the route between the null check and its use.
        ProposedRoute actualProposedRoute = proposedRoute;

        if (actualProposedRoute == null) {
            return;
        }

        g2.setColor(Color.RED);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

        Stroke normal = new BasicStroke(STROKE_THICKNESS);
        // Dashes of 7 units with gaps of 4, used to mark the street still being decided.
        Stroke dashed = new BasicStroke(STROKE_THICKNESS, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 0, new float[]{7, 4}, 0);

        List<Street> proposedRouteList = actualProposedRoute.getProposedRoute();

        if ((proposedRouteList != null) && (!proposedRouteList.isEmpty())) {
            g2.setStroke(normal);

            // Streets are compared with equals, so any earlier street equal to the last one is
            // also left out of the solid drawing.
            Street lastStreet = proposedRouteList.get(proposedRouteList.size() - 1);
            for (Street street : proposedRouteList) {
                if (!street.equals(lastStreet)) {
                    RoutesPainter.drawStreet(mapPanel, g2, street);
                }
            }

            g2.setStroke(dashed);
            // The last street is drawn dashed, after the solid ones.
            RoutesPainter.paintStreetNodesPoly(mapPanel, g2, lastStreet, 0);
        } else if (actualProposedRoute.getHighlightedStreet() != null) {
            // Drawn only when the route has no streets at all.
            g2.setStroke(dashed);
            RoutesPainter.drawStreet(mapPanel, g2, actualProposedRoute.getHighlightedStreet());
        }

        if (actualProposedRoute.getFreehandStart() != null) {
            g2.setStroke(dashed);
            mapPanel.drawLine(g2, actualProposedRoute.getFreehandStart(), actualProposedRoute.getFreehandEnd());
        }

        g2.dispose();
    }

    public void clear() {
        proposedRoute = null;
    }

    public void setProposedRoute(final ProposedRoute proposedRouteDetails) {
        this.proposedRoute = proposedRouteDetails;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

}
