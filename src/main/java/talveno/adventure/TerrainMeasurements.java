/*
 * Breaks a walk's length down into terrain classes. The constructor passes each street through
 * getTerrainTag, and getDistanceBreakdown sums the street lengths per class. The seven named
 * classes are then copied into fields, and every other class goes into otherTags. The tag lists
 * are set in instance initializer blocks, which Java runs before the constructor body, so they are
 * ready when the constructor classifies streets. A null walk gives zero for every class, an empty
 * otherTags map and a total distance of 1.
 */
package talveno.adventure;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talveno.osm.Street;
import talveno.osm.Walk;

public class TerrainMeasurements {

    private static final String FIRE_TRAIL = "Fire Trail";
    private static final String WALKING_TRACK = "Walking Track";
    private static final String CYCLEWAY = "Cycleway";
    private static final String MAIN_ROAD = "Main Road";
    private static final String SIDE_ROAD = "Side Road";
    private static final String DIRT_ROAD = "Dirt Road";
    private static final String FOOTPATH = "Footpath";
    private final int mainRoadDistance;
    private final int sideRoadDistance;
    private final int dirtRoadDistance;
    private final int cyclewayDistance;
    private final int walkingTrackDistance;
    private final int fireTrailDistance;
    private final int totalDistance;
    private int footpathDistance;

    {
        // Highway tags which are classified as roads.
        ROADTAGS = Arrays.asList("trunk", "trunk_link","primary", "primary_link", "secondary", "secondary_link", "tertiary", "tertiary_link",
                "residential", "unclassified", "service", "motorway", "motorway_link");
    }

    {
        // For purposes of classifying streets
        SIDEROAD_TAGS = Arrays.asList("residential", "unclassified", "service");
    }

    {
        HANDLED_TAGS = Arrays.asList(FIRE_TRAIL, WALKING_TRACK, CYCLEWAY, MAIN_ROAD, SIDE_ROAD, DIRT_ROAD, FOOTPATH);
    }

    private List<String> ROADTAGS;
    private List<String> SIDEROAD_TAGS;
    private List<String> HANDLED_TAGS;

    /**
     * The distances for the less common tags that we don't have a specific field for
     */
    private Map<String, Integer> otherTags;

    public TerrainMeasurements(Walk walk) {
        // With a null map, getDistance returns 0 and compileOtherTags returns an empty map.
        Map<String,Integer> distances = walk==null ? null : getDistanceBreakdown(walk);
        fireTrailDistance = getDistance(distances, FIRE_TRAIL);
        mainRoadDistance = getDistance(distances, MAIN_ROAD);
        sideRoadDistance = getDistance(distances, SIDE_ROAD);
        dirtRoadDistance = getDistance(distances, DIRT_ROAD);
        cyclewayDistance = getDistance(distances, CYCLEWAY);
        walkingTrackDistance = getDistance(distances, WALKING_TRACK);

        footpathDistance = getDistance(distances, FOOTPATH);

        // The walk may be null; then the total distance falls back to 1.
        totalDistance = walk == null ? 1 : walk.getLengthInMetres();

        otherTags = compileOtherTags(distances);
    }

    private Map<String, Integer> compileOtherTags(Map<String, Integer> distances) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        if (distances == null) {
            return result;
        }
        for (Map.Entry<String, Integer> distanceEntry : distances.entrySet()) {
            // Keeps only classes with no dedicated field, such as a raw highway tag returned by
            // getTerrainTag's fallback.
            if (!HANDLED_TAGS.contains(distanceEntry.getKey())) {
                result.put(distanceEntry.getKey(), distanceEntry.getValue());
            }
        }
        return result;
    }

    public int getDirtRoadDistance() {
        return dirtRoadDistance;
    }

    public int getCyclewayDistance() {
        return cyclewayDistance;
    }

    public int getWalkingTrackDistance() {
        return walkingTrackDistance;
    }

    public int getFireTrailDistance() {
        return fireTrailDistance;
    }

    public int getFootpathDistance() {
        return footpathDistance;
    }

    public int getMainRoadDistance() {
        return mainRoadDistance;
    }

    public int getSideRoadDistance() {
        return sideRoadDistance;
    }

    private Map<String, Integer> getDistanceBreakdown(Walk walk) {
        // Accumulate results based on the type
        // e.g "Heather Track" => n metres.
        Multimap<String,Integer> values = ArrayListMultimap.create();
        for (Street street : walk.getEdgeList()) {
            String tag = getTerrainTag(street);

            // ArrayListMultimap keeps repeated key/value pairs, so two streets of equal length
            // under the same class are both counted.
            boolean added = values.put(tag, street.getLengthInMetres());
            if (!added) {
                throw new RuntimeException("Multimap doesn't support duplicates");
            }

        }
        Map<String, Integer> result = new HashMap<String, Integer>();

        for (String terrainType : values.keySet()) {
            // Add up all the lengths.
            int total = 0;
            // For example, two "path" streets of 120 and 80 metres give Walking Track a total of
            // 200.
            for (Integer length : values.get(terrainType)) {
                total += length;
            }
            result.put(terrainType, total);
        }
        return result;
    }


    /**
     * The checks run in order. Track, path and cycleway map directly to a class. Road tags are
     * then split by pavement and by side-road membership. Paved footways and pedestrian streets
     * become footpath, while unpaved footways become walking track.
     */
    private String getTerrainTag(Street street) {
        String highwayTag = street.getHighwayTag();
        if (highwayTag.equals("track")) {
            return FIRE_TRAIL;
        }
        if (highwayTag.equals("path")) {
            return WALKING_TRACK;
        }
        if (highwayTag.equals("cycleway")) {
            return CYCLEWAY;
        }
        // Unpaved road vs side road vs main road
        if (isRoadTag(highwayTag)) {
            // An unpaved road is a dirt road whether it is a main road or a side road.
            if (!street.isPaved()) {
                return DIRT_ROAD;
            }

            // Side road or main road?
            if (SIDEROAD_TAGS.contains(highwayTag)) {
                return SIDE_ROAD;
            }
            return MAIN_ROAD;
        }

        if (highwayTag.equals("footway")) {
            // Paved or unpaved
            return street.isPaved() ? FOOTPATH : WALKING_TRACK;
        }
        if (highwayTag.equals("pedestrian")) {
            // Pedestrian streets are paved
            return FOOTPATH;
        }

        // Any other tag is returned unchanged, so it ends up in otherTags under its own name.
        return highwayTag;
    }

    private boolean isRoadTag(String tag) {
        return ROADTAGS.contains(tag);
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    /**
     * Sums the distances of all the given tags, and a missing tag adds 0.
     */
    private int getDistance(Map<String, Integer> distances, String... tags) {
        if (distances == null) {
            return 0;
        }

        int result = 0;
        // Quick helper to return total distance.
        for(String tag : tags) {
            Integer distance = distances.get(tag);
            if (distance != null) {
                result+=distance;
            }
        }
        return result;
    }
    
    /**
     * Callers get a read-only view and cannot change the breakdown.
     */
    public Map<String, Integer> getOtherTags() {
        return Collections.unmodifiableMap(otherTags);
    }
}
