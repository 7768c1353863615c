package talveno.osm.mappanel;

import java.awt.event.MouseEvent;

/** A MapPanelMouseListener that ignores everything; subclasses override what they need. */
public class MapPanelMouseAdapter implements MapPanelMouseListener {
    @Override
    public void mouseMoved(double lat, double lng, MouseEvent e) {
    }

    @Override
    public void mouseClicked(double lat, double lng, MouseEvent e) {
    }

    @Override
    public void mousePressed(double lat, double lng, MouseEvent e) {
    }
}
