/*
 * Callback with one method receiving two grid points and an Abel.
 */
package talveno.adventure.abels;

public interface AbelCalculationListener {

    void coordinateCalculated(XY point, Abel abel, XY highestPoint);
}
