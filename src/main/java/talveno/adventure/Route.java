/*
 * Represents a named, coloured route built on a WalkCompiler and keeps derived data in step with
 * it: walk measurements, a night-ride flag and a timed itinerary. The constructor registers a
 * change listener, so each change to the compiled walk reruns updateWalkMeasurements. That method
 * recomputes the measurements and the night flag, then rebuilds the itinerary. The itinerary
 * splits the walk into sections with RouteSectionGenerator and times each section by its mobility
 * type. Section start times are chained on from startTime, and setStartTime only reshifts those
 * times.
 */
package talveno.adventure;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import talveno.osm.Street;
import talveno.osm.Walk;

public class Route
{
    /**
     * The longest run, in metres, of streets that are neither paved nor cycleways that a route may
     * contain and still count as a night ride.
     */
    private static final int NIGHT_WILDERNESS_DISTANCE_METRES = 150;
    private static final String CYCLEWAY = "cycleway";
    private static final MobilityType DEFAULT_MOBILITY_TYPE = MobilityType.WALKING;
    /**
     * Speeds in km/h used by getTimeInSeconds for walking and mountain biking. Driving uses
     * per-street times instead.
     */
    private static final double WALKING_SPEED = 5;
    private static final double CYCLING_SPEED = 25;

    /**
     * Transient fields are left out of Java serialization.
     */
    private transient WalkMeasurements walkMeasurements;
    private WalkCompiler walkCompiler;
    private String name;
    private Color colour;
    private transient boolean nightRide;
    /**
     * Holds per-section choices, indexed like the current route sections.
     */
    private List<ItinerarySection> itinerary;
    private transient RouteSectionGenerator routeSectionGenerator;
    /**
     * The default start is midnight on 1 January of year 0, used until setStartTime is called.
     */
    private LocalDateTime startTime = LocalDateTime.of(0, 1, 1, 0, 0);

    public Route(String name, WalkCompiler walkCompiler, Color colour)
    {
        if (name == null)
            throw new NullPointerException("Route name");
        // The generator and the itinerary must exist before updateWalkMeasurements runs, because
        // it calls updateItinerary, which uses both.
        this.routeSectionGenerator = new RouteSectionGenerator();
        this.name = name;
        this.walkCompiler = Preconditions.checkNotNull(walkCompiler);
        this.itinerary = new ArrayList<>();
        updateWalkMeasurements();
        // From here on, each change in the compiler rebuilds the measurements, the night flag and
        // the itinerary.
        this.walkCompiler.addChangeListener(() -> updateWalkMeasurements());
        this.colour = colour;
        this.nightRide = calculateIfNightRide(walkCompiler.getWalk());
    }

    public void updateWalkMeasurements()
    {
        // With no walk yet, empty measurements are stored, so getWalkMeasurements returns an
        // object even before a walk exists.
        if (walkCompiler.getWalk() != null)
            this.walkMeasurements = new WalkMeasurements(walkCompiler.getWalk());
        else
            this.walkMeasurements = new WalkMeasurements();

        this.nightRide = calculateIfNightRide(walkCompiler.getWalk());
        updateItinerary();
    }

    public void setStartTime(LocalDateTime startTime)
    {
        this.startTime = startTime;
        updateItinerary();
    }

    public List<ItinerarySection> getItinerary()
    {
        // This is an unmodifiable view, not a copy, so it reflects later rebuilds.
        return Collections.unmodifiableList(this.itinerary);
    }

    private void updateItinerary()
    {
        // Without a walk, the previous itinerary is kept unchanged.
        if (walkCompiler == null || walkCompiler.getWalk() == null)
            return;

        List<RouteSection> routeSections = routeSectionGenerator.getRouteSections(walkCompiler.getWalk().getEdgeList());
        LocalDateTime segmentStartTime = startTime;
        // Existing sections are reused by index, so per-section mobility choices survive
        // recomputation. Sections past the route's new end are dropped.
        while (itinerary.size() < routeSections.size()) {
            itinerary.add(new ItinerarySection());
        }
        itinerary.subList(routeSections.size(), itinerary.size()).clear();
        // A section without its own mobility type inherits the last one set on an earlier section,
        // starting from walking. Example: types null, CAR, null are timed as walking, car, car.
        MobilityType mobilityType = DEFAULT_MOBILITY_TYPE;
        for (int i = 0; i < routeSections.size(); i++) {
            RouteSection routeSection = routeSections.get(i);
            ItinerarySection itinerarySection = itinerary.get(i);
            itinerarySection.setRouteSection(routeSection);
            if (itinerarySection.getMobilityType() != null) {
                mobilityType = itinerarySection.getMobilityType();
            }
            double timeInSeconds = getTimeInSeconds(itinerarySection, mobilityType);
            // The whole seconds from getTimeInSeconds set both the minutes (3600 s gives 60.0) and
            // the start of the next section.
            itinerarySection.setTimeTakenInMinutes(timeInSeconds / 60);
            itinerarySection.setStartTime(segmentStartTime);
            segmentStartTime = segmentStartTime.plusSeconds((long)timeInSeconds);
        }
    }

    /**
     * Walking sums terrain-weighted street lengths and divides by 5 km/h. Mountain biking uses an
     * equivalent distance at 25 km/h. Driving sums per-street times, which are scaled here as
     * hours. Example: 2500 weighted metres of walking is 2.5 / 5 = 0.5 h, or 1800 s. The result is
     * truncated to whole seconds.
     */
    private int getTimeInSeconds(ItinerarySection itinerarySection, MobilityType mobilityType)
    {
        double distanceInMetres = 0;
        double speedInKmh = 0;
        List<Street> streets = itinerarySection.getRouteSection().streets;
        if (mobilityType == MobilityType.WALKING)
        {
            for (Street street : streets)
                distanceInMetres += WalkMeasurements.getStreetWalkingLength(QuickestTerrainMultiplier.WALKING, street);
            speedInKmh = WALKING_SPEED;

        }
        else if (mobilityType == MobilityType.MOUNTAIN_BIKE)
        {
            distanceInMetres = WalkMeasurements.calculateEquivalentCyclingDistance(QuickestTerrainMultiplier.MOUNTAIN_BIKE, streets);
            speedInKmh = CYCLING_SPEED;
        }
        else if (mobilityType == MobilityType.CAR)
        {
            double result = 0;
            for (Street street : streets) {
                result += WalkMeasurements.calculateDrivingTime(street);
            }
            return (int)(result * 60 * 60);
        }

        return (int)((distanceInMetres / 1000 / speedInKmh) * 60 * 60);
    }

    /**
     * A route counts as a night ride unless it has more than 150 m of consecutive non-night
     * streets somewhere; each night street resets the run. Example: a 100 m track, then a paved
     * road, then a 120 m track stays a night ride. A 100 m track followed straight by a 60 m track
     * makes 160 m, so the method returns false. With no walk, the answer is true.
     */
    private boolean calculateIfNightRide(Walk walk)
    {
        if (walk == null)
            return true;

        int wildernessMetres = 0;

        for (Street street : walk.getEdgeList()) {
            if (!isNightStreet(street)) {
                wildernessMetres += street.getLengthInMetres();
                if (wildernessMetres > NIGHT_WILDERNESS_DISTANCE_METRES)
                    return false;
            } else
                wildernessMetres = 0;
        }

        return true;
    }

    private boolean isNightStreet(Street street)
    {
        return (street.isPaved() || street.getHighwayTag().equals(CYCLEWAY));
    }

    public Color getColour()
    {
        return colour;
    }

    public String getName()
    {
        return name;
    }

    public WalkMeasurements getWalkMeasurements()
    {
        return walkMeasurements;
    }

    public WalkCompiler getWalkCompiler()
    {
        return walkCompiler;
    }

    public void setName(String name) {this.name = name;}

    public boolean isNightRide()
    {
        return nightRide;
    }

    @Override public String toString()
    {
        return "Route " + getName();
    }

    /**
     * The sum of the section times in minutes, or zero for an empty itinerary.
     */
    public double getTotalTime()
    {
        double result = 0;
        for (ItinerarySection itinerarySection : getItinerary()) {
            result += itinerarySection.getTimeTakenInMinutes();
        }
        return result;
    }
}
