package talveno.osm.mapfetch;

/**
 * What decides which ways a walk search keeps. A round walk passes 0,0 as its end.
 */
public class SearchGraphParameters {
    private final int lengthInMetres;
    private final boolean cycling;
    private final boolean nightTime;
    private final boolean atoB;

    public SearchGraphParameters(double startLng, double startLat, int lengthInMetres, boolean cycling,
                                 boolean nightTime, double endLng, double endLat) {
        this.lengthInMetres = lengthInMetres;
        this.cycling = cycling;
        this.nightTime = nightTime;
        this.atoB = endLng != 0 || endLat != 0;
    }

    public int getLengthInMetres() {
        return lengthInMetres;
    }

    public boolean isCycling() {
        return cycling;
    }

    public boolean isNightTime() {
        return nightTime;
    }

    /** No caller asks for all highways, so motorway-class ways are always subject to filtering. */
    public boolean isIncludeAllHighways() {
        return false;
    }

    /** True when an end point was given. */
    public boolean isAtoB() {
        return atoB;
    }
}
