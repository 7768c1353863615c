/*
 * Defines a collection of candidate walks that finders fill and that can then be filtered by
 * conditions, counted, listed or asked to pick one walk.
 */
package talveno.randomwalk;

import java.util.List;

import talveno.osm.Walk;

public interface WalkChooser extends Iterable<Walk>
{
    void addResult(Walk walk);

    Walk chooseWalk();

    boolean isEmpty();

    void addCondition(ResultCollator.Condition<Walk> condition);

    int getTotalSize();

    List<Walk> getAllWalks();
}
