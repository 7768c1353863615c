/*
 * Supplies multipliers that steer routes toward quiet ways. Values are small for tracks and paths
 * and rise through residential and service streets to 5000 for motorways and trunks. The checks
 * run from top to bottom and the first match wins, so their order settles any overlap.
 */
package talveno.adventure;

import talveno.osm.Street;

public class QuietestTerrainMultiplier
{
    public static final TerrainMultiplier WALKING = new TerrainMultiplier()
    {
        @Override public double getTerrainMultiplier(Street street)
        {
            // Tracks are checked first, so any track costs 1 whether it is paved or not.
            if (street.getHighwayTag().equals("track")) {return 1;}
            if (street.getHighwayTag().equals("path") && street.isUnpaved()) {return 1;}
            if (street.getHighwayTag().equals("path")) {return 2;}
            if (street.getHighwayTag().equals("footway")) {return 5;}
            if (street.getHighwayTag().equals("cycleway")) {return 5;}
            if (street.getHighwayTag().equals("pedestrian")) {return 5;}
            if (street.getHighwayTag().equals("pier")) {return 5;}
            if (street.getHighwayTag().equals("steps")) {return 5;}

            if (street.getHighwayTag().equals("living_street")) {return 10;}
            if (street.getHighwayTag().equals("residential")) {return 30;}
            if (street.getHighwayTag().equals("service")) {return 15;}
            // Prefix matches also catch tags that extend the name; for example, "tertiary_link"
            // gives 150 and "primary_link" gives 500.
            if (street.getHighwayTag().startsWith("tertiary")) {return 150;}

            if (street.getHighwayTag().startsWith("secondary")) {return 500;}
            if (street.getHighwayTag().equals("unclassified")) {return 150;}
            if (street.getHighwayTag().equals("road")) {return 150;}
            if (street.getHighwayTag().startsWith("primary")) {return 500;}
            if (street.getHighwayTag().startsWith("motorway")) {return 5000;}
            if (street.getHighwayTag().startsWith("trunk")) {return 5000;}

            // The ferry and waterway checks come after all the highway-tag checks, so a way that
            // matches an earlier tag never reaches them.
            if (street.getHighwayTag().equals("ferry"))
                return 500;
            if (street.isWaterway())
                return 50;

            // Any street not matched above costs 10, the same as a living street.
            return 10;
        }
    };

    public static final TerrainMultiplier CYCLING = new TerrainMultiplier()
    {
        @Override public double getTerrainMultiplier(Street street)
        {
            // Cycling overrides only unpaved paths and waterways. Every other street, including a
            // paved path, takes its walking value.
            if (street.getHighwayTag().equals("path") && !street.isPaved()) {return 150;}
            if (street.isWaterway()) {return 500000;}

            return WALKING.getTerrainMultiplier(street);
        }
    };

}
