package talveno.osm.mapfetch;

/**
 * Helpers for building street maps from OpenStreetMap ways.
 */
public class MapBuilder {

    /** True for the highway tags of motorways and their ramps, which walkers may not use. */
    public static boolean isMotorWayTag(String highwayTag) {
        return "motorway".equals(highwayTag) || "motorway_link".equals(highwayTag);
    }
}
