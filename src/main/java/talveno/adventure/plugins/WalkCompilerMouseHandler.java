package talveno.adventure.plugins;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import talveno.adventure.API;
import talveno.adventure.AdventureSource;
import talveno.adventure.ProposedRoute;
import talveno.adventure.Route;
import talveno.adventure.WalkCompiler;
import talveno.adventure.events.MouseOverStreetEvent;
import talveno.adventure.events.RouteProposedEvent;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelMouseListener;

/**
 * Handles and interprets mouse events in the context of the WalkCompiler.
 */
class WalkCompilerMouseHandler implements MapPanelMouseListener {
    
    /**
     * Owns the painter's enabled state: enter and exit toggle it, and moves replace the route it
     * draws.
     */
    private ProposedRoutePainter proposedRoutePainter;
    private MapPanel mapPanel;
    private AdventureSource adventureSource;
    private API api;
    
    public WalkCompilerMouseHandler(API api, ProposedRoutePainter proposedRoutePainter) {
        this.api = api;
        
        adventureSource = api.getAdventureSource();
        this.proposedRoutePainter = proposedRoutePainter;
    
        mapPanel = api.getMapPanel();
        // These enter and exit callbacks come from a plain AWT MouseAdapter. MapPanelMouseListener
        // only delivers moves, clicks and presses with a latitude and longitude.
        mapPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                // Remove the highlighted proposed route from the map
                proposedRoutePainter.setEnabled(false);
                // A null street clears any street highlight, so nothing stays highlighted once the
                // pointer leaves the map.
                api.postEvent(new MouseOverStreetEvent(null));
            
                mapPanel.repaint();
            }
        
            @Override
            public void mouseEntered(MouseEvent e) {
                // Show the highlighted proposed route on the map
                proposedRoutePainter.setEnabled(true);
            
                mapPanel.repaint();
            }
        });
    }
    
    // Methods from MapPanelMouseListener
    
    /**
     * Highlights the street under the mouse. In edit mode the proposed continuation
     * of the walk is shown instead.
     */
    @Override
    public void mouseMoved(double lat, double lng, MouseEvent mouseEvent) {
        // Without a current route there is no WalkCompiler to ask, so any existing highlight is
        // cleared and nothing else is done.
        if(adventureSource.getCurrentRoute() == null) {
            api.postEvent(new MouseOverStreetEvent(null));
            return;
        }
        WalkCompiler walkCompiler = adventureSource.getCurrentRoute().getWalkCompiler();
        
        // Outside edit mode only the nearest street is highlighted
        ProposedRoute proposedRoute;
        if(!adventureSource.isInEditMode()) {
            Street nearestStreet = adventureSource.getAdventure().getStreetMap().nearestStreet(
                    new CoordinateImpl(lat, lng),
                    walkCompiler.getWaterwayFilter()
            );
            // Only the street is supplied here, so outside edit mode the painter is given a route
            // holding just the street under the pointer.
            proposedRoute = new ProposedRoute(null, nearestStreet, null, null);
        } else {
            // Ctrl and shift are passed with the same meaning they have on a click, so the preview
            // matches what a click would add.
            proposedRoute = walkCompiler.getProposedRoute(lat, lng, mouseEvent.isControlDown(), mouseEvent.isShiftDown());
        }
    
        api.postEvent(new MouseOverStreetEvent(proposedRoute.getHighlightedStreet()));
    
        proposedRoutePainter.setProposedRoute(proposedRoute);
    
        api.postEvent(new RouteProposedEvent(proposedRoute));
    
        // Repaints last, after the painter holds the new route, so the frame shows the current
        // proposal.
        mapPanel.repaint();
    }
    
    /**
     * Called when the street map is clicked.
     */
    @Override
    public void mouseClicked(double lat, double lng, MouseEvent mouseEvent) {
        if(mouseEvent.getButton() != MouseEvent.BUTTON1) {
            // Only process left clicks
            return;
        }
        
        // Runs before the route and edit-mode checks, so a left click outside the loaded area
        // requests a tile even with no route or outside edit mode. The click itself is then
        // dropped.
        if(checkAddToMap(new CoordinateImpl(lat, lng))) {
            // Returns when a new tile is being downloaded
            return;
        }
        
        Route currentRoute = adventureSource.getCurrentRoute();
        if(currentRoute == null || !adventureSource.isInEditMode()) {
            // Clicks only edit the walk in edit mode with a current route
            return;
        }
        
        Coordinate coordinateClicked = new CoordinateImpl(lat, lng);
        // Guards against clicks on areas with no street data. checkAddToMap returns false when the
        // map is empty, so it does not cover that case.
        if(!adventureSource.getAdventure().getStreetMap().containsCoordinate(coordinateClicked)) {
            // Can not continue as we do not have an underlying tile
            return;
        } else {
            MouseInput mouseInput = new MouseInput(
                    mouseEvent.isControlDown(),
                    mouseEvent.isShiftDown(),
                    null,
                    new CoordinateImpl(lat, lng)
            );
            mouseClicked(mouseInput, mapPanel);
        }
    }
    
    @Override
    public void mousePressed(double lat, double lng, MouseEvent mouseEvent) {
        // No action currently triggered by mouse pressed
    }
    
    /**
    * Checks to see if the mouse position is over an area that is currently unloaded.
    * If so, then the tile for this area will be added.
    *
    * @param mousePosition  The mouse position (with no correction)
    * @return  If this tile is currently being loaded, and further operations will be done
    *          when the load is complete.
    */
    private boolean checkAddToMap(Coordinate mousePosition) {
        // With nothing loaded yet, no tile is requested from here.
        if(api.getAdventure().getStreetMap().isEmpty()) {
            // No map downloaded yet
            return false;
        }
        
        if(!api.getAdventure().getStreetMap().containsCoordinate(mousePosition)) {
            
            // Captured now because the callback looks up the selected route's compiler again after
            // the load. That may then be a different instance that has to inherit this one's
            // state.
            WalkCompiler oldCompiler = api.getSelectedRoute() == null ? null : api.getSelectedRoute().getWalkCompiler();
            
            Runnable onSuccess = () -> {
                // Carry the unfinished walk state over to the new walk compiler
                if(oldCompiler != null && oldCompiler.getWalk() == null) {
                    api.getSelectedRoute().getWalkCompiler().copyTransientValues(oldCompiler);
        
                    // Now check for any freehand waypoint that would have been ignored
                    if(oldCompiler.getFirstFreehandLocation() != null) {
                        api.getAdventure().getOsmGraph().addVertex(oldCompiler.getFirstFreehandLocation());
                    }
                }
            };
            
            // Returns true as soon as the load is requested, whether it later succeeds or fails.
            api.getAdventureState().addNewTile(api.getTopLevelWindow(), mousePosition, onSuccess, getNoInternetCallback());
            
            return true;
        }
        return false;
    }
    
    
    /**
     * In edit mode, this method is called when the user has clicked on the map.
     * <p>
     * The rules are:
     * 1) With ctrl held or in freehand mode, a freehand coordinate is added.
     * 2) With shift held, a partial street is added.
     * 3) If no walk and no first street exist yet, the nearest street becomes the first street.
     * 4) Otherwise the walk is continued to the clicked position.
     *
     * @param mouseInput  The state of the mouse click
     * @param mapPanel  The map panel that was clicked
     */
    private void mouseClicked(MouseInput mouseInput, MapPanel mapPanel) {
        Coordinate coordinateClicked = mouseInput.mousePosition;
    
        WalkCompiler walkCompiler = adventureSource.getCurrentRoute().getWalkCompiler();
        
        // Ctrl or freehand mode takes priority over shift. Precondition: the caller has checked
        // that a current route exists.
        if(mouseInput.ctrlDown || walkCompiler.isFreehand()) {
            walkCompiler.addFreehandCoordinate(mapPanel, coordinateClicked);
            return;
        }
        else if(mouseInput.shiftDown) {
            // Shift key being pressed indicates that the walk to be added
            // is only a partial edge.
            walkCompiler.addPartialStreet(coordinateClicked);
            return;
        }
        
        // When there is no walk but a first street is already set, this falls through and
        // continues the walk from the click.
        if(walkCompiler.getWalk() == null) {
            // We have no street currently selected, just set this as the first street
            if(walkCompiler.getFirstStreet() == null) {
                Street street = adventureSource.getAdventure().getStreetMap().nearestStreet(
                        coordinateClicked,
                        walkCompiler.getWaterwayFilter()
                );
            walkCompiler.setFirstStreet(street);
            return;
            }
        }
        
        // Reached whenever a walk exists, or once a first street has been chosen.
        walkCompiler.continueWalk(mouseInput.mousePosition);
    }
    
    // Private helper classes
    
    private static class MouseInput {
        public boolean ctrlDown;
        public boolean shiftDown;
        /**
         * Clicks always pass null here.
         */
        public Location nearestLocation;
        public Coordinate mousePosition;
        
        public MouseInput(boolean ctrlDown, boolean shiftDown, Location nearestLocation, Coordinate mousePosition) {
            this.ctrlDown = ctrlDown;
            this.shiftDown = shiftDown;
            this.nearestLocation = nearestLocation;
            this.mousePosition = mousePosition;
        }
    }
    
    /**
     * Used as the failure callback of the tile download and reported through the API's error
     * notifier.
     */
    private Runnable getNoInternetCallback() {
        return () -> api.notifyError(new RuntimeException("Map Data could not be downloaded. Check your internet connection"));
    }
    
}
