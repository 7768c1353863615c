package talveno.osm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgrapht.graph.DefaultWeightedEdge;

/**
 * A section of an OpenStreetMap way between two graph vertices. The weight lives in the edge
 * itself, so it travels with the street into other graphs. Equality is identity.
 */
public class Street extends DefaultWeightedEdge {
    private static final List<String> PAVED_SURFACES = Arrays.asList("paved", "asphalt", "concrete",
            "concrete:plates", "concrete:lanes", "paving_stones", "sett", "cobblestone", "metal", "wood", "chipseal");

    private String id = "";
    private String name = "";
    private String highwayTag = "path";
    private Map<String, String> tags = new HashMap<>();
    private int lengthInMetres;
    private List<Location> streetNodes;
    private Location start;
    private Location end;

    public Location getStart() {
        return start != null ? start : (Location) getSource();
    }

    public Location getEnd() {
        return end != null ? end : (Location) getTarget();
    }

    /**
     * For a street that is not in a graph.
     */
    public void setStartAndEndLocation(Location start, Location end) {
        this.start = start;
        this.end = end;
    }

    /**
     * The start, then every node after it; the last is the end.
     */
    public List<Location> getAllLocations() {
        List<Location> result = new ArrayList<>();
        result.add(getStart());
        if (streetNodes == null) {
            result.add(getEnd());
        } else {
            result.addAll(streetNodes);
        }
        return result;
    }

    /**
     * The nodes after the start, the end included.
     */
    public void setStreetNodes(List<Location> streetNodes) {
        this.streetNodes = streetNodes;
    }

    /**
     * Sets the nodes of the street running the other way to the one with these nodes.
     */
    public void setStreetNodesReverse(List<Location> forwardNodes) {
        if (forwardNodes == null) {
            streetNodes = null;
            return;
        }
        List<Location> reversed = new ArrayList<>();
        for (int i = forwardNodes.size() - 2; i >= 0; i--) {
            reversed.add(forwardNodes.get(i));
        }
        reversed.add(getEnd());
        streetNodes = reversed;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getHighwayTag() {
        return highwayTag;
    }

    public void setHighwayTag(String highwayTag) {
        this.highwayTag = highwayTag;
    }

    /**
     * The highway type for display, "secondary_link" as "Secondary link".
     */
    public String getHighwayDescription() {
        String text = highwayTag.replace('_', ' ');
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * The name, or the highway type for a street without one.
     */
    public String getDescription() {
        return name.isEmpty() ? getHighwayDescription() : name;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public String getTagValue(String key) {
        return tags.getOrDefault(key, "");
    }

    public int getLengthInMetres() {
        return lengthInMetres;
    }

    public void setLengthInMetres(int lengthInMetres) {
        this.lengthInMetres = lengthInMetres;
    }

    /**
     * End elevation less start elevation, 0 while either is unknown.
     */
    public int getClimb() {
        int startElevation = getStart().getElevation();
        int endElevation = getEnd().getElevation();
        return startElevation < 0 || endElevation < 0 ? 0 : endElevation - startElevation;
    }

    /**
     * Copies everything but the nodes and the ends.
     */
    public void copyValues(Street other) {
        id = other.id;
        name = other.name;
        highwayTag = other.highwayTag;
        tags = new HashMap<>(other.tags);
        lengthInMetres = other.lengthInMetres;
    }

    /**
     * In the squared degree units of Geography.distToSegmentSquared.
     */
    public double distanceSquared(Coordinate coordinate) {
        List<Location> locations = getAllLocations();
        double result = Double.MAX_VALUE;
        for (int i = 1; i < locations.size(); i++) {
            result = Math.min(result, Geography.distToSegmentSquared(coordinate, locations.get(i - 1), locations.get(i)));
        }
        return result;
    }

    public boolean isAdjacent(Street other) {
        return getCommonLocation(other) != null;
    }

    /**
     * An end shared with the other street, or null.
     */
    public Location getCommonLocation(Street other) {
        if (other == null) {
            return null;
        }
        if (getStart().equals(other.getStart()) || getStart().equals(other.getEnd())) {
            return getStart();
        }
        if (getEnd().equals(other.getStart()) || getEnd().equals(other.getEnd())) {
            return getEnd();
        }
        return null;
    }

    /**
     * Whether the other is this street running the other way.
     */
    public boolean isReverse(Street other) {
        return other != null && id.equals(other.id) && getStart().equals(other.getEnd()) && getEnd().equals(other.getStart());
    }

    public GeoRectangle getBounds() {
        return GeoRectangle.getBoundingBox(getAllLocations());
    }

    public boolean isPaved() {
        String surface = tags.get("surface");
        if (surface == null) {
            return !highwayTag.equals("track") && !highwayTag.equals("path") && !isWaterway();
        }
        return PAVED_SURFACES.contains(surface);
    }

    /**
     * Only a surface tag makes a street unpaved: without one it is neither paved nor unpaved for sure.
     */
    public boolean isUnpaved() {
        String surface = tags.get("surface");
        return surface != null && !PAVED_SURFACES.contains(surface);
    }

    public boolean isWaterway() {
        return tags.containsKey("waterway");
    }

    public boolean isPublicAccess() {
        String access = tags.getOrDefault("access", "yes");
        return !access.equals("private") && !access.equals("no");
    }

    /**
     * The maxspeed tag in km/h, 0 when unknown.
     */
    public int getMaximumDrivingSpeed() {
        try {
            return Integer.parseInt(tags.getOrDefault("maxspeed", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return getDescription() + " (" + id + ")";
    }
}
