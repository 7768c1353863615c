package talveno.osm.mappanel;

import java.awt.Graphics2D;

/** Draws over the map tiles; called on the event thread with a copy of the panel's graphics. */
public interface MapPanelPainter {
    void paintOnMap(Graphics2D g2, MapPanel mapPanel);
}
