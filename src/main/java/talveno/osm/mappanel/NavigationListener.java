package talveno.osm.mappanel;

/** Told of every change of the map panel's view. */
public interface NavigationListener {
    void locationChanged(NavigationLocation navigationLocation);
}
