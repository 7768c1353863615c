package talveno.adventure.sections;

import java.util.List;

import talveno.osm.Location;

/**
 * A simple class holding a list of {@link Location}s and other meta-data. Defines a section of a track for which an ascent or decent, for example,
 * is made.
 */
public class Section {

    private List<Location> locations;

    public Section(List<Location> locations) {
        this.locations = locations;
    }


    public List<Location> getLocations() {
        return locations;
    }


    @Override
    public String toString() {
        // Needs at least one location, otherwise get(0) throws. Delta is start minus end, so a
        // positive value is a drop; equal ends print "ascend 0 metres".
        int startElevation = locations.get(0).getElevation();
        int endElevation = locations.get(locations.size() - 1).getElevation();
        int delta = startElevation - endElevation;
        String descriptor = delta > 0 ? "descend" : "ascend";
        return descriptor + " " + Math.abs(delta) + " metres";
    }
}
