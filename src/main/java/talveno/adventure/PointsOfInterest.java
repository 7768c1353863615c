/*
 * Holds point-of-interest data derived once from map locations and streets. This covers the named
 * locations, an index from each tag key/value pair to the locations carrying it, the track ways
 * with each two-way pair counted once, and a fixed set of ways outside the street graph.
 * Everything is computed in the constructor and read through getters. The no-argument constructor
 * gives the same shape with every collection empty. OsmTag gives tags value equality, so a freshly
 * built key finds existing index entries.
 */
package talveno.adventure;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import talveno.osm.Location;
import talveno.osm.Street;

public class PointsOfInterest
{
    private Collection<Location> locationsWithNames;
    private Collection<Street> fireTrails;
    private Multimap<OsmTag, Location> locationIndex;
    private Set<Street> nonGraphWays;

    public PointsOfInterest(Collection<Location> locations, StreetMap streetMap, Collection<Street> nonGraphWays)
    {
        // The name list and the tag index are built from the same input. A location without a name
        // still enters the index if it has tags.
        locationsWithNames = compileLocationsList(locations);
        locationIndex = compileLocationIndex(locations);
        fireTrails = compileFiretrails(streetMap);
        // Copying into a new set before wrapping it means later changes to the caller's collection
        // do not show through. Duplicate ways collapse to one.
        this.nonGraphWays = Collections.unmodifiableSet(new HashSet<>(nonGraphWays));
    }

    private Collection<Location> compileLocationsList(Collection<Location> locations)
    {
        Collection<Location> result = new ArrayList<>();
        for (Location location : locations)
        {
            // Only the presence of a name tag counts; its value is never inspected.
            if (location.getTagValue("name") != null) {
                result.add(location);
            }
        }
        return result;
    }

    /**
     * Returns the index itself, not a read-only view, so a caller that alters it changes what
     * getAllMatchingLocations finds later.
     */
    public Multimap<OsmTag, Location> getLocationIndex()
    {
        return locationIndex;
    }

    private Multimap<OsmTag, Location> compileLocationIndex(Collection<Location> locations)
    {
        Multimap<OsmTag, Location> result = HashMultimap.create();
        for (Location location : locations)
        {
            // Untagged locations are skipped. Each tag is read as a two-element array: key first,
            // then value.
            if (location.getTags() == null)
                continue;
            for (String[] entry : location.getTags()) {
                // HashMultimap stores each tag/location pair only once, so a location that repeats
                // a tag appears once under it. A null key or value in any entry makes OsmTag
                // throw, which aborts the whole build.
                result.put(new OsmTag(entry[0], entry[1]), location);
            }
        }
        return result;
    }

    public PointsOfInterest()
    {
        this.locationsWithNames = Collections.emptyList();
        this.fireTrails = Collections.emptyList();
        this.locationIndex = HashMultimap.create();
        this.nonGraphWays = Collections.emptySet();
    }

    public Collection<Location> getAllMatchingLocations(String osmKey, String value)
    {
        // For a pair that no location carries, Guava returns an empty collection rather than null.
        // A null key or value throws from OsmTag's constructor.
        return this.locationIndex.get(new OsmTag(osmKey, value));
    }

    public Collection<Street> getFireTrails()
    {
        return fireTrails;
    }

    public Collection<Location> getLocationsWithNames()
    {
        return locationsWithNames;
    }

    public Set<Street> getNonGraphWays()
    {
        return nonGraphWays;
    }

    private Collection<Street> compileFiretrails(StreetMap streetMap)
    {
        Collection<Street> result = new ArrayList<>();
        for (Street street : streetMap.getGraph().edgeSet()) {
            // Only tracks are kept. The reverse lookup uses the same way id with start and end
            // swapped, and this edge is skipped if that twin was already collected. Example: a
            // two-way track stored as edges A→B and B→A yields only whichever edge comes first in
            // the edge set.
            if (street.getHighwayTag().equals("track")) {
                Street oppositeStreet = streetMap.getStreet(street.getEnd(), street.getStart(), street.getId());
                if (!result.contains(oppositeStreet)) {
                    result.add(street);
                }
            }
        }
        return Collections.unmodifiableCollection(result);
    }

    public static class OsmTag
    {
        private String key;
        private String value;

        public OsmTag(String key, String value)
        {
            // Nulls are rejected here so that equals and hashCode can call methods on key and
            // value without checks.
            if (key == null || value == null)
                throw new NullPointerException();
            this.key = key;
            this.value = value;
        }

        public String getKey()
        {
            return key;
        }

        public String getValue()
        {
            return value;
        }

        @Override public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            OsmTag osmTag = (OsmTag) o;

            return key.equals(osmTag.key) && value.equals(osmTag.value);
        }

        /**
         * Combines the two hashes with the usual multiplier of 31, consistent with equals: an
         * equal key and value always give an equal hash.
         */
        @Override public int hashCode()
        {
            int result = key.hashCode();
            result = 31 * result + value.hashCode();
            return result;
        }
    }
}
