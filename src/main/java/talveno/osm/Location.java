package talveno.osm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A map node: a vertex of the street graph. Equal by OpenStreetMap id, or by position when it has
 * none, so that the same node parsed again finds its old self in a rebuilt graph.
 */
public class Location implements Coordinate {
    private final double latitude;
    private final double longitude;
    private String id = "";
    private int elevation = -1;
    private Street street;
    private List<String[]> tags;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    /**
     * In metres.
     */
    public double distance(Coordinate other) {
        return Geography.distanceInMetres(this, other);
    }

    @Override
    public double distanceInMetres(Coordinate other) {
        return Geography.distanceInMetres(this, other);
    }

    /**
     * Negative when unknown.
     */
    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    /**
     * Empty when the location has no id.
     */
    public String getOpenStreetMapID() {
        return id;
    }

    public void setID(String id) {
        this.id = id == null ? "" : id;
    }

    public Street getStreet() {
        return street;
    }

    public void setStreet(Street street) {
        this.street = street;
    }

    /**
     * Key and value pairs, or null when the location has no tags.
     */
    public Iterable<String[]> getTags() {
        return tags;
    }

    public void addTag(String key, String value) {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        tags.add(new String[] {key, value});
    }

    public String getTagValue(String key) {
        if (tags != null) {
            for (String[] tag : tags) {
                if (tag[0].equals(key)) {
                    return tag[1];
                }
            }
        }
        return null;
    }

    public String getTagString(String key) {
        String value = getTagValue(key);
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Location)) {
            return false;
        }
        Location location = (Location) other;
        if (!id.isEmpty() || !location.id.isEmpty()) {
            return id.equals(location.id);
        }
        return latitude == location.latitude && longitude == location.longitude;
    }

    @Override
    public int hashCode() {
        return id.isEmpty() ? Objects.hash(latitude, longitude) : id.hashCode();
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
