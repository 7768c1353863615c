package talveno.randomwalk;

import java.util.List;

import org.jgrapht.Graph;

import talveno.osm.Location;
import talveno.osm.Street;

/**
 * Provides the facility to get some number of random walks.
 * 
 */
public abstract class AbstractWalkFinder {

  /**
     * The vertex the walks must start and end from.
     */
    protected Location homeVertex;
    
    /**
     * The minimum length to look for in meters
     */
    protected int minimumLength;
    
    /**
     * The maximum length to look for in meters
     */
    protected int maximumLength;

    /**
     * The number of milliseconds to keep processing for.
     */
    protected long processingTimeLimit;

    /**
     * The target node
     */
    protected Location targetVertex;

    /**
     * The neighbourhood in which we are creating the walks.
     */
    protected Graph<Location, Street> neighbourhood;
    private WalkListener listener;
    
    /**
     * @param neighbourhood The neighbourhood in which we are creating the walks.
     * @param home The vertex the walks must start and end from.
     * @param processingTime The time in milliseconds to look for walks for.
     * @param target The target vertex
     */
    protected AbstractWalkFinder(Graph<Location, Street> neighbourhood, Location home, long processingTime, Location target) {
        processingTimeLimit = processingTime;
        this.homeVertex = home;
        this.targetVertex = target;
        this.neighbourhood = neighbourhood;
    }
    

    /**
     * Counts results reported through addResult(). SearchContext reads this count to decide
     * whether enough results have been found to stop early.
     */
    private long resultsFound = 0;
    
    protected final void addResult() {
      resultsFound++;
    }
    
    /**
     * A non-static inner class, so each context reads the enclosing finder's resultsFound. The
     * clock starts when the context is created, not when the search starts.
     */
    protected class SearchContext {
        long startTime = System.currentTimeMillis();
        long checks;
        boolean result;
        final long processingTimeLimit;
        final long enoughResults;
        public SearchContext(long processingLimit) {
          this(processingLimit, -1);
        }
        public SearchContext(long processingLimit, long enoughResults) {
          this.processingTimeLimit = processingLimit;
          this.enoughResults = enoughResults;
        }
        
        /**
         * Call this to add an iteration to the search.
         * @return true if no more searching should be done.
         */
        public boolean addSearch() {
            // Once a stop has been decided it is latched, so every later call returns true without
            // counting or timing.
            if (result) {
                return true;
            }
            checks++;
            // The clock is read only on every 501st call, so a stop can come up to 500 iterations
            // after the limit has passed.
            if (checks > 500) {
                checks = 0;
                long timeDone = System.currentTimeMillis() - startTime;
                result = timeDone > processingTimeLimit;
                // The early stop applies only when enoughResults is positive, and -1 from the
                // one-argument constructor disables it. With a limit of 10000 ms and enoughResults
                // 20, the search stops after 5000 ms once 21 results exist.
                result = result || ( enoughResults > 0 && resultsFound > enoughResults && timeDone > (processingTimeLimit/2));
                if (result) {
                  System.out.println("Cutting off search");
                }
            }
            return result;
        }

        /**
         * @return true if no more searching should be done, false otherwise.
         */
        public boolean stopSearching() {
            // Only reports the latched state. It neither counts an iteration nor reads the clock.
            return result;
        }
    }
    
    public interface WalkListener {
      public void walkLookedAt(List<Location> points);
    }
    
    /**
     * Allow users of this class to see the walks being created.
     * @param walkSoFar
     */
    protected void nodeVisited(List<Location> walkSoFar) {
      // The listener is optional. Without one, visits are not reported.
      if (listener != null) {
        listener.walkLookedAt(walkSoFar);
      }
    }
    
    public void setWalkListener(WalkListener listener) {
      this.listener = listener;
    }
    

}
