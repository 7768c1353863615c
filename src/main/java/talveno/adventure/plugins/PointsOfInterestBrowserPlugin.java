/*
 * Highlights the point of interest under the mouse. On every mouse move, the nearest point of
 * interest from the API is accepted only if it lies within 30 screen pixels of the pointer. That
 * location, or null, is posted as a MouseOverLocationEvent and stored in the highlighter, and the
 * map is repainted so a circle is drawn around it. registerPlugin creates the one highlighter that
 * both the mouse listener and the painter use.
 */
package talveno.adventure.plugins;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.events.MouseOverLocationEvent;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelMouseAdapter;
import talveno.osm.mappanel.MapPanelMouseListener;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

public class PointsOfInterestBrowserPlugin implements AdventurePlugin {
    /**
     * Measured in screen pixels rather than geographic distance, so the reach stays the same at
     * every zoom level.
     */
    private static final int POI_PIXEL_DISTANCE_LIMIT = 30;

    @Override
    public void registerPlugin(API api) {
        PointsOfInterestHighlighter pointsOfInterestHighlighter = new PointsOfInterestHighlighter();
        api.addMapPanelPainter(pointsOfInterestHighlighter);
        api.getMapPanel().addMapPanelMouseListener(getMapPanelMouseListener(api, pointsOfInterestHighlighter));
    }

    private MapPanelMouseListener getMapPanelMouseListener(final API api, final PointsOfInterestHighlighter pointsOfInterestHighlighter) {
        return new MapPanelMouseAdapter() {
            @Override
            public void mouseMoved(final double lat, final double lng, final MouseEvent mouseEvent) {
                final Coordinate mouseCoordinate = new CoordinateImpl(lat, lng);
                Location nearbyPointOfInterest = null;

                Location nearestLocation = api.nearestPointOfInterest(mouseCoordinate);
                if (nearestLocation != null) {
                    // Both coordinates are converted to pixels before comparing: a location 25
                    // pixels away is accepted, one 31 pixels away is not.
                    if (api.getMapPanel().getPixelPoint(nearestLocation).distance(api.getMapPanel().getPixelPoint(mouseCoordinate)) <= POI_PIXEL_DISTANCE_LIMIT) {
                        nearbyPointOfInterest = nearestLocation;
                    }
                }

                // Posted even when no location qualifies, so listeners see null once the mouse
                // moves away from a point of interest.
                api.postEvent(new MouseOverLocationEvent(nearbyPointOfInterest));
                pointsOfInterestHighlighter.setDisplayedLocation(nearbyPointOfInterest);
                api.repaint();
            }
        };
    }

    /**
     * Keeps the last accepted location. A null value draws nothing.
     */
    private static class PointsOfInterestHighlighter implements MapPanelPainter {
        private static final int CIRCLE_WIDTH = 20;
        private Location displayedLocation;

        public void setDisplayedLocation(Location displayedLocation) {
            this.displayedLocation = displayedLocation;
        }

        @Override
        public void paintOnMap(final Graphics2D g2, final MapPanel mapPanel) {
            if (displayedLocation == null) {
                return;
            }

            final Point point = mapPanel.getPixelPoint(displayedLocation);
            // The oval's top-left corner is shifted by half of 20, that is 10 pixels, in each
            // direction, so a 20-pixel circle is centred on the location.
            g2.drawOval(point.getX() - CIRCLE_WIDTH / 2, point.getY() - CIRCLE_WIDTH / 2, CIRCLE_WIDTH, CIRCLE_WIDTH);
        }
    }
}
