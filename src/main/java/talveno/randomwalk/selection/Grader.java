package talveno.randomwalk.selection;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import talveno.osm.Walk;

/**
 * WalkSelector reads each returned list by index, from 0 up to MAX_QUALITY - 1.
 */
public interface Grader {
    /**
     * Returns a list of sets of walks graded by whatever this grader does.
     * Position in the list indicates quality of the walk, with the best first.
     */
    List<Set<Walk>> gradeWalks(Collection<Walk> walks);
}
