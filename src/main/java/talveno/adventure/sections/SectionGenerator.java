package talveno.adventure.sections;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nu.xom.ParsingException;

import talveno.adventure.GPXReader;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.FileSRTMCache;
import talveno.osm.elevationsrtm.MemoryElevationSRTMTileCache;
import talveno.osm.elevationsrtm.SRTM3URLGenerator;

public class SectionGenerator {

    private static final String SRTM_CACHE_LOCATION = "C:\\Users\\jdoe\\Downloads\\AdventureRoutePlannerMaps\\AdventurePlannerData\\ElevationDataSRTM3";
    private ElevationService elevationService;


    public SectionGenerator(ElevationService elevationService) {
        this.elevationService = elevationService;
    }

    /**
     * Splits every section again on each pass until a pass yields no extra sections. Each split
     * point is kept in both halves, so consecutive sections share an end point.
     */
    public List<Section> getSections(List<Location> route) {
        Section startSection = new Section(route);
        List<Section> result = Collections.singletonList(startSection);

        while (true) {
            List<Section> nextResult = new ArrayList<Section>();

            for (Section section : result) {
                nextResult.addAll(getSubSections(section));
            }

            // getSubSections returns one or two sections, so an unchanged count means that no
            // section split on this pass.
            if (nextResult.size() == result.size()) {
                return result;
            } else {
                result = nextResult;
                System.out.println();
                System.out.println("Printing SECCCCCCTIIIIION");
                for (Section section : result) {
                    System.out.println(section);
                }
                System.out.println();
            }

        }
    }

    /**
     * Splits at the highest point when it lies inside the section. When the highest point is an
     * end, splits at the point of greatest prominence instead, or at the lowest point when that is
     * the other end. Returns the section unsplit when no point has any drop after it.
     */
    private List<Section> getSubSections(Section section) {

        // Copied so that reversing it leaves the caller's section untouched; the subLists below
        // are views over this copy.
        List<Location> locations = new ArrayList<Location>(section.getLocations());

        int startIndex = 0;
        int endIndex = locations.size() - 1;
        int highestIndex = 0;
        int lowestIndex = 0;
        int highestElevation = 0;
        int lowestElevation = Integer.MAX_VALUE;

        // Find the highest and lowest points
        for (int i = 0; i < locations.size(); i++) {
            Location location = locations.get(i);
            int elevation = location.getElevation();
            if (elevation < lowestElevation) {
                lowestElevation = elevation;
                lowestIndex = i;
            }
            if (elevation > highestElevation) {
                highestElevation = elevation;
                highestIndex = i;
            }
        }

        // Split into sections for highest.
        List<Section> result = new ArrayList<Section>();

        // Splitting at an end point would give a one-point section plus the whole section again,
        // so the count would grow on every pass and getSections would never return.
        if (highestIndex == 0 || highestIndex == locations.size() - 1) {
            // We have an end point which is also the highest point on this section.
            boolean reverse = false;
            // Puts the peak last, where its forward prominence is 0, so each drop is measured on
            // the way towards it.
            if (highestIndex == 0) {
                // Reverse list so the zero index is at the end point.
                Collections.reverse(locations);
                reverse = true;
            }

            int highestProminenceIndex = findHighestProminenceIndex(locations);

            if (highestProminenceIndex < 0) {
                // There is no prominence at all.
                return Collections.singletonList(section);
            }

            if (reverse) {
                // Reverse the list again and the index.
                Collections.reverse(locations);
                // Maps the index back to the original order, e.g. size 10, reversed index 3
                // becomes 6.
                highestProminenceIndex = locations.size() - 1 - highestProminenceIndex;
            }

            if (highestProminenceIndex == 0 || highestProminenceIndex == locations.size() - 1) {
                // The other end drops most: a split there would give the whole section again, so
                // split at the valley.
                highestProminenceIndex = lowestIndex;
            }

            // Both halves include the split point, e.g. size 10 split at 6 gives indices 0..6 and
            // 6..9.
            result.add(new Section(locations.subList(0, highestProminenceIndex + 1)));
            result.add(new Section(locations.subList(highestProminenceIndex, locations.size())));

        } else {
            result.add(new Section(locations.subList(0, highestIndex + 1)));
            result.add(new Section(locations.subList(highestIndex, locations.size())));
        }

        return result;
    }

    /**
     * First index wins on ties because the comparison is strict. Returns -1 when every prominence
     * is 0.
     */
    private int findHighestProminenceIndex(List<Location> locations) {
        int result = -1;
        int highestProminence = 0;
        for (int i = 0; i < locations.size(); i++) {
            int prominence = findProminence(locations, i);
            if (prominence > highestProminence) {
                highestProminence = prominence;
                result = i;
            }
        }

        return result;
    }

    /**
     * Largest drop below the start elevation before the first strictly higher point; equal points
     * do not stop the scan. Elevations 100, 80, 90, 120 give 20 from index 0. The last index
     * always gives 0.
     */
    private int findProminence(List<Location> locations, int startIndex) {
        int startElevation = getElevation(locations.get(startIndex));
        int result = 0;
        for (int i = startIndex + 1; i < locations.size(); i++) {
            Location location = locations.get(i);
            int elevation = getElevation(location);
            if (elevation > startElevation) {
                // Return because we found a higher point.
                return result;
            }
            int difference = startElevation - elevation;
            result = Math.max(result, difference);

        }
        return result;
    }


    private int getElevation(Location location) {
        return location.getElevation();
    }

    private static ElevationServiceSRTM getElevationServiceSRTM() {
        FileSRTMCache cache = new FileSRTMCache(new File(SRTM_CACHE_LOCATION), 1201);
        return new ElevationServiceSRTM(new MemoryElevationSRTMTileCache(30), cache, new SRTM3URLGenerator());
    }

    public static void main(String[] args) {
        ElevationServiceSRTM elevationServiceSRTM = getElevationServiceSRTM();

        List<Location> locations;
        try {
            locations = GPXReader.getCoordinatesFromGPX(new File("c:\\Users\\jdoe\\Dropbox\\Projects\\Abels\\Trip_BinBen\\Bin Ben.gpx"));
        } catch (IOException | ParsingException e) {
            e.printStackTrace();
            return;
        }

        for (Location location : locations) {
            location.setElevation(elevationServiceSRTM.getElevation(location));
        }


        SectionGenerator sectionGenerator = new SectionGenerator(elevationServiceSRTM);

        sectionGenerator.getSections(locations);
    }
}
