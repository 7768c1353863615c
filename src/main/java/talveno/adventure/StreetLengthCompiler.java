/*
 * Sets a routing weight on every street edge of a graph for a chosen mobility type.
 * setStreetWeights takes each street's cost from WalkMeasurements: driving time for CAR, and
 * terrain-scaled walking length or equivalent cycling distance for WALKING and MOUNTAIN_BIKE. The
 * walking and cycling costs read the shared terrainMultiplier field, so setTerrainMultiplier must
 * be called before setStreetWeights for a new multiplier to apply. Excluded waterways and streets
 * without public access are given Double.MAX_VALUE instead.
 */
package talveno.adventure;

import java.util.Collections;

import org.jgrapht.Graph;

import talveno.osm.Location;
import talveno.osm.Street;

public class StreetLengthCompiler {
	/**
	 * Used until setTerrainMultiplier replaces it.
	 */
	private TerrainMultiplier terrainMultiplier = QuickestTerrainMultiplier.WALKING;

		/** Iterates through all edges (streets) and sets their weight based on the mobility type.
		 */
	public void setStreetWeights(Graph<Location, Street> osmGraph, MobilityType mobilityType, boolean includeWaterways) {
		for (Street street : osmGraph.edgeSet()) {
            double weight;
			if (!includeWaterways && street.isWaterway()) {
                // A maximal weight keeps the edge in the graph, but path searches will avoid it.
                weight = Double.MAX_VALUE;
            } else {
                // The weight of the edges depends on the mobility type
                switch(mobilityType) {
                    case MOUNTAIN_BIKE:
                        weight = calculateCyclingWeight(street);
                        break;
                    case WALKING:
                        weight = calculateWalkingWeight(street);
                        break;
                    case CAR:
                        weight = calculateDrivingWeight(street);
                        break;
                    // Streets handled before the throw keep their new weights.
                    default: throw new IllegalArgumentException("MobilityType not recognised: " + mobilityType);
                }
                // This overrides the mobility-based cost, so a non-public street is never cheaper
                // than an excluded waterway.
                if (!street.isPublicAccess()) weight = Double.MAX_VALUE;
            }
            osmGraph.setEdgeWeight(street, weight);
		}

	}

    private double calculateDrivingWeight(Street street) {
        return WalkMeasurements.calculateDrivingTime(street);
    }

    public double calculateWalkingWeight(Street street) {
        return WalkMeasurements.getStreetWalkingLength(terrainMultiplier, street);
    }

    public double calculateCyclingWeight(Street street) {
        // The street is wrapped in a one-element list because the cycling calculation takes a list
        // of streets.
        return WalkMeasurements.calculateEquivalentCyclingDistance(terrainMultiplier, Collections.singletonList(street));
    }

    public void setTerrainMultiplier(TerrainMultiplier terrainMultiplier) {
        this.terrainMultiplier = terrainMultiplier;
    }

}
