/*
 * Computes and caches scoring metrics for one walk. Quietness, repeated nodes, total turn and
 * enclosed area are computed on first request and stored, and -1 marks a value not yet computed.
 * The rank is a running product, and the new-metres percentage and common-vertex count stay at
 * their defaults until their calculate methods are called.
 */
package talveno.randomwalk;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.randomwalk.selection.TurnCalculator;

public class WalkMetrics
{
    private Walk walk;
    private BigInteger rank;
    private int repeatedNodes;
    private int totalTurn;
    private double enclosedArea;
    public double newMetresPercent;
    private int quietness;
    private int commonVertices;

    public WalkMetrics(Walk walk)
    {
        this.walk = walk;
        // The rank starts at 1 so each addRanking call multiplies into it, and BigInteger keeps a
        // long product of ranks from overflowing.
        this.rank = BigInteger.valueOf(1);
        this.repeatedNodes = -1;
        this.totalTurn = -1;
        this.enclosedArea = -1;
        this.quietness = -1;
        this.commonVertices = -1;
    }
    public String getAttributes()
    {
        // Reading the lazy getters here computes them if needed, but newMetresPercent and
        // commonVertices are printed as stored, so they show their defaults unless calculated
        // first.
        return "Quietness=" + getQuietness() + " Climb=" + getTotalClimb() + " RepeatedNodes=" + getRepeatedNodes() + " Total turn=" + getTotalTurn(false) + " Enclosed Area=" + getEnclosedArea()
                + " NewMetres=" + newMetresPercent + " CommonVertices=" + commonVertices + " rank=" + getRank();
    }
    public int getQuietness()
    {
        if (quietness < 0)
        {
            quietness = Quietness.measureQuietness(walk);
        }
        return quietness;
    }

    public int getCommonVertices()
    {
        return commonVertices;
    }

    public void addRanking(int newRank)
    {
        rank = rank.multiply(BigInteger.valueOf(newRank));
    }

    public BigInteger getRank()
    {
        return rank;
    }

    public int getRepeatedNodes()
    {
        if (repeatedNodes < 0)
        {
            final Set<Location> uniqueLocations = new HashSet<Location>(walk.getAllLocations());
            // Counts extra visits rather than distinct repeated places: locations A, B, C, B, A
            // give 5 - 3 = 2.
            repeatedNodes = walk.getAllLocations().size() - uniqueLocations.size();
        }
        return repeatedNodes;
    }

    public int getTotalClimb()
    {
        return walk.getTotalClimb();
    }

    public int getTotalTurn(boolean printSummary)
    {
        // Re-measure total turn
        if (totalTurn < 0 || printSummary)
        {
            TurnCalculator turnCalculator = new TurnCalculator(walk.getStartVertex());
            for (Street street : walk.getEdgeList())
            {
                if (printSummary)
                {
                    System.out.println("Adding turns for " + street.getDescription());
                }
                turnCalculator.addLocation(street.getEnd(), printSummary);
            }
            totalTurn = turnCalculator.getTotalTurn();
        }
        return totalTurn;
    }

    public double getEnclosedArea()
    {
        if (enclosedArea < 0)
        {
            // With fewer than three locations the area is taken as zero.
            if (walk.getAllLocations().size() < 3)
            {
                enclosedArea = 0;
            }
            else
            {
                double maxX = -Double.MAX_VALUE;
                double minX = Double.MAX_VALUE;
                double maxY = -Double.MAX_VALUE;
                double minY = Double.MAX_VALUE;
                for (Location location : walk.getAllLocations())
                {
                    maxX = Math.max(maxX, location.getLongitude());
                    minX = Math.min(minX, location.getLongitude());
                    maxY = Math.max(maxY, location.getLatitude());
                    minY = Math.min(minY, location.getLatitude());
                }
                // This is the area of the bounding box of all locations in degrees of longitude
                // times latitude, not an area in square metres.
                enclosedArea = (maxX - minX) * (maxY - minY);
            }
        }
        return enclosedArea;
    }

    public int getLengthInMetres()
    {
        return walk.getLengthInMetres();
    }

    /**
     * A street counts as new when its history count is below the threshold. A street with no
     * history entry counts as zero times, so with a threshold of 1 it is new.
     */
    public void calculateNewMetresPercent(int threshold, Map<Segment, Integer> history)
    {
        int newMetres = 0;
        for (Street street : walk.getEdgeList())
        {
            // The key holds the street id and the OpenStreetMap ids of its start and end, so each
            // direction of travel is counted apart.
            final Segment segment = new Segment(street.getId(), street.getStart().getOpenStreetMapID(), street.getEnd().getOpenStreetMapID());
            int times = 0;
            Integer count = history.get(segment);
            if (count != null)
            {
                times = count;
            }
            if (times < threshold)
            {
                newMetres += street.getLengthInMetres();
            }
        }
        // Integer arithmetic truncates the result: 755 new metres out of 1000 gives 75.
        newMetresPercent = (newMetres * 100) / walk.getLengthInMetres();
    }

    public void calculateCommonVertices(Collection<String> previousWalk)
    {
        this.commonVertices = walk.commonVertices(previousWalk);
    }

    public Walk getWalk()
    {
        return walk;
    }
}
