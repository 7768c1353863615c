/*
 * A stop event pinned to an actual date and time, with a flag saying whether it is an arrival or a
 * departure. Its natural order is by date and time, with arrivals placed before departures at the
 * same instant. Equality and hash also take in the stop, but compareTo never looks at the stop, so
 * two events at different stops with the same instant and flag compare as 0 while not being equal.
 */
package talveno.adventure.transport;

import java.time.LocalDateTime;

import talveno.adventure.transport.gtfs.Stop;

/**
 * Similar to {@link StopTime}, but this is defined when it actually happens.
 * <p/>
 * This class is needed to avoid the difficulties of defining the day which a stopTime happens.
 */
public class ConcreteStopTime implements Comparable<ConcreteStopTime> {

    private LocalDateTime dateTime;
    private Stop stop;

    private boolean departure;

    public ConcreteStopTime(LocalDateTime dateTime, Stop stop, boolean isDeparture) {
        this.dateTime = dateTime;
        this.stop = stop;
        this.departure = isDeparture;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public Stop getStop() {
        return stop;
    }

    @Override
    public String toString() {
        return stop + " " + dateTime + " " + (departure ? "Departure" : "Arrival");
    }

    public boolean isDeparture() {
        return departure;
    }

    @Override
    public int compareTo(ConcreteStopTime o) {
        // When the instants tie, only the flag decides: a departure at 10:00 compared with an
        // arrival at 10:00 gives 1, so a sort puts the arrival first; two events with the same
        // flag stay at 0.
        int result = getDateTime().compareTo(o.getDateTime());

        if (result == 0) {
            // Put arrivals before departures.
            if (departure && !o.departure) {
                result = 1;
            } else if (!departure && o.departure) {
                result = -1;
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConcreteStopTime that = (ConcreteStopTime) o;

        if (departure != that.departure) return false;
        // dateTime is compared null-safely, but stop is dereferenced directly here and in
        // hashCode, so both need a non-null stop.
        if (dateTime != null ? !dateTime.equals(that.dateTime) : that.dateTime != null) return false;
        if (!stop.equals(that.stop)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = dateTime != null ? dateTime.hashCode() : 0;
        result = 31 * result + stop.hashCode();
        result = 31 * result + (departure ? 1 : 0);
        return result;
    }
}
