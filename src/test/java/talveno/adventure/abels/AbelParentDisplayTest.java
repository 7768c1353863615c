/*
 * Writes a five-row prominence-parent CSV and opens AbelParentDisplay on the Swing event thread.
 * It then finds the visible CustomCanvas frame that call opened and paints the view inside that
 * frame's scroll pane into a 300 x 120 off-screen image. Pixels are checked where tree connector
 * lines should and should not be.
 */
package talveno.adventure.abels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (CI runs under xvfb-run): the program opens a CustomCanvas window.
 */
class AbelParentDisplayTest {

    @Test
    void drawsEachPeakBelowItsParent(@TempDir Path folder) throws Exception {
        File input = folder.resolve("SydneyAbels_ProminenceParent.csv").toFile();
        // The last row has an empty parent column and is left out.
        Files.write(input.toPath(), List.of("Index,Lat,Lng,Name,Elevation,Prominence,c6,c7,c8,c9,Parent",
                "1,-33.7,150.6,Mount Alpha,1020,1000,,,,,-1", "2,-33.9,150.4,Mount Beta,800,300,,,,,1",
                "3,-34.2,150.8,Mount Gamma,600,580,,,,,1", "4,-34.0,150.5,Little Beta,500,150,,,,,2",
                "5,-34.1,150.6,No Parent Given,400,100,,,,,"));
        // invokeAndWait takes a Runnable, which cannot throw checked exceptions, so any failure
        // from the constructor is rewrapped as a RuntimeException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                new AbelParentDisplay(input);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The constructed object is not kept, so the window is found among all frames; orElseThrow
        // fails the test when none is visible.
        CustomCanvas canvas = (CustomCanvas) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof CustomCanvas && f.isVisible()).findFirst().orElseThrow();
        BufferedImage image = new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB);
        try {
            SwingUtilities.invokeAndWait(() -> {
                // Assumes the content pane's first child is a JScrollPane whose viewport view is
                // the tree component.
                JComponent tree = (JComponent) ((JScrollPane) canvas.getContentPane().getComponent(0)).getViewport().getView();
                Graphics2D g = image.createGraphics();
                // Gives the component the image's size so its paint covers the whole 300 x 120
                // image.
                tree.setSize(300, 120);
                tree.paint(g);
                g.dispose();
            });
        } finally {
            // Disposing in finally closes the window even when painting throws.
            SwingUtilities.invokeAndWait(canvas::dispose);
        }
        // Alpha (x 10, line 1) has Beta (x 40, line 2, with Little Beta at x 70, line 3) and Gamma (x 40, line 4) below it.
        assertTrue(isDark(image, 10, 60), "line from Mount Alpha down to Mount Gamma");
        assertTrue(isDark(image, 40, 48), "line from Mount Beta down to Little Beta");
        assertTrue(isDark(image, 55, 54), "line across to Little Beta");
        // Beta's vertical line must stop at its one child, Little Beta, so its column stays light
        // further down, beside Gamma.
        assertFalse(isDark(image, 40, 66), "no line from Mount Beta down to Mount Gamma");
    }

    /**
     * A pixel counts as dark when red, green and blue sum to under 300 out of a possible 765.
     */
    private static boolean isDark(BufferedImage image, int x, int y) {
        Color c = new Color(image.getRGB(x, y));
        return c.getRed() + c.getGreen() + c.getBlue() < 300;
    }
}
