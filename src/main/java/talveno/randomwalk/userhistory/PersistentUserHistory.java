/*
 * Keeps a per-user history of walks as a list of walk IDs plus per-segment visit counts, held as
 * plain strings so the object stays serializable. Adding a walk decodes the count strings into a
 * map, increments one count per segment, and re-encodes the whole map, replacing the list. Reading
 * the history decodes the same strings and splits each key back into its three parts to rebuild
 * segments.
 */
package talveno.randomwalk.userhistory;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talveno.randomwalk.Segment;

public class PersistentUserHistory implements Serializable {
    private static final String SEP = "@#$";
    private static final String SEGMENT_SEP = "%^&";
    private String userID;

    // IDs of the walks already added to the history
    private List<Long> walkIDs;

    // segment counts, each encoded as "<segment key><SEGMENT_SEP><count>"
    private List<String> segmentCountString;

    /**
     * Creates an empty persistent history for a user
     * @param userID
     */
    public PersistentUserHistory(String userID) {
        this.userID = userID;
        this.walkIDs = new ArrayList<>();
        this.segmentCountString = new ArrayList<>();
    }

    /**
     * Adds a walk
     * @param walkID
     * @param segments
     */
    public void addWalk(long walkID, List<Segment> segments) {
        // A walk ID already present leaves both the ID list and the counts unchanged, so repeating
        // a call adds nothing.
        if (walkIDs.contains(walkID)) {
            return; // cannot add duplicate
        }

        walkIDs.add(walkID);
        Map<String, Integer> segmentCount = loadSegmentCount();
        // Each occurrence counts, so a segment listed twice in one walk gains 2.
        for (Segment segment : segments) {
            final String key = getKey(segment);
            Integer currentCount = segmentCount.get(key);
            if (currentCount == null) {
                currentCount = 0;
            }
            int newCount = currentCount + 1;
            segmentCount.put(key, newCount);
        }
        // store in a list
        segmentCountString = storeSegmentCount(segmentCount);
    }

    private Map<String, Integer> loadSegmentCount() {
        Map<String, Integer> result = new HashMap<>();
        final Splitter splitter = Splitter.on(SEGMENT_SEP);
        for (String record : segmentCountString) {
            final List<String> values = Lists.newArrayList(splitter.split(record));
            // A record "7@#$1@#$2%^&3" yields key "7@#$1@#$2" with count 3.
            result.put(values.get(0), Integer.valueOf(values.get(1)));
        }
        return result;
    }

    private List<String> storeSegmentCount(Map<String, Integer> segmentCount) {
        List<String> result = new ArrayList<>();
        // Entries come out in HashMap order, so the records may be reordered after each add.
        for (Map.Entry<String, Integer> entry : segmentCount.entrySet()) {
            result.add(entry.getKey() + SEGMENT_SEP + entry.getValue());
        }
        return result;
    }

    private String getKey(Segment segment) {
        // Way 7 from node 1 to node 2 gives the key "7@#$1@#$2".
        return segment.getWayID() + SEP + segment.getStartNodeID() + SEP + segment.getEndNodeID();
    }

    /**
     * Returns the map of segment to count
     * @return map with key = segment and value = count
     */
    public Map<Segment, Integer> getHistory() {
        final Map<String, Integer> history = loadSegmentCount();
        Map<Segment, Integer> result = new HashMap<>();
        final Splitter splitter = Splitter.on(SEP);
        for (Map.Entry<String, Integer> entry : history.entrySet()) {
            final List<String> values = Lists.newArrayList(splitter.split(entry.getKey()));
            // The parts go back to the constructor in the order getKey joined them: way, start
            // node, end node.
            result.put(new Segment(values.get(0), values.get(1), values.get(2)), entry.getValue());
        }
        return result;
    }
}
