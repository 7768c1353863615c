/*
 * Measures each walk's quietness once, caching the value per walk, then derives the mean and the
 * population standard deviation of those values; getStandardDeviation is called from gradeWalks
 * with the cached values.
 */
package talveno.randomwalk.selection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import talveno.osm.Walk;
import talveno.randomwalk.Quietness;

public class QuietnessGrader implements Grader {
    @Override
    public List<Set<Walk>> gradeWalks(Collection<Walk> walks) {
        List<Set<Walk>> result = new ArrayList<>();

        int total = 0;
        Map<Walk, Integer> quiets = new HashMap<>();
        for (Walk walk : walks) {
            int quietness = Quietness.measureQuietness(walk);
            total += quietness;
            quiets.put(walk, quietness);
        }
        // Double division: an empty collection gives 0.0/0, so the mean is NaN rather than an
        // exception.
        double mean = (double) total/walks.size();
        double std = getStandardDeviation(mean, quiets.values());
        for (Walk walk : walks) {
            int quietness  = quiets.get(walk);
            double difference = quietness-mean;
        }

        return null;
    }

    /**
     * Population deviation, dividing by the count rather than count minus one: values 2 and 4 with
     * mean 3 give squares 1+1, variance 1, result 1.
     */
    double getStandardDeviation(double mean, Collection<Integer> values) {
        double sumOfSquares = 0;
        for (Integer value : values) {
            double quietness = value;
            sumOfSquares += (mean - quietness) * (mean - quietness);
        }
        double variance = sumOfSquares / values.size();
        return Math.sqrt(variance);
    }
}
