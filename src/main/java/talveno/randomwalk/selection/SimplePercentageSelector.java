/*
 * Chooses one walk from precomputed WalkMetrics by sorting them under several comparators:
 * quietness and total turn always, plus difference from the previous walk and new metres against
 * the user's history when those are given. selectWalkByRank removes walks position by position
 * from the worst end of every sorted list until too few would remain, then picks randomly among
 * the survivors. selectWalk instead keeps walks in the top n percent of every list, raising n from
 * 1 until enough remain. Both first write history and previous-walk data into the WalkMetrics
 * objects, which the matching comparators read, so that step must come before sorting.
 */
package talveno.randomwalk.selection;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import talveno.osm.Walk;
import talveno.randomwalk.Segment;
import talveno.randomwalk.WalkMetrics;
import talveno.randomwalk.userhistory.PersistentUserHistory;

public class SimplePercentageSelector {
    /**
     * Used for the final uniform pick among the surviving walks.
     */
    private Random random = new Random();


    /**
     * Mutates the passed WalkMetrics (new-metres percent, common vertices, rankings); an empty
     * walks collection makes list.get(0) throw IndexOutOfBoundsException.
     */
    public Walk selectWalkByRank(Collection<WalkMetrics> walks, int threshold, PersistentUserHistory history, Collection<String> previousWalk) {
        if (history != null) {
            addNewMetres(walks, threshold, history.getHistory());

        }
        if (previousWalk != null) {
            addCommonVertices(walks, previousWalk);

        }
        // The extra comparators are added under the same null checks as the calculations above, so
        // no comparator reads a value that was not computed.
        List<WalkRanker> comparators = getComparators(history, previousWalk);

        // For each of the comparators, record the position in a sorted list.
        Map<WalkRanker, List<WalkMetrics>> lists = new HashMap<>();
        for (WalkRanker walkRanker : comparators) {
            // A fresh copy per comparator, so each sort leaves walks and the other lists
            // untouched, while the same WalkMetrics objects are shared by all lists.
            List<WalkMetrics> list = new ArrayList<>(walks);
            Collections.sort(list, walkRanker.comparator);
            lists.put(walkRanker, list);
            // Positions are 1-based: the best walk under this comparator is passed 1, the worst
            // walks.size().
            int index = 1;
            for (WalkMetrics walk : list) {
                walk.addRanking(index);
                ++index;
            }
            System.out.println();
            System.out.println("Best walk for " + walkRanker.description + " is " + list.get(0).getAttributes());
            System.out.println("Worst walk for " + walkRanker.description + " is " + Iterables.getLast(list).getAttributes());

        }
        int randomSize = Math.min(20, walks.size()/10);
        randomSize=1;

        // Now select the best walks, by removing the worst walks from each of the ranks.
        List<WalkMetrics> bestWalks = getBestWalks(lists.values(), walks, randomSize);

        {
            // This block only logs the best and worst walks by getRank; it does not affect which
            // walk is chosen.
            List<WalkMetrics> list = new ArrayList<>(walks);
            Collections.sort(list, new Comparator<WalkMetrics>() {
                @Override
                public int compare(WalkMetrics o1, WalkMetrics o2) {
                    return o1.getRank().compareTo(o2.getRank());
                }
            });
            System.out.println();
            System.out.println("Best rank is " + list.get(0).getAttributes());
            System.out.println("Worst rank is " + Iterables.getLast(list).getAttributes());
        }
        // With randomSize of 1 and a non-empty walks collection, bestWalks holds at least one
        // walk, so nextInt gets a positive bound.
        WalkMetrics result = bestWalks.get(random.nextInt(bestWalks.size()));
        System.out.println("Choosing from " + randomSize + " best walks out of a total list of " + walks.size());
        System.out.println("Chosen result is " + result.getAttributes());
        return result.getWalk();
    }

    /**
     * Works back from the last position: at each index it removes, from a copy of the survivors,
     * the walk at that position in every sorted list, and returns the previous survivors once a
     * removal would leave fewer than required. Example with lists A,B,C,D and B,A,D,C and 1
     * required: index 3 removes D and C, leaving A,B; index 2 removes nothing new; index 1 would
     * leave none, so A,B is returned.
     */
    private List<WalkMetrics> getBestWalks(Collection<List<WalkMetrics>> lists, Collection<WalkMetrics> allWalks, int numberOfResultsRequired) {
        List<WalkMetrics> previousResult  = new ArrayList<>(allWalks);
        int index = allWalks.size()-1;
        while (true) {
            List<WalkMetrics>  newResult = new ArrayList<>(previousResult);
            for (List<WalkMetrics> list : lists) {
                // List.remove(Object) matches by equals and does nothing for a walk already
                // removed through another list.
                newResult.remove(list.get(index));
            }
            if (newResult.size()<numberOfResultsRequired) {
                System.out.println("Index=" + index);
                return previousResult;
            }
            previousResult = newResult;
            --index;
            // With at least one list and numberOfResultsRequired of 1 or more, index 0 removes
            // every walk, so the method returns before this check is reached.
            if (index<0) {
                throw new IllegalStateException("Shouldn't get to here, unless numberOfResultsRequired<lists.size");
            }
        }
    }

    private void addCommonVertices(Collection<WalkMetrics> walks, Collection<String> previousWalk) {
        for (WalkMetrics walkMetrics : walks) {
            walkMetrics.calculateCommonVertices(previousWalk);
        }
    }


    /**
     * Unlike selectWalkByRank this returns the WalkMetrics itself and does not call addRanking.
     */
    public WalkMetrics selectWalk(Collection<WalkMetrics> walks, int threshold, PersistentUserHistory history, List<String> previousWalk) {
        if (history != null) {
            addNewMetres(walks, threshold, history.getHistory());

        }
        if (previousWalk != null) {
            addCommonVertices(walks, previousWalk);

        }
        List<WalkRanker> comparators = getComparators(history, previousWalk);
        List<List<WalkMetrics>> walkLists = new ArrayList<>();

        // For each of the comparators, keep a sorted list.
        for (WalkRanker walkRanker : comparators) {
            List<WalkMetrics> list = new ArrayList<>(walks);
            Collections.sort(list, walkRanker.comparator);
            walkLists.add(list);
            System.out.println("Best walk is " + list.get(0).getAttributes() + " worst is " + Iterables.getLast(list).getAttributes());
        }
        int minimumResults = Math.min(10, walks.size());
        minimumResults = 1;


        List<WalkMetrics> validWalks = new ArrayList<>(walks);
        System.out.println("Choosing WalkMetrics.");
        System.out.println("Total available walks=" + walks.size());
        String[] filterDescriptions = new String[]{"Quietness", "Repeated Nodes", "Total Turn",
                "Enclosed Area", "New Metres", "Hilliness"};

        // Each pass restarts from all walks and intersects the top n percent of every sorted list;
        // at n=100 each top list is the whole list, so with at least one walk the loop stops by
        // then.
        for (int n=1;n<=100; ++n) {
            System.out.println("Looking at top " + n + "%");
            validWalks = new ArrayList<>(walks);
            int comparatorIndex = 0;
            for (List<WalkMetrics> sortedList : walkLists) {
                // The comparator must be the one that sorted this list, since getTopNPercent uses
                // it to find ties; walkLists was built in the same order as comparators.
                List<WalkMetrics> topWalks = getTopNPercent(sortedList, n, comparators.get(comparatorIndex).comparator);
                validWalks.retainAll(topWalks);
                System.out.println("WalkMetricss left after filtering out " + filterDescriptions[comparatorIndex] + " is " + validWalks.size());
                ++comparatorIndex;
            }
            if (validWalks.size()>0) {
                System.out.println("Found at least one valid walk");
            }
            if (validWalks.size() >= minimumResults) {
                break;
            }
        }
        WalkMetrics result = validWalks.get(random.nextInt(validWalks.size()));
        System.out.println("Chosen result is " + result.getAttributes());
        return result;

    }

    /**
     * Quietness and total turn are always present, so at least two sorted lists are built; lower
     * values rank first for both.
     */
    private List<WalkRanker> getComparators(PersistentUserHistory history, Collection<String> previousWalk) {
        List<WalkRanker> result = new ArrayList<>();

        result.add(new WalkRanker("Quietness", getQuietnessComparator()));
        result.add(new WalkRanker("Total Turn", getTotalTurnComparator()));
        if (previousWalk!=null) {
            result.add(new WalkRanker("Different to Previous Walk", getDifferentToPreviousWalkComparator()));
        }
        if (history != null) {
            result.add(new WalkRanker("New Metres", getHistoryComparator()));
        }
        return result;
    }

    /**
     * Walks sharing fewer vertices with the previous walk sort first.
     */
    private Comparator<WalkMetrics> getDifferentToPreviousWalkComparator() {
        return new Comparator<WalkMetrics>() {
            @Override
            public int compare(WalkMetrics o1, WalkMetrics o2) {
                return o1.getCommonVertices() - o2.getCommonVertices();
            }
        };
    }

    private Comparator<WalkMetrics> getRepeatedNodesComparator() {
        return new Comparator<WalkMetrics>() {
            @Override
            public int compare(WalkMetrics o1, WalkMetrics o2) {
                return o1.getRepeatedNodes()-o2.getRepeatedNodes();
            }
        };
    }

    /**
     * endIndex uses integer division: 50 walks at 3% gives 150/100 = 1, while 30 walks at 1% gives
     * 0 and an empty result. Because the list is sorted by the same comparator, walks tied with
     * the last included one are contiguous, so the scan ends at the first unequal walk.
     */
    private List<WalkMetrics> getTopNPercent(List<WalkMetrics> sortedList, int percentage, Comparator<WalkMetrics> comparator) {
        int endIndex = sortedList.size()*percentage/100;
        // Need to make sure that any extra ties get included.
        List<WalkMetrics> result = new ArrayList<>(sortedList.subList(0, endIndex));
        if (result.isEmpty()) {
            return result;
        }
        WalkMetrics worstValidWalkMetrics = result.get(result.size()-1);

        for (int i=endIndex; i<sortedList.size();++i) {
             WalkMetrics walk = sortedList.get(i);
             if (comparator.compare(walk, worstValidWalkMetrics)!=0) {
                 return result;
             }
            result.add(walk);
        }
        return result;
    }

    /**
     * Pairs a log label with its comparator; as a HashMap key in selectWalkByRank it relies on
     * Object identity, since no equals or hashCode is defined.
     */
    private static class WalkRanker {
        String description;
        Comparator<WalkMetrics> comparator;

        private WalkRanker(String description, Comparator<WalkMetrics> comparator) {
            this.description = description;
            this.comparator = comparator;
        }
    }

    /**
     * Lower getQuietness values sort first.
     */
    private Comparator<WalkMetrics> getQuietnessComparator() {
        return new Comparator<WalkMetrics>() {
            @Override
            public int compare(WalkMetrics o1, WalkMetrics o2) {
                return o1.getQuietness()-o2.getQuietness();
            }
        };

    }

    private Comparator<WalkMetrics> getClimbComparator() {
        return new Comparator<WalkMetrics>() {
            @Override
            public int compare(WalkMetrics o1, WalkMetrics o2) {
                return o1.getTotalClimb()-o2.getTotalClimb();
            }
        };

    }

    private Comparator<WalkMetrics> getTotalTurnComparator() {
        return new Comparator<WalkMetrics>() {
            @Override
            public int compare(WalkMetrics o1, WalkMetrics o2) {
                return o1.getTotalTurn(false)-o2.getTotalTurn(false);
            }
        };

    }
    private Comparator<WalkMetrics> getEnclosedAreaComparator() {
        return new Comparator<WalkMetrics>() {
            @Override
            public int compare(WalkMetrics o1, WalkMetrics o2) {
                return Double.compare(o2.getEnclosedArea(), o1.getEnclosedArea());
            }
        };

    }
    /**
     * Descending: a higher newMetresPercent, set through calculateNewMetresPercent in
     * addNewMetres, sorts first.
     */
    private Comparator<WalkMetrics> getHistoryComparator() {
        return new Comparator<WalkMetrics>() {
            @Override
            public int compare(WalkMetrics o1, WalkMetrics o2) {
                return Double.compare(o2.newMetresPercent, o1.newMetresPercent);
            }
        };

    }

    /**
     * Must run before sorting with the history comparator; threshold and history are passed
     * unchanged to each WalkMetrics.
     */
    private void addNewMetres(Collection<WalkMetrics> walks, int threshold, Map<Segment, Integer> history) {
        for (WalkMetrics walk : walks) {
            walk.calculateNewMetresPercent(threshold, history);
        }
    }

}
