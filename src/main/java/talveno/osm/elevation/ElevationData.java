/*
 * Pairs an OSM node id with an elevation as an immutable value. Two instances are equal only when
 * both the id and the elevation match, so a set of them holds one entry for each distinct pair.
 */
package talveno.osm.elevation;

import java.util.Objects;

/**
 * The elevation of one OSM node.
 */
public class ElevationData {
    private final String nodeID;
    private final int elevation;

    public ElevationData(String nodeID, int elevation) {
        this.nodeID = nodeID;
        this.elevation = elevation;
    }

    public String getNodeID() {
        return nodeID;
    }

    public int getElevation() {
        return elevation;
    }

    @Override
    public boolean equals(Object o) {
        // Through Objects.equals, a null id equals only another null id.
        if (!(o instanceof ElevationData)) {
            return false;
        }
        ElevationData other = (ElevationData) o;
        return elevation == other.elevation && Objects.equals(nodeID, other.nodeID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeID, elevation);
    }
}
