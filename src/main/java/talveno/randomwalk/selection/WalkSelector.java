/*
 * Asks each grader for its ordered quality bands, then, from the best band down, intersects the
 * walks in that band across all graders and picks uniformly at random from the first non-empty
 * intersection. Null is returned if no band within MAX_QUALITY yields one.
 */
package talveno.randomwalk.selection;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;

import talveno.osm.Walk;

public class WalkSelector {
    /**
     * Every grader's list must hold at least this many bands, or grading.get(quality) throws.
     */
    private static final int MAX_QUALITY = 4;
    private Random random = new Random();



    Walk selectWalk(Collection<Walk> walks) {
        Collection<List<Set<Walk>>> gradings = new ArrayList<>();
        for (Grader grader : getGraders()) {
            gradings.add(grader.gradeWalks(walks));
        }
        List<Walk> walksToChooseFrom = null;
        for (int quality=0;quality<MAX_QUALITY;quality++) {
            // Sets.intersection returns a view; the inner loop stops once it is empty, since
            // further intersections cannot refill it.
            Set possibleWalks = null;
            for (List<Set<Walk>> grading : gradings) {
                Set walksOfThisQuality = grading.get(quality);
                if (possibleWalks==null) {
                    possibleWalks = walksOfThisQuality;
                } else {
                    possibleWalks = Sets.intersection(possibleWalks, walksOfThisQuality);
                }
                if (possibleWalks.isEmpty()) {
                    break;
                }
            }
            // Stays null when there are no gradings, which also leads to returning null.
            if (possibleWalks != null && !possibleWalks.isEmpty()) {
                walksToChooseFrom = new ArrayList<>(possibleWalks);
                break;
            }
        }
        if (walksToChooseFrom != null) {
            return walksToChooseFrom.get(random.nextInt(walksToChooseFrom.size()));
        }
        return null;
    }

    private Collection<Grader> getGraders() {
        Collection<Grader> result = new ArrayList<>();
        return result;
    }

}
