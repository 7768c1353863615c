/*
 * Scores streets by their OpenStreetMap highway tag. Each tag maps to a level that rises from
 * footpaths up to motorways, getQuietness squares that level, and measureQuietness averages the
 * scores over a walk, weighted by street length. A larger result therefore means more of the walk
 * runs on the larger road types.
 */
package talveno.randomwalk;

import java.util.HashMap;
import java.util.Map;

import talveno.osm.Street;
import talveno.osm.Walk;

public class Quietness {

  private static final int LEVEL_FOOTWAY = 1;
  private static final int LEVEL_TRACK = 2;
  private static final int LEVEL_CYCLEWAY = 3;
  private static final int LEVEL_PEDESTRIAN = 4;
  private static final int LEVEL_RESIDENTIAL = 7;
  private static final int LEVEL_TERTIARY = 9;
  private static final int LEVEL_SECONDARY = 10;
  private static final int LEVEL_PRIMARY = 11;
  private static final int LEVEL_TRUNK = 12;
  private static final int LEVEL_MOTORWAY = 13;
  
  private static  Map<String, Integer> streetWeights;

  // TODO: Ask users to vote on noisyness??
  static {
    // Runs once when the class loads, so the map is filled before any static method reads it.
    initStreetWeights();  
  }

  /**
   * Gets a measure of how 'quiet' the given street is.  This includes how many cars use the road.
   * @param street
   * @return
   */
  public static int getQuietness( Street street ){
    // A tag missing from the map, including a null tag, returns LEVEL_FOOTWAY unsquared. An
    // unpaved street drops one level before squaring, so unpaved residential gives (7 - 1)^2 = 36,
    // while paved residential gives 49.
    Integer weight = streetWeights.get(street.getHighwayTag());
    if (weight == null) {
      return LEVEL_FOOTWAY;
    }
    if (!street.isPaved()) {
      weight--;
    }
    return weight * weight;
  }

  private static void initStreetWeights() {
    streetWeights = new HashMap<String, Integer>();
    streetWeights.put("footway", LEVEL_FOOTWAY);
    streetWeights.put("path", LEVEL_FOOTWAY);
    streetWeights.put("steps", LEVEL_FOOTWAY);
    streetWeights.put("track", LEVEL_TRACK);
    streetWeights.put("cycleway", LEVEL_CYCLEWAY);
    streetWeights.put("service", LEVEL_PEDESTRIAN);
    streetWeights.put("pedestrian", LEVEL_PEDESTRIAN);
    streetWeights.put("living_street", LEVEL_PEDESTRIAN);
    streetWeights.put("residential", LEVEL_RESIDENTIAL);
    streetWeights.put("tertiary", LEVEL_TERTIARY);
    streetWeights.put("secondary", LEVEL_SECONDARY);
    streetWeights.put("secondary_link", LEVEL_SECONDARY);
    streetWeights.put("primary", LEVEL_PRIMARY);
    streetWeights.put("primary_link", LEVEL_PRIMARY);
    streetWeights.put("trunk", LEVEL_TRUNK);
    streetWeights.put("trunk_link", LEVEL_TRUNK);
    streetWeights.put("motorway", LEVEL_MOTORWAY);
    streetWeights.put("motorway_link", LEVEL_MOTORWAY);    
  }

  public static int measureQuietness(Walk candidate) {
    int result = 0;
    int totalLength = 0;
    for (Street street : candidate.getEdgeList()) {
      int quietness = getQuietness(street);
      if (quietness < 0) {
        continue;
      }
      result += quietness * street.getLengthInMetres();
      totalLength += street.getLengthInMetres();
    }
    // Length-weighted mean that truncates: 100 m of paved residential (49) plus 300 m of footway
    // (1) gives (4900 + 300) / 400 = 13. A walk with zero total length throws ArithmeticException
    // here.
    result /= totalLength;
    return result;
  }

}
