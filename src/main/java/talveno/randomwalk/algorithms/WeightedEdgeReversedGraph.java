package talveno.randomwalk.algorithms;

import org.jgrapht.Graph;
import org.jgrapht.graph.EdgeReversedGraph;

/**
 * A view of a directed graph with every edge's source and target swapped. Edge weights are those
 * of the underlying graph, so shortest paths on it give the distance from each vertex to a target.
 */
public class WeightedEdgeReversedGraph<V, E> extends EdgeReversedGraph<V, E> {
    private static final long serialVersionUID = 1L;

    public WeightedEdgeReversedGraph(Graph<V, E> graph) {
        super(graph);
    }
}
