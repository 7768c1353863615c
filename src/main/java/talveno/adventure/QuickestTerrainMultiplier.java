/*
 * Supplies the terrain multipliers used to estimate the quickest travel when walking, mountain
 * biking and driving. Each one maps a street to a factor of at least 1. The checks run in order
 * and the first matching rule wins. Route passes WALKING and MOUNTAIN_BIKE into WalkMeasurements
 * when it times itinerary sections.
 */
package talveno.adventure;

import talveno.osm.Street;

public class QuickestTerrainMultiplier
{
    private static final double UNPAVED_TERRAIN_EFFORT_MULTIPLIER = 1.5;
    private static final double WATERWAY_MULTIPLIER_WALKING = 4;
    private static final double WATERWAY_MULTIPLIER_CYCLING = 10;

    public static final TerrainMultiplier WALKING = new TerrainMultiplier()
    {
        @Override public double getTerrainMultiplier(Street street)
        {
            if (street.getHighwayTag().equals("path")) {return UNPAVED_TERRAIN_EFFORT_MULTIPLIER;}
            if (street.isWaterway()) {return WATERWAY_MULTIPLIER_WALKING;}
            return 1;
        }
    };

    public static final TerrainMultiplier MOUNTAIN_BIKE = new TerrainMultiplier()
    {
        @Override public double getTerrainMultiplier(Street street)
        {
            // An unpaved path costs 6. A paved path falls through to the later checks and gets 1
            // if it is not a waterway.
            if (street.getHighwayTag().equals("path") && !street.isPaved()) {return 6;}
            // By Java operator precedence, this matches any track, paved or not, or else an
            // unpaved footway.
            if (street.getHighwayTag().equals("track") || street.getHighwayTag().equals("footway") && !street.isPaved()) {return UNPAVED_TERRAIN_EFFORT_MULTIPLIER;}
            if (street.isWaterway()) {return WATERWAY_MULTIPLIER_CYCLING;}
            if (!street.isPaved()) {return UNPAVED_TERRAIN_EFFORT_MULTIPLIER;}

            return 1;
        }
    };

    public static final TerrainMultiplier CAR = new TerrainMultiplier()
    {
        @Override public double getTerrainMultiplier(Street street)
        {
            if (street.getHighwayTag().equals("path")) {return 1000;}
            if (street.isWaterway()) {return 1000;}
            if (street.getHighwayTag().equals("track")) {
                // A track counts as drivable only when tagged motor_vehicle=yes. A missing tag is
                // read as "no", which gives 1000.
                if (street.getTags().getOrDefault("motor_vehicle", "no").equals("yes")) {
                    return 10;
                }
                return 1000;
            }
            if (!street.isPaved()) {return UNPAVED_TERRAIN_EFFORT_MULTIPLIER;}

            return 1;
        }
    };
}
