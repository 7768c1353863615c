/*
 * Holds one row of the mountain list as read by MountainListReader. The constructor takes the
 * fields that every page uses. The remaining attributes are filled in afterwards through setters.
 * Until they are set, the string ones stay null and rank stays 0, and Generator writes those nulls
 * as the text "null".
 */
package talveno.adventure.abels.website;

public class Mountain {

    private String name;
    private int elevation;
    private int prominence;
    private int points;
    /**
     * Latitude and longitude are stored as the original text so pages and the CSV reproduce them
     * exactly as read. The reader only checks that they parse as numbers.
     */
    private String latitude;
    private String longitude;
    private String region;
    /**
     * Drives three outputs in Generator: the GPX download link, the " *" marker in the shared
     * table, and whether {mountainName} gets the name or "null".
     */
    private boolean hasGPX;
    /**
     * Shown in the list page's Distance column, while distanceFromSydney feeds the exported CSV.
     * The reader fills both from the same column.
     */
    private String distance;

    /**
     * Set only through setters and rendered in the list page and the CSV.
     */
    private String ownership,landName,accessMethod,geology;
    private String gradient;
    private String distanceFromSydney;
    private String isolation;
    private String score;
    /**
     * Parsed as an integer by the reader, so it is 0 only if never set.
     */
    private int rank;

    public Mountain(String name, int elevation, int prominence, int points, String latitude, String longitude, String region, boolean hasGPX) {
        this.name = name;
        this.elevation = elevation;
        this.prominence = prominence;
        this.points = points;
        this.latitude = latitude;
        this.longitude = longitude;
        this.region = region;
        this.hasGPX = hasGPX;
    }

    public String getName() {
        return name;
    }

    public int getElevation() {
        return elevation;
    }

    public int getProminence() {
        return prominence;
    }

    public int getPoints() {
        return points;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public boolean isHasGPX() {
        return hasGPX;
    }

    public String getRegion() {
        return region;
    }

    public String getDistance() {
        return distance;
    }

    public String getOwnership() {
        return ownership;
    }

    public String getLandName() {
        return landName;
    }

    public String getAccessMethod() {
        return accessMethod;
    }

    public String getGeology() {
        return geology;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setOwnership(String ownership) {
        this.ownership = ownership;
    }

    public void setLandName(String landName) {
        this.landName = landName;
    }

    public void setAccessMethod(String accessMethod) {
        this.accessMethod = accessMethod;
    }

    public void setGeology(String geology) {
        this.geology = geology;
    }

    public String getGradient() {
        return gradient;
    }

    public void setGradient(String gradient) {
        this.gradient = gradient;
    }

    public String getDistanceFromSydney() {
        return distanceFromSydney;
    }

    public void setDistanceFromSydney(String distanceFromSydney) {
        this.distanceFromSydney = distanceFromSydney;
    }

    public String getIsolation() {
        return isolation;
    }

    public void setIsolation(String isolation) {
        this.isolation = isolation;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
