/*
 * A weighted graph edge that returns its endpoints cast to ConcreteStopTime. It is only usable in
 * graphs with those vertices.
 */
package talveno.adventure.transport.gtfs;

import org.jgrapht.graph.DefaultWeightedEdge;

import talveno.adventure.transport.ConcreteStopTime;

public class TrainEdge extends DefaultWeightedEdge {

    public ConcreteStopTime getStart() {
        return (ConcreteStopTime) super.getSource();
    }

    public ConcreteStopTime getFinish() {
        return (ConcreteStopTime) super.getTarget();
    }
}
