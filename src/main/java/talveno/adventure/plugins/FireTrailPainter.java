/*
 * Map painter that draws the adventure's fire-trail streets at zoom 12 or less. Each paint checks
 * the enabled flag, the zoom level and the presence of the OSM graph. It then draws every fire
 * trail that has at least one end inside the visible bounding box, using
 * RoutesPainter.paintStreetNodesPoly. The painter starts enabled, and its owner toggles it through
 * setEnabled.
 */
package talveno.adventure.plugins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import org.jgrapht.Graph;

import talveno.adventure.AdventureSource;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

/**
 * Paints fire trails on the map.
 */
class FireTrailPainter implements MapPanelPainter {
    private static final Color FIRETRAIL_COLOUR = new Color(0xA2, 0x7E, 0x27);
    /**
     * Only zooms above this value skip painting: 12 paints and 13 does not.
     */
    private static final int MAX_ZOOM = 12;
    private static final float STROKE_WIDTH = 1.5f;
    private static final float FIRE_TRAIL_ALPHA = 0.5f;
    private static final boolean DRAW_DASHED_LINES = false;
    private AdventureSource adventureSource;
    private boolean enabled;

    public FireTrailPainter(AdventureSource adventureSource) {
        this.adventureSource = adventureSource;
        enabled = true;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
        if (!enabled) {
            return;
        }
        if (mapPanel.getNavigationLocation().getZoom() > MAX_ZOOM) {
            // fire trails are only painted up to MAX_ZOOM
            return;
        }

        // The graph is only checked for null here; the trails themselves come from the points of
        // interest.
        Graph<Location, Street> graph = adventureSource.getAdventure().getOsmGraph();
        if (graph == null) {
            return;
        }

        g2.setColor(FIRETRAIL_COLOUR);

        // increase rendering speed at expense of quality.
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        GeoRectangle area = mapPanel.getBoundingBox();

        for (Street street : adventureSource.getAdventure().getPointsOfInterest().getFireTrails()) {
            // The test uses only the two end points, so a trail that crosses the view with both
            // ends outside it is not drawn.
            if (!(area.contains(street.getStart()) || area.contains(street.getEnd()))) {
                // street not visible in current map view
                continue;
            }

            RoutesPainter.paintStreetNodesPoly(mapPanel, g2, street, 10);
        }
    }

}
