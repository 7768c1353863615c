/*
 * Builds one RGB image holding a grid of pictures read from a folder, each scaled to a fixed cell
 * width and placed row by row in file-name order. createImage sizes the canvas from the cell size,
 * gap and scale. It then calls processFile for each file, which loads the picture, resizes it and
 * draws it at its cell.
 */
package talveno.adventure.abels;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

/**
 * Tiles the pictures of a folder into a single grid image, scaled down, for use as a back cover.
 */
public class BackCoverDrawer {

    private static final File sourceFilesFolder = new File(Util.getDropboxRootFolder(), "projects/Sydney Abels Book/Grid/pictures");

    int numberOfColumns;
    int numberOfRows;
    int gap;
    int standardWidth = 3127;
    int standardHeight = 4608;
    double scale;

    public BackCoverDrawer(int numberOfColumns, int numberOfRows, int gap, double scale) {
        this.numberOfColumns = numberOfColumns;
        this.numberOfRows = numberOfRows;
        this.gap = gap;
        this.scale = scale;
    }

    public BufferedImage createImage() throws IOException {
        File[] files = sourceFilesFolder.listFiles();
        // Sorting by pathname makes the grid position of each picture follow its file name.
        Arrays.sort(files);
        int row = 0;
        int column = 0;

        // With main's values (5 columns, gap 250, scale 0.2) the width is (3127×5 + 250×4)×0.2 =
        // 3327 pixels; the height, computed the same way from 4608, is 4808.
        int width = (int)(((standardWidth * numberOfColumns) + (gap * (numberOfColumns - 1))) * scale);
        int height = (int)(((standardHeight * numberOfRows) + (gap * (numberOfRows - 1))) * scale);

        BufferedImage result = new BufferedImage(width,
                height,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = result.createGraphics();

        for (File file : files) {
            processFile(file, g2, column, row);

            column++;
            if (column>= numberOfColumns) {
                column = 0;
                row++;
            }
        }
        return result;
    }

    private void processFile(File file, Graphics2D g2, int column, int row) throws IOException {
        System.out.println("Processing " + file.getName());
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            // Any file ImageIO cannot decode aborts the whole image, so the folder must hold only
            // pictures.
            throw new RuntimeException("Could not read File " + file);
        }

        // The offset adds the unscaled cell and gap, then scales: column 2 gives 2×3377×0.2 =
        // 1350.8, truncated to 1350.
        int x = (int)((column * (standardWidth+gap)) * scale);
        int y = (int)((row * (standardHeight+gap)) * scale);

        // Only the width is fixed (3127×0.2 truncates to 625 px); the height follows the picture's
        // aspect ratio.
        BufferedImage paintImage = Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_WIDTH, (int)((standardWidth*scale)), new BufferedImageOp[0]);
        g2.drawImage(paintImage, x, y, null);

    }

    public static void main(String[] args) {
        BackCoverDrawer backCoverDrawer = new BackCoverDrawer(5, 5, 250, 0.2);
        try {
            BufferedImage image = backCoverDrawer.createImage();
            File output = new File(sourceFilesFolder.getParent(), "output.jpg");
            // Written as a JPEG into the parent of the pictures folder, so it is not listed as a
            // tile on a later run.
            ImageIO.write(image, "jpg", output);
            System.out.println("Wrote to " + output);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
