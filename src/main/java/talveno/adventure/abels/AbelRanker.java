/*
 * Ranks peaks read from a CSV by averaging three per-property ranks, then writes the result beside
 * the input file. calculateRanks reads rows through readPeakList and sorts three copies of the
 * list by elevation, prominence and area. It passes each copy to populateRankings, which stores a
 * position-based rank in the shared Peak objects under one key. All three keys must be stored
 * before the average is taken. A final sort on that average assigns the whole-number rankIndex,
 * and rows are written back in input order.
 */
package talveno.adventure.abels;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculates the 'rank' for each abel.
 * <p>
 * This is done by ranking each peak based on its elevation, prominence and area.
 * Peaks are ranked by each of these three properties seperately, and their total rank determined by averaging each of these.
 */
public class AbelRanker {

    /**
     * These are zero-based CSV column positions read by readPeakList.
     */
    public static final int NAME_INDEX = 2;
    public static final int ELEVATION_INDEX = 3;
    public static final int PROMINENCE_INDEX = 4;
    public static final int AREA_INDEX = 22;
    public static final int SEPARATION_INDEX = 7;

    static String KEY_ELEVATION = "elevation";
    static String KEY_PROMINENCE = "prominence";
    static String KEY_AREA = "area";



    public void calculateRanks(File inputFile) throws IOException {
        List<String> lines = Files.readLines(inputFile, StandardCharsets.UTF_8);
        List<Peak> peaks = readPeakList(lines);

        // we now create a list for sorting in each category

        List<Peak> sortByElevation = new ArrayList<>(peaks);
        // Sorted ascending, so populateRankings gives the highest elevation, and below the highest
        // prominence, the largest rank number.
        sortByElevation.sort(Comparator.comparingInt(o -> o.elevation));

        List<Peak> sortByProminence = new ArrayList<>(peaks);
        sortByProminence.sort(Comparator.comparingInt(o -> o.prominence));

        List<Peak> sortByArea = new ArrayList<>(peaks);
        // Sorted descending, so the largest area sits at position 0 and gets rank 1.
        sortByArea.sort((o1, o2) -> o2.area - o1.area);

        populateRankings(sortByElevation, KEY_ELEVATION);
        populateRankings(sortByProminence, KEY_PROMINENCE);
        populateRankings(sortByArea, KEY_AREA);

        StringBuilder stringBuilder = new StringBuilder();

        // now we combine the scores
        for (Peak peak : peaks) {
            // A peak with zero or negative area aborts the whole run before the output file is
            // written.
            if (peak.area <= 0) {
                throw new IllegalStateException("Peak has no AREA! " + peak.name);
            }
            peak.averageRank = (peak.getRanking(KEY_ELEVATION) + peak.getRanking(KEY_PROMINENCE) + peak.getRanking(KEY_AREA)) / 3;
        }

        // now we sort the peaks again so they are in the same order as the rank, and then add a full rank
        List<Peak> sortByRanking = new ArrayList<>(peaks);
        // Math.signum keeps fractional gaps: a difference of 0.5 would truncate to 0 under a plain
        // int cast, while signum gives 1. The highest average comes first and gets rankIndex 1.
        sortByRanking.sort((o1, o2) -> (int)Math.signum(o2.averageRank - o1.averageRank));

        int rank = 1;
        for (Peak peak : sortByRanking) {
            peak.rankIndex = rank;
            System.out.println("Set rank for " + peak.name + " to " + rank);
            rank++;
        }

        for (Peak peak : peaks) {
            // Each output row holds name, elevation, average rank to one decimal and rankIndex, in
            // input order rather than rank order.
            stringBuilder.append(peak.name + "," + peak.elevation + "," + String.format("%1.1f", peak.averageRank) + "," + peak.rankIndex + "\n");
        }

        // The suffix is appended to the full file name, so SydneyAbels.csv becomes
        // SydneyAbels.csvranked.csv.
        File outputFile = new File(inputFile.getParentFile(), inputFile.getName() + "ranked.csv");

        Files.asCharSink(outputFile, StandardCharsets.UTF_8).write(stringBuilder.toString());

        System.out.println("Wrote result to " + outputFile.getAbsolutePath());


    }

    /**
     * Walks the sorted list from the end and groups runs of equal values. Each position adds
     * index+1 to the group total, and tied peaks share the mean. For example, values [100, 200,
     * 200, 300] give 300 rank 4, both 200s (3+2)/2 = 2.5, and 100 rank 1. The list must be sorted
     * so that equal values are adjacent.
     */
    private void populateRankings(List<Peak> peakList, String key) {
        int previousValue = -1;
        double rankTotal = 0;
        Collection<Peak> currentPeaks = new ArrayList<>();
        for (int index=peakList.size()-1; index>=0; index--) {
            Peak currentPeak = peakList.get(index);
            int currentValue = currentPeak.getValue(key);
            // The first peak starts a new group unless its value is -1, so the first flush
            // receives an empty collection and sets nothing.
            if (currentValue != previousValue) {
                // we have found a new peak value!
                setRankingForPeak(key, rankTotal, currentPeaks);
                currentPeaks = new ArrayList<>();
                rankTotal = 0;
            }
            currentPeaks.add(currentPeak);
            rankTotal += index+1;
            previousValue = currentValue;
        }
        // finish up
        setRankingForPeak(key, rankTotal, currentPeaks);
    }

    private void setRankingForPeak(String key, double rankTotal, Collection<Peak> currentPeaks) {
        // For an empty group this is 0/0 = NaN, but the loop then has no peaks to set.
        double averageRank = rankTotal / currentPeaks.size();
        for (Peak aPeak : currentPeaks) {
            aPeak.setRanking(key, averageRank);

            System.out.println("Set ranking for " + key + " for " + aPeak.name + " to " + averageRank + " with value " + aPeak.getValue(key));

        }
    }

    /**
     * Keeps only lines starting with "-", which skips the header and other non-coordinate rows.
     * index counts the kept rows from 0 and becomes fileIndex. A non-numeric elevation,
     * prominence, area or separation field throws NumberFormatException.
     */
    private List<Peak> readPeakList(List<String> lines) {
        Splitter splitter = Splitter.on(',');
        int index = 0;
        List<Peak> peaks = new ArrayList<>();
        for (String line : lines) {
            if (!line.startsWith("-")) {
                // Doesn't start with a coordinate, so skip
                continue;
            }
            List<String> values = splitter.splitToList(line);
            if (values.get(0).equals("")) {
                continue;
            }
            System.out.println(line);
            Peak peak = new Peak(index,
                    Integer.parseInt(values.get(ELEVATION_INDEX)),
                    values.get(NAME_INDEX),
                    Integer.parseInt(values.get(PROMINENCE_INDEX)),
                    Integer.parseInt(values.get(AREA_INDEX)),
                    Double.parseDouble(values.get(SEPARATION_INDEX)));
            peaks.add(peak);
            index++;
        }
        return peaks;
    }


    /**
     * This mutable holder is shared by every sorted copy, so rankings written through one list are
     * seen through the others and through the original list.
     */
    private static class Peak {

        int fileIndex;
        int rankIndex;
        int elevation;
        String name;
        int prominence;
        int area;
        double separation;
        // each ranking value by its key name
        Map<String, Double> rankings;
        /**
         * Holds the three properties under the same keys used for rankings, so populateRankings
         * can read any of them generically.
         */
        Map<String, Integer> values;

        double averageRank;

        private Peak(int fileIndex, int elevation, String name, int prominence, int area, double separation) {
            this.fileIndex = fileIndex;
            this.elevation = elevation;
            this.name = name;
            this.prominence = prominence;
            this.area = area;
            this.separation = separation;
            rankings = new HashMap<>();
            values = new HashMap<>();
            values.put(KEY_ELEVATION, elevation);
            values.put(KEY_PROMINENCE, prominence);
            values.put(KEY_AREA, area);
        }

        public void setRanking(String key, double rank) {
            rankings.put(key, rank);
        }

        public int getValue(String key) {
            return values.get(key);
        }

        /**
         * Unboxes the stored Double, so it may only be called after populateRankings has run for
         * that key.
         */
        public double getRanking(String key) {
            return rankings.get(key);
        }
    }

    public static void main(String[] args) {
        try {
            // The relative path is resolved against the working directory, and the ranked file is
            // written next to it.
            new AbelRanker().calculateRanks(new File("SydneyAbels.csv"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
