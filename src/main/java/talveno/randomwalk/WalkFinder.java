/*
 * Defines a search that adds walks within a length range to a WalkChooser.
 */
package talveno.randomwalk;

public interface WalkFinder
{
    void getWalks(int minimumLength, int maximumLength, WalkChooser walkChooser);

    void setWalkListener(AbstractWalkFinder.WalkListener listener);

}
