/*
 * Measures the distance and bearing from a chosen start point to the mouse pointer. The "Distance
 * from here..." map action records the start point and turns measuring on. The mouse listener then
 * moves the end point as the mouse moves, and the painter draws a line between the two points with
 * a label giving metres and degrees. Escape or a middle-button press turns measuring off. The
 * measuring flag and both points are shared instance state that the key action, map action, mouse
 * listener and painter all read or write, each followed by a repaint.
 */
package talveno.adventure.plugins;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Geography;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelMouseAdapter;
import talveno.osm.mappanel.MapPanelMouseListener;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

/**
 * A plugin that paints a line on the map that extends from the point where
 * "Distance From Here..." was selected to the current position of the mouse.
 * It also shows the distance and angle from the start to end point.
 *
 */
public class DistanceMeasurerPlugin implements AdventurePlugin {

    private static final String ESCAPE_INPUT_KEY = "distance.clear";
    /**
     * Only while this is true does the painter draw and mouse movement update endPoint.
     */
    private boolean measuringEnabled;
    private Coordinate startPoint;
    private Coordinate endPoint;

    public void registerPlugin(API api) {
        addEscapeListener(api);
        api.addMapPanelPainter(getMapPanelPainter());
        api.getMapPanel().addMapPanelMouseListener(getMouseListener(api));
        api.addMapAction(getMapAction(api));
    }

    private void addEscapeListener(final API api) {
        InputMap inputMap = api.getMapPanel().
                getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = api.getMapPanel().getActionMap();
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Escape only clears the flag and keeps both points; the next "Distance from
                // here..." sets them again anyway.
                measuringEnabled = false;
                api.repaint();
            }
        };
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),ESCAPE_INPUT_KEY);
        actionMap.put(ESCAPE_INPUT_KEY, action);
    }

    private Action getMapAction(final API api) {
        return new AbstractAction("Distance from here...") {
            public void actionPerformed(ActionEvent e) {
                startPoint = api.getMapPanel().getPopupMenuTriggerCoordinate();
                // The end point starts equal to the start point, so the line has zero length until
                // the mouse first moves.
                endPoint = startPoint;
                measuringEnabled = true;
                api.repaint();
            }
        };
    }

    private MapPanelMouseListener getMouseListener(final API api) {
        return new MapPanelMouseAdapter() {
            public void mouseMoved(double latitude, double longitude, MouseEvent mouseEvent) {
                if (measuringEnabled) {
                    endPoint = new CoordinateImpl(latitude, longitude);
                    api.repaint();
                }
            }

            public void mousePressed(double latitude, double longitude, MouseEvent mouseEvent) {
                // A middle-button press cancels measuring and clears the end point, which the
                // painter's null check then treats as nothing to draw.
                if (mouseEvent.getButton()==MouseEvent.BUTTON2) {
                    measuringEnabled = false;
                    endPoint = null;
                    api.repaint();
                }
            }
        };
    }

    private MapPanelPainter getMapPanelPainter() {
        return new MapPanelPainter() {
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                if (!measuringEnabled || startPoint==null || endPoint==null) return;

                API.setQualityGraphicsHints(g2);
                mapPanel.drawLine(g2, startPoint, endPoint);

                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(g2.getFont().deriveFont(Font.BOLD));
                // Truncated to whole metres before formatting; the angle is likewise truncated in
                // getAngleString.
                int distance = (int) startPoint.distanceInMetres(endPoint);
                String distanceString = getDistanceString(distance);
                double angle = getAngle(startPoint, endPoint);
                String angleString = getAngleString(angle);

                // Both labels sit 20 px to the right of the end point, with the angle one 20 px
                // line below the distance.
                Point point = mapPanel.getPixelPoint(endPoint);
                g2.drawString(distanceString, point.getX()+20, point.getY());
                g2.drawString(angleString, point.getX()+20, point.getY()+20);
            }
        };
    }

    private String getAngleString(double angle) {
        return ((int)angle) + " degrees";
    }

    //angle measured clockwise with north = 0
    private double getAngle(Coordinate startPoint, Coordinate endPoint) {
        double xDistance = Geography.longitudeToMetres(
                Math.abs(endPoint.getLongitude()-startPoint.getLongitude()), startPoint.getLatitude());
        double yDistance = Geography.latitudeToMetres(
                Math.abs(endPoint.getLatitude()-startPoint.getLatitude()));

        double rawAngleInRadians = Math.atan(xDistance/yDistance);//0 to 90 degrees
        boolean east = endPoint.getLongitude() >= startPoint.getLongitude();
        boolean north = endPoint.getLatitude() > startPoint.getLatitude();

        double angleInRadians = rawAngleInRadians;
        if (east&&!north) {
            angleInRadians = Math.PI - rawAngleInRadians;
        }
        if (!east&&!north) {
            angleInRadians = Math.PI + rawAngleInRadians;
        }
        if (!east&&north) {
            angleInRadians = 2 * Math.PI - rawAngleInRadians;
        }

        //convert to degrees
        return 360 * (angleInRadians / (2 * Math.PI));
    }

    private String getDistanceString(int distance) {
        if (distance<10000) return distance + "m";
        // From 10000 m the distance is shown in km, padded to at least seven characters; for
        // example 12345 becomes " 12.345km".
        return String.format("%1$7skm", distance/1000.0);
    }

}
