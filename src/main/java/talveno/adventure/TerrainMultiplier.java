/*
 * Gives each street a multiplier used when weighting walking and cycling routes.
 */
package talveno.adventure;

import talveno.osm.Street;

public interface TerrainMultiplier {
    double getTerrainMultiplier(Street street);
}
