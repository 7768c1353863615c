/*
 * Command-line driver that builds an SRTM3-backed AbelCalculator and adds derived columns to a
 * peak CSV. main runs createSeparation, which builds one elevation grid around PARRAMATTA. For
 * each coordinate row it then writes the distance to, and position of, the point
 * findNearestHigherPoint returns. createAreas follows the same row-by-row pattern but appends an
 * area in hectares, and createSydneyAbels hands the whole job to AbelCalculator.outputAbels. The
 * CSV writers save to a new file next to the input, named by appending a suffix.
 */
package talveno.adventure.abels;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import nu.xom.ParsingException;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.FileSRTMCache;
import talveno.osm.elevationsrtm.MemoryElevationSRTMTileCache;
import talveno.osm.elevationsrtm.SRTM1URLGenerator;
import talveno.osm.elevationsrtm.SRTM3URLGenerator;

public class AbelRunner {

    public static final File DATA_FOLDER = new File("C:\\ProgramData\\AdventurePlanner");
    private static final Coordinate NEWCASTLE = new CoordinateImpl(-32.92791, 151.7648);
    private static final Coordinate ARMIDALE = new CoordinateImpl(-30.513765, 151.666962);
    private static final Coordinate CANBERRA = new CoordinateImpl(-35.308193, 149.124437);
    private static final Coordinate KOSCIUSZKO = new CoordinateImpl(-36.456004, 148.263641);
    public static final Coordinate PARRAMATTA = new CoordinateImpl(-33.815707, 151.003552);

    private static final int STEP = 1;

    public static void main(String[] args) {

        // Elevation tiles are cached under DATA_FOLDER; a ParsingException or IOException is only
        // printed, not rethrown.
        ElevationServiceSRTM elevationService = createSRTM3ElevationService(DATA_FOLDER);
        AbelCalculator abelCalculator = new AbelCalculator(elevationService, DATA_FOLDER, STEP);

        try {

            createSeparation(abelCalculator);
        } catch (ParsingException | IOException e) {
            e.printStackTrace();
        }
    }

    private static void createSydneyAbels(AbelCalculator abelCalculator) throws ParsingException, IOException {
        abelCalculator.outputAbels(PARRAMATTA,
                150,
                100,
                150,
                new File("C:\\Users\\jdoe\\Documents\\Parramatta100.csv"));
    }

    /**
     * Handles each coordinate row: latitude comes from column 0, longitude from column 1 and
     * elevation from column 3. findArea is given a threshold of elevation minus prominence, so
     * elevation 720 with prominence 100 uses 620. Rows not starting with "-" are dropped, so this
     * output has no header row.
     */
    private static void createAreas(AbelCalculator abelCalculator, int prominence) throws IOException, ParsingException {
        AbelFinder abelFinder = abelCalculator.createAbelFinder(PARRAMATTA, 150, false, null);

        // calculate areas based on user-provided list
        File inputFile = new File("C:\\Users\\jdoe\\Documents\\Projects\\Adventure Route Planner\\squadleader_adventure\\src\\main\\java\\scamsoft\\adventure\\abels\\SydneyAbels.csv");
        List<String> lines = Files.readLines(inputFile, StandardCharsets.UTF_8);

        StringBuilder outText = new StringBuilder();

        for (String line : lines) {
            if (!line.startsWith("-")) {
                // Doesn't start with a coordinate, so skip
                continue;
            }
            List<String> values = Splitter.on(',').splitToList(line);
            Coordinate coordinate = new CoordinateImpl(Double.parseDouble(values.get(0)), Double.parseDouble(values.get(1)));

            System.out.println("Checking " + coordinate);

            int elevation = Integer.parseInt(values.get(3));

            int areaInPoints = AbelCalculator.findArea(abelFinder.getElevationData(), elevation - prominence, coordinate, null);
            int areaInHectares = AbelFinder.convertToHectares(areaInPoints, 3600, coordinate);
            outText.append(line + "," + areaInHectares);
            outText.append('\n');


        }

        Files.asCharSink(new File(inputFile.getParentFile(), inputFile.getName() + "withAreas.csv"), StandardCharsets.UTF_8).write(outText);
    }

    /**
     * Builds a single grid for all rows, then compares each row's coordinate and its column-3
     * elevation against that grid.
     */
    private static void createSeparation(AbelCalculator abelCalculator) throws IOException, ParsingException {
        // First create elevation data
        File peakFile = new File("c:\\Users\\jdoe\\Dropbox\\Projects\\Abels\\central\\centralPeaksExtended.xml");
        ElevationData elevationData = abelCalculator.createElevationData(PARRAMATTA, 150, new AbelNamer(peakFile), STEP);

        // calculate separation based on user-provided list
        File inputFile = new File("C:\\Users\\jdoe\\Documents\\Projects\\Adventure Route Planner\\squadleader_adventure\\src\\main\\java\\scamsoft\\adventure\\abels\\SydneyAbels.csv");
        List<String> lines = Files.readLines(inputFile, StandardCharsets.UTF_8);

        StringBuilder outText = new StringBuilder();

        for (String line : lines) {
            if (!line.startsWith("-")) {
                // we assume the first row is still the header row, so we set columns
                outText.append(line);
                outText.append(",Separation,SepY,SepX");
                outText.append('\n');

                continue;
            }
            List<String> values = Splitter.on(',').splitToList(line);
            Coordinate coordinate = new CoordinateImpl(Double.parseDouble(values.get(0)), Double.parseDouble(values.get(1)));
            int elevation = Integer.parseInt(values.get(3));
            System.out.println("Checking " + coordinate);

            Coordinate nearestPoint = abelCalculator.findNearestHigherPoint(elevationData, coordinate, elevation);
            if (nearestPoint == null) { // nothing higher in the grid: leave the three columns empty
                outText.append(line).append(",,,").append('\n');
                continue;
            }
            // The int cast truncates the distance, so 1234.9 m is written as 1234.
            outText.append(line + "," + ((int)nearestPoint.distanceInMetres(coordinate)) + "," + nearestPoint.getLatitude() + "," + nearestPoint.getLongitude());
            outText.append('\n');
        }

        // The suffix goes after the full name, giving SydneyAbels.csvwithSeparation.csv.
        File file = new File(inputFile.getParentFile(), inputFile.getName() + "withSeparation.csv");
        Files.asCharSink(file, StandardCharsets.UTF_8).write(outText);
        System.out.println("Wrote result to " + file.getAbsolutePath());
    }

    /**
     * Same layout as createSRTM3ElevationService but with its own directory and URL generator, so
     * tiles of the two resolutions never share a disk cache.
     */
    private static ElevationServiceSRTM createSRTM1ElevationService(File applicationDataDirectory) {
        MemoryElevationSRTMTileCache ramCache = new MemoryElevationSRTMTileCache(30);
        File elevationStorageDirectory = new File(applicationDataDirectory, "ElevationDataSRTM1");
        FileSRTMCache diskCache = new FileSRTMCache(elevationStorageDirectory, 3601);
        return new ElevationServiceSRTM(ramCache, diskCache, new SRTM1URLGenerator());
    }

    /**
     * The disk cache gets 1201, the number of samples per side of an SRTM3 tile, just as SRTM1
     * gets 3601 above.
     */
    public static ElevationServiceSRTM createSRTM3ElevationService(File applicationDataDirectory) {
        MemoryElevationSRTMTileCache ramCache = new MemoryElevationSRTMTileCache(30);
        File elevationStorageDirectory = new File(applicationDataDirectory, "ElevationDataSRTM3");
        FileSRTMCache diskCache = new FileSRTMCache(elevationStorageDirectory, 1201);
        return new ElevationServiceSRTM(ramCache, diskCache, new SRTM3URLGenerator());
    }

}
