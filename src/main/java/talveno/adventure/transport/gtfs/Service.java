package talveno.adventure.transport.gtfs;

import java.time.LocalDate;

/**
 * Class to store a Service
 */
public class Service {
    private String serviceId;
    private LocalDate startDate;
    private LocalDate endDate;
    private String daysOfWeek;

    /**
     *
     * @param serviceId String to uniquely identify the service
     * @param startDate First date the service runs on
     * @param endDate Last date the service runs on
     * @param daysOfWeek 7-character (0 or 1) string of which days of the week it runs on, starting on Monday
     */
    public Service(String serviceId, LocalDate startDate, LocalDate endDate, String daysOfWeek) {
        // One 0/1 flag per day, Monday first, e.g. 1111100 runs Monday to Friday. Only the length
        // is checked; any character but '1' counts as not running.
        if(daysOfWeek.length() != 7) {
            throw new IllegalArgumentException("Invalid days of week: " + daysOfWeek);
        }

        // Equal dates are allowed and give a one-day service.
        if(startDate.isAfter(endDate)) {
            throw new IllegalArgumentException("Start date " + startDate + " is after End Date " + endDate);
        }

        this.serviceId = serviceId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.daysOfWeek = daysOfWeek;
    }

    /**
     *
     * @param date The date to check if service is running
     * @return True if the service is running on the day given
     */
    public boolean isRunning(LocalDate date) {
        // is it within date bounds?
        if(date.isBefore(startDate) || date.isAfter(endDate)) {
            // Both date bounds are inclusive.
            return false;
        }

        // Check to see if it runs on the given day of the week
        int dayOfWeek = date.getDayOfWeek().getValue() - 1;
        // getValue() is 1 for Monday to 7 for Sunday, so Wednesday gives index 2.
        return daysOfWeek.charAt(dayOfWeek) == '1';
    }

}
