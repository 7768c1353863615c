/*
 * Lets implementations alter the ElevationData passed to them, returning nothing.
 */
package talveno.adventure.abels;

public interface ElevationPatcher {
    void applyPatch(ElevationData originalElevationData);
}
