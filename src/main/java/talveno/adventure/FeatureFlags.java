package talveno.adventure;

/**
 * Constant switches; code guarded by a false flag stays inactive.
 */
public class FeatureFlags {

    //####### These features are switched off for now #######//
    public static final boolean ROUTE_SEGMENT_HIGHLIGHTER = false;
    public static final boolean PROPOSED_ROUTE_SUMMARY_ELEVATION_GRAPH = false;
    public static final boolean CUSTOM_DRAWN_CONTOURS = false;
}
