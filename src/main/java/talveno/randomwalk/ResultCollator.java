package talveno.randomwalk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ResultCollator<T> {


    /**
     * Once anything is kept, results still waiting in an unfilled batch are left out.
     */
    public List<T> getAllWalks() {
        return keep.isEmpty() ? inbox : keep;
    }

    public interface Condition<T> {
        boolean include(T object);
    }

    private static final int CUTOFF = 10000;

    /**
     * With batchSize 10 and 25 results, keep holds 2 and inbox holds 5.
     */
    private int batchSize;  // One random result is kept from each batch
    // If batchSize = 0 then it is a special case: We are keeping all
    // until we reach CUTOFF and then we set batchSize first.
    private int totalSize;
    private Random random;
    private List<T> keep;
    private List<T> inbox;
    private List<Condition<T>> conditions;

    public ResultCollator(int batchSize) {
        this.batchSize = batchSize;
        random = new Random();
        keep = new ArrayList<T>();
        inbox = new ArrayList<T>();
        conditions = new ArrayList<Condition<T>>();
    }

    public void addCondition(Condition<T> condition) {
        conditions.add(condition);
    }

    public void addResult(T object) {
        for (Condition<T> condition : conditions) {
            if (!condition.include(object)) {
                // Fail one means fail all
                return;
            }
        }
        totalSize++;
        inbox.add(object);
        if (batchSize > 0 && inbox.size() >= batchSize) {
            // Here inbox holds exactly batchSize items, because it is cleared every time it fills,
            // so the index is always in range.
            keep.add(inbox.get(random.nextInt(batchSize)));
            inbox.clear();
        } else if (batchSize == 0) {
            checkResize();
        }
    }

    /**
     * This is only reached one result at a time, so inbox holds exactly CUTOFF items, a multiple
     * of 10. Every i + nextInt(10) therefore stays in range. 10000 results shrink to 1000 kept.
     */
    private void checkResize() {
        if (batchSize > 0 || inbox.size() < CUTOFF) {
            return;
        }
        batchSize = 10;
        for (int i=0; i < inbox.size(); i+=batchSize) {
            keep.add(inbox.get(i + random.nextInt(batchSize)));
        }
        inbox.clear();

    }

    public T chooseRandomObject() {
        // Until a batch fills, or while everything is kept (batch size 0), all results wait in inbox.
        if (keep.isEmpty()) {
            return inbox.get(random.nextInt(inbox.size()));
        }
        return keep.get(random.nextInt(keep.size()));
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getPoolSize() {
        // Before sampling starts, everything is still in inbox.
        return batchSize == 0 ? inbox.size() : keep.size();
    }

    public boolean isEmpty() {
        return (keep.size() == 0 && inbox.size() == 0);
    }

    public Iterator<T> allObjects() {
        return keep.isEmpty() ? inbox.iterator() : keep.iterator();
    }
}
