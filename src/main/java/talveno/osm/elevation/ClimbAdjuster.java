package talveno.osm.elevation;

/**
 * Turns the net rise of a run into extra metres of cycling on the flat. Each metre climbed costs
 * CLIMB_METRES; each metre descended saves DESCENT_METRES, but a descent never saves more than
 * MAX_DESCENT_SAVING of the run's length.
 */
public class ClimbAdjuster {
    private static final double CLIMB_METRES = 8.0;
    private static final double DESCENT_METRES = 4.0;
    private static final double MAX_DESCENT_SAVING = 0.5;

    /**
     * 1000 m rising 50 m gives +400; 1000 m falling 50 m gives -200; 100 m falling 50 m gives -50.
     */
    public double getDistanceAdjustment(double flatLength, int rise) {
        if (rise >= 0) {
            return rise * CLIMB_METRES;
        }
        return Math.max(rise * DESCENT_METRES, -flatLength * MAX_DESCENT_SAVING);
    }
}
