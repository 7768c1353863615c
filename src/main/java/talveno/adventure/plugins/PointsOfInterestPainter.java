/*
 * Draws campsite icons with their names, and drinking-water icons, for locations in the visible
 * map area. The locations come from the current adventure's point-of-interest index. Each category
 * is drawn only while the zoom is below its threshold. Both images are loaded on first use and
 * kept in static fields shared by all instances. setEnabled turns all drawing off.
 */
package talveno.adventure.plugins;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import talveno.adventure.API;
import talveno.adventure.AdventureSource;
import talveno.adventure.PointsOfInterest;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

class PointsOfInterestPainter implements MapPanelPainter {

    /**
     * Drawing happens only when the zoom is below these values: campsites at zoom 15 and lower,
     * taps at zoom 16 and lower.
     */
    private static final int CAMPSITE_MIN_ZOOM = 16;
    private static final int WATER_MIN_ZOOM = 17;

    private static BufferedImage TAP_IMAGE;
    private static BufferedImage CAMPSITE_IMAGE;

    private AdventureSource adventureSource;
    private boolean enabled;

    public PointsOfInterestPainter(final AdventureSource adventureSource) {
        this.adventureSource = adventureSource;
        enabled = true;
    }

    void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
        if (!enabled) {
            return;
        }

        // Read on every paint so the current adventure is used. Without an index, nothing is
        // drawn.
        final PointsOfInterest pointsOfInterest = adventureSource.getAdventure().getPointsOfInterest();
        if (pointsOfInterest == null) {
            return;
        }

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        GeoRectangle bounds = mapPanel.getBoundingBox();

        /* Campsites */
        if (mapPanel.getNavigationLocation().getZoom() < CAMPSITE_MIN_ZOOM) {
            for (Location location : pointsOfInterest.getAllMatchingLocations("tourism", "camp_site")) {
                if (bounds.contains(location)) {
                    mapPanel.drawImage(g2, getCampsiteImage(), location);
                    // The label is skipped when the location has no name tag.
                    String campsiteName = location.getTagValue("name");
                    if (campsiteName != null) {
                        final Point pixelPoint = mapPanel.getPixelPoint(location);
                        // The name goes 10 pixels below the location's pixel, under the icon.
                        g2.drawString(campsiteName, pixelPoint.getX(), pixelPoint.getY() + 10);
                    }
                }
            }
        }

        /* Drinking water */
        if (mapPanel.getNavigationLocation().getZoom() < WATER_MIN_ZOOM) {
            for (Location location : pointsOfInterest.getAllMatchingLocations("amenity", "drinking_water")) {
                if (bounds.contains(location)) {
                    mapPanel.drawImage(g2, getTapImage(), location);
                }
            }
        }

    }

    /**
     * Loaded on first call and then returned from the static field.
     */
    private static BufferedImage getCampsiteImage() {
        if (CAMPSITE_IMAGE == null) {
            CAMPSITE_IMAGE = API.getImage("/images/campsite.png");
        }
        return CAMPSITE_IMAGE;
    }

    private static BufferedImage getTapImage() {
        if (TAP_IMAGE == null) {
            TAP_IMAGE = API.getImage("/images/water.png");
        }
        return TAP_IMAGE;
    }
}
