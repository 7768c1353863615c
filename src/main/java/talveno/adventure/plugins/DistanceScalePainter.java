/*
 * Draws distance scales along the left and top edges of the map panel. Each scale has a tick every
 * power of ten metres, with the power chosen so ticks fall roughly 50 pixels apart at the current
 * zoom. Ticks are placed by converting multiples of that distance into latitude or longitude
 * offsets from the map centre and projecting them to pixels. The centre of each scale is marked 0,
 * and every tenth tick is larger and carries a signed distance label. Painting does nothing while
 * the enabled flag is off.
 */
package talveno.adventure.plugins;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Geography;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

/**
 * Paint a scale that marks distances in metres in a line along the left and top
 * on the map panel.
 * The tick distances adjust according to the zoom level on the map so that the
 * scale is always in the same place on the screen.
 *
 */
class DistanceScalePainter implements MapPanelPainter {

    /**
     * Pixel offset of both scale lines from the panel edge; ticks are drawn centred on it.
     */
    private static final int DISTANCE_FROM_EDGE = 7;
    private static final int BIG_TICK_SIZE = 5;
    private static final int SMAL_TICK_SIZE = 2;
    private static final int LABEL_OFFSET = 5;

    /**
     * Can be changed at runtime through setEnabled; paintOnMap checks it on every paint.
     */
    private boolean enabled;

    public DistanceScalePainter(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
        if (!enabled) return;

        int tickScaleInMetres = getTickScaleInMetres(mapPanel);

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        drawHorizontalLine(g2, mapPanel, tickScaleInMetres);
        drawVerticalLine(g2, mapPanel, tickScaleInMetres);
    }

    private void drawVerticalLine(Graphics2D g2, MapPanel mapPanel, int tickScaleInMetres) {
        g2.drawLine(DISTANCE_FROM_EDGE, 0, DISTANCE_FROM_EDGE, mapPanel.getHeight());
        Coordinate centreCoordinate = mapPanel.getCentreCoordinate();
        // One tick step converted to degrees of latitude, which needs no reference point, unlike
        // longitude below.
        double tickScaleDegrees = Geography.convertMetresToDegreesLatitude(tickScaleInMetres);

        // Draws 400 ticks, indices −200 to 199, on either side of the centre; ticks that fall
        // outside the panel are simply drawn off-screen.
        int numberOfTicks = 200;
        for(int i = -numberOfTicks; i< numberOfTicks; i++) {
            paintTickOnVerticalLine(mapPanel, g2, centreCoordinate, tickScaleDegrees, tickScaleInMetres, i);
        }
    }

    private void paintTickOnVerticalLine(MapPanel mapPanel, Graphics2D g2, Coordinate centreCoordinate, double tickScaleInDegrees, int tickScaleInMetres, int index) {
        // Latitude falls as the index rises, so positive distances are labelled below the centre;
        // positions past the poles are skipped.
        double latitude = centreCoordinate.getLatitude() - tickScaleInDegrees * index;
        if (latitude < -90 || latitude > 90) return;

        Coordinate coordinate = new CoordinateImpl(latitude, centreCoordinate.getLongitude());
        Point point = mapPanel.getPixelPoint(coordinate);
        // Every tenth index, including 0 at the map centre, gets a big tick and a label.
        boolean bigTick = index % 10==0;
        int tickSize = bigTick ? BIG_TICK_SIZE : SMAL_TICK_SIZE;
        g2.drawLine(DISTANCE_FROM_EDGE -tickSize, point.getY(),
                    DISTANCE_FROM_EDGE + tickSize, point.getY());
        if (bigTick) {
            g2.drawString(getDistanceString(index * tickScaleInMetres, tickScaleInMetres),
                    27,
                    point.getY());
        }
    }

    private void drawHorizontalLine(Graphics2D g2, MapPanel mapPanel, int tickScaleInMetres) {
        g2.drawLine(0, DISTANCE_FROM_EDGE, mapPanel.getWidth(), DISTANCE_FROM_EDGE);
        Coordinate centreCoordinate = mapPanel.getCentreCoordinate();
        // Degrees of longitude per metre depend on latitude, so the conversion uses the centre
        // latitude.
        double tickScaleDegrees = Geography.convertMetresToDegreesLongitude(
                    centreCoordinate.getLatitude(),tickScaleInMetres);

        int numberOfTicks = 200;
        for(int i = -numberOfTicks; i< numberOfTicks; i++) {
            paintTickOnHorizontalLine(mapPanel, g2, centreCoordinate, tickScaleDegrees, tickScaleInMetres, i);
        }
    }

    /**
     * Worked example: a view 5000 m wide on a 1000 px panel gives 5 m/px. 5 × 50 = 250 and
     * log10(250) ≈ 2.4, which truncates to 2, giving 100 m ticks about 20 px apart. Below 1 m per
     * 50 px the negative logarithm truncates toward zero, so the scale bottoms out at 1 m.
     */
    private int getTickScaleInMetres(MapPanel mapPanel) {
        int widthInMetres = (int) Geography.
                longitudeToMetres(mapPanel.getBoundingBox().getWidth(),
                        mapPanel.getCentreCoordinate().getLatitude());
        double metresPerPixel = (double) widthInMetres / mapPanel.getWidth();
        //we want the ticks to be about 50 pixels apart
        int log = (int) Math.log10(metresPerPixel * 50);
        return ((int) Math.pow(10, log));
    }

    private void paintTickOnHorizontalLine(MapPanel mapPanel, Graphics2D g2,
                    Coordinate centreCoordinate, double tickScaleInDegrees, int tickScaleInMetres, int index) {
        // Longitude grows with the index, so positive distances lie to the right; positions beyond
        // ±180 are skipped.
        double longitude = centreCoordinate.getLongitude() + tickScaleInDegrees * index;
        if (longitude < -180 || longitude > 180) return;

        Coordinate coordinate = new CoordinateImpl(centreCoordinate.getLatitude(), longitude);
        Point point = mapPanel.getPixelPoint(coordinate);
        boolean bigTick = index % 10==0;
        int tickSize = bigTick ? BIG_TICK_SIZE : SMAL_TICK_SIZE;
        g2.drawLine(point.getX(), DISTANCE_FROM_EDGE - tickSize,
                    point.getX(), DISTANCE_FROM_EDGE + tickSize);
        if (bigTick) {
            g2.drawString(getDistanceString(index * tickScaleInMetres, tickScaleInMetres),
                    point.getX() - LABEL_OFFSET, 27);
        }
    }

    /**
     * With ticks of 100 m or more, labels come every 1000 m or more, so integer division by 1000
     * gives exact whole km; for example index 20 at 100 m gives 2000 m, shown as "2km". Smaller
     * scales are labelled in metres.
     */
    private String getDistanceString(int metres, int tickScaleInMetres) {
        if (tickScaleInMetres >= 100) {
            return (metres / 1000) + "km";
        } else {
            return metres + "m";
        }
    }
}
