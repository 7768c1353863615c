/*
 * Identifies a directed piece of a way by its way ID and the IDs of its start and end nodes, used
 * as a key in visit-count maps.
 */
package talveno.randomwalk;

public class Segment {

    private String wayID;
    private String startNodeID;
    private String endNodeID;

    public Segment(String wayID, String startNodeID, String endNodeID) {
        this.wayID = wayID;
        this.startNodeID = startNodeID;
        this.endNodeID = endNodeID;
    }

    /**
     * All three IDs must match, so A→B and B→A are different segments. The IDs must be non-null,
     * because equals and hashCode dereference them.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Segment)) return false;

        Segment segment = (Segment) o;

        if (!endNodeID.equals(segment.endNodeID)) return false;
        if (!startNodeID.equals(segment.startNodeID)) return false;
        if (!wayID.equals(segment.wayID)) return false;

        return true;
    }

    public int hashCode() {
        int result = wayID.hashCode();
        result = 31 * result + startNodeID.hashCode();
        result = 31 * result + endNodeID.hashCode();
        return result;
    }

    public String getWayID() {
        return wayID;
    }

    public String getStartNodeID() {
        return startNodeID;
    }

    public String getEndNodeID() {
        return endNodeID;
    }
}
