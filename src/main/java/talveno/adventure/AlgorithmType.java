package talveno.adventure;

/**
 * Routing preference passed to StreetMap when it weights the edges.
 */
public enum AlgorithmType {

    /**
     * Prefers the quickest ways.
     */
    QUICKEST,

    /**
     * Prefers quiet ways.
     */
    QUIETEST
}
