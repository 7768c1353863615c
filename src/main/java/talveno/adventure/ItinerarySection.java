/*
 * Mutable holder pairing a route section with a start time, mobility type and duration, all filled
 * through setters.
 */
package talveno.adventure;

import java.time.LocalDateTime;

/**
 * A class that holds a route section and adds an expected time and date.
 *
 */
public class ItinerarySection {

	private RouteSection routeSection;
	private LocalDateTime startTime;
	private MobilityType mobilityType;
	private double timeTakenInMinutes;

	public RouteSection getRouteSection() {
		return routeSection;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public MobilityType getMobilityType() {
		return mobilityType;
	}

	public void setRouteSection(RouteSection routeSection) {
		this.routeSection = routeSection;
	}

	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}

	public void setMobilityType(MobilityType mobilityType) {
		this.mobilityType = mobilityType;
	}

	public double getTimeTakenInMinutes() {
		return timeTakenInMinutes;
	}

	public void setTimeTakenInMinutes(double timeTakenInMinutes) {
		this.timeTakenInMinutes = timeTakenInMinutes;
	}

	/**
	 * Kilometres per hour: a 3 km section over 45 minutes gives 3 / 45 * 60 = 4. A zero duration
	 * yields Infinity, or NaN for zero length, and an unset section throws NullPointerException.
	 */
	public double getAverageSpeed(){
		return routeSection.getLengthInKm()/timeTakenInMinutes*60;
	}
}
