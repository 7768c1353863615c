package talveno.adventure.events;

import talveno.adventure.ProposedRoute;

/**
 * Posted when the route under the mouse has been worked out.
 */
public class RouteProposedEvent {
    private final ProposedRoute proposedRoute;

    public RouteProposedEvent(ProposedRoute proposedRoute) {
        this.proposedRoute = proposedRoute;
    }

    public ProposedRoute getProposedRoute() {
        return proposedRoute;
    }
}
