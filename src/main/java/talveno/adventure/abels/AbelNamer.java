package talveno.adventure.abels;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import talveno.adventure.PointsOfInterest;
import talveno.osm.Coordinate;
import talveno.osm.Location;

/**
 * Names peaks found in the elevation grid after the OSM natural=peak nodes near them.
 */
public class AbelNamer {

    /**
     * getNearbyPeak ignores named peaks farther away than this, in metres.
     */
    private static final double NEARBY_DISTANCE = 500.0;

    private final List<Location> peaks = new ArrayList<>();

    /**
     * Reads the natural=peak nodes, with their id and tags, from an OSM XML file.
     */
    public AbelNamer(File peakFile) throws ParsingException, IOException {
        Elements nodes = new Builder().build(peakFile).getRootElement().getChildElements("node");
        for (int i = 0; i < nodes.size(); i++) {
            Element node = nodes.get(i);
            Location location = new Location(Double.parseDouble(node.getAttributeValue("lat")),
                    Double.parseDouble(node.getAttributeValue("lon")));
            location.setID(node.getAttributeValue("id"));
            Elements tags = node.getChildElements("tag");
            for (int j = 0; j < tags.size(); j++) {
                location.addTag(tags.get(j).getAttributeValue("k"), tags.get(j).getAttributeValue("v"));
            }
            if ("peak".equals(location.getTagValue("natural"))) {
                peaks.add(location);
            }
        }
    }

    public AbelNamer(PointsOfInterest pointsOfInterest) {
        peaks.addAll(pointsOfInterest.getAllMatchingLocations("natural", "peak"));
    }

    /**
     * The nearest peak with a name within 500 m, or null.
     */
    public Location getNearbyPeak(Coordinate coordinate) {
        Location result = null;
        double nearest = NEARBY_DISTANCE;
        for (Location peak : peaks) {
            double distance = peak.distanceInMetres(coordinate);
            if (distance <= nearest && peak.getTagValue("name") != null) {
                nearest = distance;
                result = peak;
            }
        }
        return result;
    }

    /**
     * Every peak, named or not: the same objects getNearbyPeak returns.
     */
    public Collection<Location> getAllPeaks() {
        return peaks;
    }
}
