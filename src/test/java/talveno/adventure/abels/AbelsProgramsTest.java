/*
 * Lays out small folder trees under a temporary directory, with solid-colour PNGs and CSV or GPX
 * inputs. Each abels program is then started as a separate java process whose environment
 * variables point at those trees. Afterwards the test reads the images the program wrote and
 * checks their sizes and sample pixel colours. Because every input picture is one flat colour, any
 * changed pixel shows where the program drew. The child process has a 60-second limit. When it
 * exits with a non-zero code, its combined output becomes the failure message.
 */
package talveno.adventure.abels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each abels command-line program in a child JVM, because they read their root folders from
 * environment variables when their classes load.
 */
class AbelsProgramsTest {

    /**
     * Fill colour of the blank input maps, so a pixel still equal to it was left untouched.
     */
    private static final Color PLAIN = new Color(235, 235, 225);

    /**
     * JUnit supplies a fresh directory for each test, and all three roots sit under it.
     */
    @TempDir
    Path dir;

    @Test
    void backCoverDrawerTilesPicturesIntoGrid() throws Exception {
        Path grid = dir.resolve("dropbox/projects/Sydney Abels Book/Grid");
        png(grid.resolve("pictures/a.png"), 20, 30, Color.GREEN);

        // The expected width is 5 x 3127 plus 4 gaps of 250, which is 16635, times 0.2, giving
        // 3327. The height works the same way from 4608 to 4808.
        run(BackCoverDrawer.class);

        // 5 columns and rows of 3127 x 4608 with gaps of 250, scaled by 0.2; the picture fills the first cell.
        BufferedImage image = read(grid.resolve("output.jpg"), 3327, 4808);
        // (100, 100) falls in the first cell, which the single green picture fills. (1000, 100)
        // lies in the second cell, which starts near x 675 and is expected to stay black.
        Color first = new Color(image.getRGB(100, 100));
        assertTrue(first.getGreen() > 200 && first.getRed() < 60, first.toString());
        assertEquals(Color.BLACK.getRGB(), image.getRGB(1000, 100));
    }

    @Test
    void imageExporterMarksSouthRegionMountains() throws Exception {
        Path book = dir.resolve("dropbox/projects/Sydney Abels Book");
        // Tab-separated rows whose seventh field names the region; only the first row is South.
        write(book.resolve("Book/SourceDocuments/AbelsBookA5Template_tabs.csv"),
                "-34.40\t150.30\tMount South\t870\t1\t420\tSouth\n-34.70\t150.80\tElsewhere\t600\t2\t300\tWest\n");
        png(book.resolve("Maps/South845000v5.png"), 300, 200, PLAIN);
        // The marker icon comes from the git root's resources, and pure blue makes its drawn
        // pixels easy to spot.
        png(dir.resolve("git/src/main/resources/images/mountain2_blue_36a.png"), 36, 36, Color.BLUE);

        run(ImageExporter.class);

        // The map keeps the 300 x 200 size of the South base picture.
        BufferedImage image = read(book.resolve("Maps/Map_South.png"), 300, 200);
        // -34.40, 150.30 maps linearly onto (92, 50) of the South bounds.
        assertEquals(Color.BLUE.getRGB(), image.getRGB(92, 50));
        // The West row is outside the South filter: its spot (229, 135) stays plain.
        assertEquals(PLAIN.getRGB(), image.getRGB(229, 135));
    }

    @Test
    void maperativeRoutinesDrawsRouteIconsAndGpxDots() throws Exception {
        Path routes = dir.resolve("dropbox/projects/Sydney Abels Book");
        // The row's name, Culoul Creek, is also the name of the route CSV, GPX track and raw map
        // set up below.
        write(routes.resolve("Book/SourceDocuments/AbelsBookA5Template_tabs.csv"),
                "-33.50\t150.30\tCuloul Creek\t540\t3\t180\tWest\t\t-33.48,150.28\t-33.52,150.32\t14\t20\n");
        write(routes.resolve("Mountain Routes/Culoul Creek.csv"), "Lat,Lon,Name,Style\n-33.50,150.30,Summit,solid\n");
        write(routes.resolve("Mountain Routes/Culoul Creek.gpx"), "<gpx><trk><trkseg><trkpt lat=\"-33.49\" lon=\"150.29\"/>"
                + "<trkpt lat=\"-33.51\" lon=\"150.31\"/></trkseg></trk></gpx>");
        // The raw map lives under the Maperitive root, and the result is expected in RouteMaps
        // with a _route suffix.
        png(dir.resolve("maperitive/Maps/Culoul Creek_raw.png"), 200, 200, PLAIN);

        run(MaperativeRoutines.class);

        BufferedImage image = read(dir.resolve("maperitive/RouteMaps/Culoul Creek_route.png"), 200, 200);
        assertRed(image, 80, 100);  // the icon for route point 1, centred on (100, 100), left of its number
        assertRed(image, 150, 150); // the GPX dot on the second track point, 2.9 km along
    }

    @Test
    void maperativeRoutinesLoftusRogaineOutlinesCheckpoints() throws Exception {
        // This program's input path uses Projects with a capital P.
        Path routes = dir.resolve("dropbox/Projects/Sydney Abels Book");
        write(routes.resolve("Book/SourceDocuments/AbelsBookA5Template_tabs.csv"),
                "-34.05\t151.10\tComo Rogaine\t60\t4\t40\tOther\t\t-34.00,151.05\t-34.10,151.15\t15\t5\n");
        write(routes.resolve("Mountain Routes/Como Rogaine.csv"), "Lat,Lon,Name,Label\n-34.05,151.10,Hash house,HashHouse\n");
        png(dir.resolve("maperitive/Maps/Como Rogaine_raw.png"), 400, 400, PLAIN);
        // RouteMaps is created beforehand here, unlike in the previous test.
        Files.createDirectories(dir.resolve("maperitive/RouteMaps"));

        run(MaperativeRoutinesLoftusRogaine.class);

        BufferedImage image = read(dir.resolve("maperitive/RouteMaps/Como Rogaine_route.png"), 400, 400);
        // 144 is 200 minus 56, half of the 112 px side.
        assertRed(image, 144, 200); // left edge of the 112 px hash house square centred on (200, 200)
        // The centre stays plain, so the square must be drawn as an outline, not filled.
        assertEquals(PLAIN.getRGB(), image.getRGB(200, 200));
    }

    private void run(Class<?> program) throws Exception {
        // Runs the same java binary as this JVM, on the same class path, headless so that no
        // display is needed.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), program.getName());
        // Each root is a subfolder of the temp directory, matching where the tests place their
        // inputs.
        builder.environment().putAll(Map.of("DROPBOX_ROOT", dir.resolve("dropbox").toString(),
                "MAPERITIVE_ROOT", dir.resolve("maperitive").toString(),
                "ADVENTURE_PLANNER_GIT_ROOT", dir.resolve("git").toString()));
        File log = dir.resolve("log.txt").toFile();
        // Standard error is merged into standard output so that one log holds everything the child
        // printed.
        Process process = builder.redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "timed out");
        // The log text is the assertion message, so a failing child shows its own output.
        assertEquals(0, process.exitValue(), Files.readString(log.toPath()));
    }

    private static BufferedImage read(Path file, int width, int height) throws Exception {
        // Checking existence first gives a clear message rather than an ImageIO read error.
        assertTrue(Files.exists(file), file + " missing");
        BufferedImage image = ImageIO.read(file.toFile());
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
        return image;
    }

    private static void assertRed(BufferedImage image, int x, int y) {
        Color color = new Color(image.getRGB(x, y));
        // Counts a pixel as red only when red is above 200 and green and blue are both below 60.
        assertTrue(color.getRed() > 200 && color.getGreen() < 60 && color.getBlue() < 60, color.toString());
    }

    private static void png(Path file, int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        // Parent folders are created here because the test trees start empty.
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }
}
