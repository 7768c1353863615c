/*
 * Keeps a stop's scheduled arrival and departure as raw HH:MM text, and only turns them into
 * date-times when asked for a specific service date.
 */
package talveno.adventure.transport.gtfs;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * The generic scheduled arrival and departure at a stop
 */
public class StopTime {
    private Stop stop;
    private String arrivalTimeString;
    private String departureTimeString;

    public StopTime(Stop stop, String arrivalTimeString, String departureTimeString) {
        this.stop = stop;
        this.arrivalTimeString = arrivalTimeString;
        this.departureTimeString = departureTimeString;
    }

    public Stop getStop() {
        return stop;
    }

    public LocalDateTime getArrivalTime(LocalDate date) {
        return extractHours(date, arrivalTimeString);
    }

    /**
     * Hours above 23 move the time to the next day. For example, "25:30:00" on a given date gives
     * the following day at 01:30. Seconds are ignored.
     */
    private LocalDateTime extractHours(LocalDate date, String timeString) {
        LocalDateTime result = date.atTime(0, 0);

        int hours = getHours(timeString);
        if(hours > 23) {
            result = result.plusDays(1);
            hours = hours % 24;
        }

        result = result.withHour(hours);
        result = result.withMinute(getMinutes(timeString));

        return result;
    }

    public LocalDateTime getDepartureTime(LocalDate date) {
        return extractHours(date, departureTimeString);
    }

    private static int getHours(String timeString) {
        // Expects two-digit hours at the start. For example, "7:05" would fail to parse.
        return Integer.parseInt(timeString.substring(0, 2));
    }

    private static int getMinutes(String timeString) {
        return Integer.parseInt(timeString.substring(3, 5));
    }

}
