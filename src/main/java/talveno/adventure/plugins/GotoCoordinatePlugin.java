/*
 * Adds two ways to work with geographic coordinates. A map popup action copies the clicked
 * coordinate to the system clipboard as "latitude,longitude". A View menu item (Ctrl+G) asks for a
 * coordinate, scrolls the map to it and marks it. The marked coordinate is kept in
 * displayedLocation: the goto action sets it, and the registered map painter reads it on every
 * repaint to draw a circle around it.
 */
package talveno.adventure.plugins;

import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

public class GotoCoordinatePlugin implements AdventurePlugin {

    /**
     * Diameter in pixels of the marker circle.
     */
    private static final int CIRCLE_WIDTH = 20;
    /**
     * Null until a coordinate is entered successfully. After that it stays set for every later
     * repaint and is replaced only by the next successful goto.
     */
    private Coordinate displayedLocation;

    @Override
    public void registerPlugin(final API api) {

        api.addMapAction(new AbstractAction("Copy coordinates to clipboard") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Coordinate clickedLocation
                        = api.getMapPanel().getPopupMenuTriggerCoordinate();
                // %f prints six decimal places, e.g. -34.430000,151.230000.
                String coordinateString = String.format("%f,%f",
                        clickedLocation.getLatitude(),
                        clickedLocation.getLongitude());
                StringSelection stringSelection
                        = new StringSelection(coordinateString);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(stringSelection, null);
            }
        });

        JMenuItem menuItem = new JMenuItem(new AbstractAction("Goto Coordinate..") {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The last entry is shown again after a bad input so it can be corrected. The loop
                // ends only on cancel or on a parsable coordinate.
                String previousInput = "";
                while (true) {
                    String coordinateString
                            = (String) JOptionPane.showInputDialog(api.getTopLevelWindow(), "Enter coordinates in format latitude, longitude",
                            "Go to Geographical Coordinate", JOptionPane.QUESTION_MESSAGE, null, null, previousInput);
                    previousInput = coordinateString;
                    if (coordinateString == null) {
                        return;
                    }
                    // Exactly two comma-separated parts are required, so "1,2,3" or "1 2" fall
                    // through to the error message. Double.parseDouble ignores surrounding spaces,
                    // so "-34.43, 151.23" is accepted.
                    String[] coordinateStrings = coordinateString.split(",");
                    Coordinate targetCoordinate = null;
                    if (coordinateStrings.length == 2) {
                        // A part that is not a number leaves targetCoordinate null, which leads to
                        // the error message and another prompt.
                        try {
                            double latitude = Double.parseDouble(coordinateStrings[0]);
                            double longitude = Double.parseDouble(coordinateStrings[1]);
                            targetCoordinate = new CoordinateImpl(latitude, longitude);
                        } catch (Exception e1) {
                        }
                    }
                    if (targetCoordinate != null) {

                        // Scroll to a bounding box centred on the desired position
                        GeoRectangle area = GeoRectangle.getBoundingBoxFromCentre(targetCoordinate.getLatitude(),
                                targetCoordinate.getLongitude(), 2000);
                        api.scrollToBoundingBox(area);
                        // Stored after scrolling and before the repaint, so the repaint draws the
                        // marker at the new coordinate.
                        displayedLocation = targetCoordinate;
                        api.repaint();
                        return;
                    }
                    JOptionPane.showMessageDialog(
                            api.getTopLevelWindow(), "Coordinate must be entered " +
                                    "in correct format e.g. \"-34.43,151.23\"");
                }

            }

        });
        menuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl G"));
        api.addMenuItem(API.MenuType.VIEW, menuItem);

        MapPanelPainter mapPanelPainter = new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                if (displayedLocation == null) {
                    return;
                }
                Point point = mapPanel.getPixelPoint(displayedLocation);
                // Offsetting by half the width centres the circle on the point: with width 20, the
                // bounding box starts 10 pixels left of and above it.
                g2.drawOval(point.getX() - CIRCLE_WIDTH/2,
                        point.getY() - CIRCLE_WIDTH/2, CIRCLE_WIDTH, CIRCLE_WIDTH);
            }
        };

        api.addMapPanelPainter(mapPanelPainter);
    }

}
