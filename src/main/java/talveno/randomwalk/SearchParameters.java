/*
 * Holds the options of one walk request: centre coordinates, target length, an optional via point
 * and end point, mode flags, and the snapped start location. Only length, cycling, night time,
 * avoid hills and the start location have setters here; the other fields keep their defaults of 0,
 * false or null.
 */
package talveno.randomwalk;

import talveno.osm.Location;

public class SearchParameters {
    private double latitude, longitude;
    private int length;
    private double viaLatitude, viaLongitude;
    private boolean refetchData;
    private boolean cycling;
    private boolean nightTime;
    private boolean avoidHills;
    private boolean displayFrequencyGraph;
    private boolean useExperimentalAlgorithm;
    private boolean displayExploreCoverage;
    private boolean finishAtHome;
    private String userID;
    /**
     * startLocation is the graph node nearest the request, set by the caller. A non-null
     * endLocation switches the request to A-to-B mode.
     */
    private Location startLocation, endLocation;


    public boolean isCycling() {
        return cycling;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLength() {
        return length;
    }

    /**
     * Integer arithmetic gives 105% rounded down; for example, 4000 gives 4200. Multiplying first
     * overflows once length passes about 20.4 million.
     */
    public int getMaxLength() {
        return length * 105 / 100;
    }

    /**
     * Gives 95% rounded down; for example, 4000 gives 3800 and 10 gives 9.
     */
    public int getMinLength() {
        return length * 95 / 100;
    }

    public double getViaLongitude() {
        return viaLongitude;
    }

    public double getViaLatitude() {
        return viaLatitude;
    }

    /**
     * Presence is judged by longitude alone, so a via point whose longitude is exactly 0 counts as
     * absent.
     */
    public boolean hasViaLocation() {
        return viaLongitude != 0;
    }

    public boolean isRefetchData() {
        return refetchData;
    }

    public boolean isNightTime() {
        return nightTime;
    }

    public boolean isAvoidHills() {
        return avoidHills;
    }

    public boolean isDisplayFrequencyGraph() {
        return displayFrequencyGraph;
    }

    public boolean isUseExperimentalAlgorithm() {
        return useExperimentalAlgorithm;
    }

    public boolean isDisplayExploreCoverage() {
        return displayExploreCoverage;
    }

    public boolean isFinishAtHome() {
        return finishAtHome;
    }

    public String getUserID() {
        return userID;
    }

    public boolean isAToB() {
        return endLocation != null;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public Location getEndLocation() {
        return endLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setCycling(boolean cycling) {
        this.cycling = cycling;
    }

    public void setNightTime(boolean nightTime) {
        this.nightTime = nightTime;
    }

    public void setAvoidHills(boolean avoidHills) {
        this.avoidHills = avoidHills;
    }
}
