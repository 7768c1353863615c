/*
 * Adapts a ResultCollator, created with argument 0, to the WalkChooser interface by forwarding
 * each call to it.
 */
package talveno.randomwalk;

import java.util.Iterator;
import java.util.List;

import talveno.osm.Walk;

public class RandomWalkChooser implements WalkChooser {

  private ResultCollator<Walk> collator = new ResultCollator<Walk>(0);
  private int size;
  
  @Override
  public void addResult(Walk walk) {
    // size counts every addResult call, so getTotalSize reports the calls made, whatever the
    // collator keeps.
    size++;
    collator.addResult(walk);
  }

  @Override
  public Walk chooseWalk() {
    return collator.chooseRandomObject();
  }

  @Override
  public boolean isEmpty() {
    return collator.isEmpty();
  }

  @Override
  public void addCondition(ResultCollator.Condition<Walk> condition) {
    collator.addCondition(condition);
  }

  @Override
  public int getTotalSize() {
    return size;
  }

  @Override
  public Iterator<Walk> iterator() {
    return collator.allObjects();
  }

  @Override
  public List<Walk> getAllWalks() {
    return collator.getAllWalks();
  }

  
}
