package edu.lorvoza.cs.levy.CG;

/**
 * Filter for KDTree.nearest: only values it accepts are returned.
 */
public interface Checker<T> {
    boolean usable(T value);
}
