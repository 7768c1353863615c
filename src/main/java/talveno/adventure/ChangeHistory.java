package talveno.adventure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.jgrapht.Graph;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;

/**
 * Keeps track of changes to a Walk being built.
 * Can undo (but not redo) changes.
 */
public class ChangeHistory {

    // Each version holds the streets added to the walk by one change.
    // The latest change is the head of the deque.
    private Deque<Version> data;
    private Graph<Location, Street> graph;

    public ChangeHistory(Graph<Location, Street> graph) {
        this.graph = graph;
        data = new ArrayDeque<>();
    }

    /**
     * Creates a new deque but shares the Version objects and the graph with the source history.
     */
    public ChangeHistory(ChangeHistory changeHistory) {
        this.data = new ArrayDeque<>(changeHistory.data);
        this.graph = changeHistory.graph;
    }

    /**
     * The versions are expected oldest first, as getVersions returns them. They are reversed so
     * the latest becomes the head.
     */
    public ChangeHistory(Graph<Location, Street> graph, List<ChangeHistory.Version> versions) {
        this.graph = graph;
        List<ChangeHistory.Version> versionsCopy = new ArrayList<>(versions);
        Collections.reverse(versionsCopy);
        this.data = new ArrayDeque<>(versionsCopy);
    }

    /** Get the description of the change that will be undone by undoLatestChange().
     * @return The description or null if there are fewer than two versions.
     */
    public String getCurrentUndoDescription() {
        // With a single version, undoing would leave no streets to build a walk from.
        if (data.size() < 2) {
            return null;
        }

        return data.peek().description;
    }

    /** Add a version to the change history. */
    public void addVersion(Walk walk, String description) {
        // The walk must extend the recorded one. If 3 streets are recorded and the walk has 5, the
        // first 3 must match and streets 4 and 5 become the new version. A walk shorter than the
        // recorded streets makes subList throw.
        List<Street> currentStreets = getStreets(getVersions());
        List<Street> walkStreets = walk.getEdgeList();
        List<Street> checkStreets = walkStreets.subList(0, currentStreets.size());
        if (!currentStreets.equals(checkStreets)) {
            throw new IllegalStateException("New walk does not match current walk. Current=" + currentStreets + ". NewStreets=" + walkStreets);
        }

        List<Street> newStreets = new ArrayList<>(walkStreets.subList(currentStreets.size(), walkStreets.size()));
        // A walk that adds no streets records no version.
        if (newStreets.isEmpty()) {
            return;
        }

        if (!currentStreets.isEmpty()) {
            // The new section must start where the current walk ends.
            Location previousLastLocation = currentStreets.get(currentStreets.size() - 1).getEnd();
            Location nextLocation = newStreets.get(0).getStart();
            if (!previousLastLocation.equals(nextLocation)) {
                throw new IllegalStateException("Section start does not match previous section end. " +
                        "Start=" + nextLocation + " PreviousEnd=" + previousLastLocation);
            }
        }

        data.push(new Version(description, newStreets));
    }

    /** Undo the latest change to the walk. */
    public Walk undoLatestChange() {
        // Returns null when there is nothing to undo or when the removed version was the only one.
        // Otherwise the walk is rebuilt from all remaining versions.
        if (data.isEmpty()) {
            return null;
        }

        data.pop();

        Version previous = data.peek();
        return previous == null ? null : compileWalk(getStreets(getVersions()));
    }

    /**
     * The length is the sum of the graph's current edge weights, so it follows the latest
     * weighting.
     */
    private Walk compileWalk(List<Street> streets) {
        double length = 0;
        for (Street street : streets) {
            length += graph.getEdgeWeight(street);
        }

        return new Walk(graph, streets, null, length);
    }

    /**
     * Returned oldest first, the order the list constructor accepts.
     */
    public List<Version> getVersions() {
        List<Version> versions = new ArrayList<>(data);
        Collections.reverse(versions);
        return versions;
    }

    private List<Street> getStreets(Collection<Version> sections) {
        List<Street> result = new ArrayList<>();
        for (Version version : sections) {
            result.addAll(version.streets);
        }
        return result;
    }

    public static class Version {

        String description;
        List<Street> streets;

        public Version(String description, List<Street> streets) {
            this.description = description;
            // Copied so that later changes to the caller's list cannot alter this version.
            this.streets = new ArrayList<>(streets);
        }

        public String getDescription() {
            return description;
        }

        public List<Street> getStreets() {
            return Collections.unmodifiableList(streets);
        }
    }
}
