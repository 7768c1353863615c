/*
 * Polls a vehicle-position web service for trains inside a fixed latitude and longitude box and
 * turns each vehicle into a Train. Speed is estimated from the last Train kept for the same run.
 * Trains judged to be heading towards a latitude line are reported on the console with a beep.
 * waitForTrains starts a daemon thread that ticks once a second and fetches when enabled and
 * either reset is set or the tick count has passed the interval. setEnabled and
 * setUpdateIntervalSeconds set reset so the next tick fetches. Each fetch replaces latestTrainList
 * and notifies listeners before any alert is printed.
 */
package talveno.adventure.transport;

import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import talveno.adventure.CommonLocations;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Servers;

public class FreightTrainAlerter {

    private static final String ILLIWARRA = "illawarra";
    private static final String SOUTH_COAST = "nsw south coast";
    /**
     * Latitudes here are negative, so a smaller value lies further south: -34.2 is south of this
     * line and -33.9 is north of it.
     */
    private static final double LOFTUS_LAT = -34.045;
    /**
     * Keyed by runId; keeps the last Train seen per run across polls, for the speed estimate. Runs
     * with no runId all share the "" key, which is never read back, so their speed stays 0.
     */
    private Map<String, Train> trainIndex;
    /**
     * Replaced by a new list on every poll rather than changed in place, so a list returned
     * earlier by getLatestTrainList keeps the trains of that poll.
     */
    private List<Train> latestTrainList;
    private List<TrainListener> listeners;

    /**
     * The three flags are volatile because callers write them from their own threads while the
     * polling thread reads them.
     */
    private volatile boolean enabled;
    private volatile int updateIntervalSeconds;
    private volatile boolean reset;

    public FreightTrainAlerter(boolean enabled, int updateIntervalSeconds) {
        this.updateIntervalSeconds = updateIntervalSeconds;
        this.enabled = enabled;
        // Starting enabled sets reset, so the first tick after waitForTrains fetches at once
        // instead of waiting a full interval.
        reset = enabled;
        this.latestTrainList = new ArrayList<Train>();
        listeners = new ArrayList<TrainListener>();
        trainIndex = new HashMap<String, Train>();
    }

    public List<Train> getLatestTrainList() {
        return latestTrainList;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getUpdateIntervalSeconds() {
        return updateIntervalSeconds;
    }

    private List<Train> getCurrentTrains() throws IOException {
        // These bounds go into the query string as they are; the box spans latitude -34.1859 to
        // -33.529 and longitude 150.551 to 151.212870.
        String maxLat = "-33.529";
        String maxLon = "151.212870";
        String minLat = "-34.1859";
        String minLon = "150.551";
        String urlString = "https://anytrip.com.au/api/v3/region/au2/vehicles?feeds=au2:st,au2:nt&maxLat=" + maxLat + "&maxLon=" + maxLon + "&minLat=" + minLat + "&minLon=" + minLon + "&otrFilter=300&speedFilter=15&trainSetFilter=?";

        URL url;
        try {
            url = new URL(Servers.url(urlString));
        } catch (MalformedURLException e) {
            // A malformed address becomes an unchecked exception, which the polling loop catches
            // and prints, so the thread keeps running.
            throw new RuntimeException(e);
        }
        URLConnection connection = url.openConnection();
        String jsonText;
        try (InputStreamReader reader = new InputStreamReader(new BufferedInputStream(connection.getInputStream()))) {
            jsonText = CharStreams.toString(reader);
        }
        System.out.println(jsonText);
        // The text is parsed once and every field below is read from this parsed document by its
        // own path.
        Object document = Configuration.defaultConfiguration().jsonProvider().parse(jsonText);

        int numberOfElements = JsonPath.read(document, "$.response.vehicles.length()");

        System.out.println("Number of trains is " + numberOfElements);


        List<Train> result = new ArrayList<Train>();
        for (int i = 0; i < numberOfElements; i++) {
            // The string fields go through readJsonString, so a missing one becomes "". lat, lon
            // and time are read directly, so a missing one throws PathNotFoundException and ends
            // the whole poll with no list and no notify.
            String runId = readJsonString(document, "$.response.vehicles[" + i + "].tripInstance.trip.scheduledVehicleProperties.run_id");
            String operator = readJsonString(document, "$.response.vehicles[" + i + "].tripInstance.trip.scheduledVehicleProperties.operator");
            String commenceRegion = readJsonString(document, "$.response.vehicles[" + i + "].tripInstance.trip.scheduledVehicleProperties.commenceRegion");
            String finishRegion = readJsonString(document, "$.response.vehicles[" + i + "].tripInstance.trip.scheduledVehicleProperties.finishRegion");
            // Read as Object because the number may come back as a whole or a decimal value;
            // toString and the Train constructor turn it into a double.
            Object lat = JsonPath.read(document, "$.response.vehicles[" + i + "].vehicleInstance.lastPosition.coordinates.lat");
            Object lon = JsonPath.read(document, "$.response.vehicles[" + i + "].vehicleInstance.lastPosition.coordinates.lon");
            int timeSeconds = JsonPath.read(document, "$.response.vehicles[" + i + "].vehicleInstance.lastPosition.time");
            // The 1000L forces long arithmetic: 1,700,000,000 seconds times 1000 would overflow an
            // int.
            long timeMillis = 1000L * timeSeconds;


            Train train = new Train(runId, operator, commenceRegion, finishRegion, lat.toString(), lon.toString(), timeMillis);

            // Check if there is a previous location for this train.
            Train previousTrain = Strings.isNullOrEmpty(runId) ? null : trainIndex.get(runId);
            if (previousTrain != null) {
                // Calculate the speed since last updated time.
                double distanceTravelledInMetres = train.getLocation().distanceInMetres(previousTrain.getLocation());
                // This can be zero or negative when the feed repeats an old timestamp; the speed
                // is then carried over from the previous Train.
                long timeTakenInMilliseconds = train.timeAsLong - previousTrain.timeAsLong;
                if (timeTakenInMilliseconds > 0) {
                    int speed = calculateSpeedInKmH(distanceTravelledInMetres, timeTakenInMilliseconds);
                    train.setSpeed(speed);
                } else {
                    // Just use the previous value.
                    train.setSpeed(previousTrain.getSpeed());
                }
            }

            result.add(train);
            // Each put replaces the run's earlier entry, so the next poll always compares against
            // the latest position.
            trainIndex.put(runId, train);
        }

        return result;
    }

    private int calculateSpeedInKmH(double distanceTravelledInMetres, long timeTakenInMilliseconds) {
        // Example: 500 m in 30,000 ms gives 30,000 / 3,600,000 = 0.00833 hours; 500 / 0.00833 =
        // 60,000 m per hour, / 1000 = 60 km/h. The int cast cuts off any fraction.
        double timeTakenInHours = timeTakenInMilliseconds / (1000.0 * 60 * 60);
        return (int) (distanceTravelledInMetres / timeTakenInHours / 1000);
    }

    private void notifyListeners() {
        for (TrainListener eventListener : listeners) {
            eventListener.trainsUpdated();
        }
    }

    public void addTrainListener(TrainListener trainListener) {
        listeners.add(trainListener);
    }

    private void checkForTrains() throws IOException {
        System.out.println("CHECKING FOR TRAINS");
        boolean anyTrain = false;
        // If the fetch throws, the old list stays and listeners are not called.
        latestTrainList = getCurrentTrains();
        notifyListeners();

        for (Train train : latestTrainList) {
            System.out.println(train);

            if (train.isComing()) {
                reportTrain(train);
                anyTrain = true;
            }
        }

        // One beep per poll, however many trains are coming.
        if (anyTrain) {
            // Beep so the user notices a train is coming.
            Toolkit.getDefaultToolkit().beep();
        }

        System.out.println();
    }


    private void reportTrain(Train train) {
        // The int cast applies to the metres before the division, so the division truncates to
        // whole kilometres: 12,800 m prints as 12.
        System.out.println("ALERT! Train coming! Heading " + train.getDirection() + ". Distance is " + (int) CommonLocations.OUR_HOUSE.distanceInMetres(train.getLocation()) / 1000 + "km." + " operator is "
                + train.operator + " Location is " + train.getLocation());
    }


    private String readJsonString(Object document, String path) {
        try {
            return JsonPath.read(document, path);
        } catch (PathNotFoundException e) {
            // Falls back to "" so a missing string field neither stops the poll nor causes a
            // trainIndex lookup.
            return "";
        }
    }

    public void waitForTrains() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Counts one-second ticks since the last fetch. The test is "greater than", so
                // with an interval of 60 a fetch comes on the 61st tick.
                int timeElapsedSeconds = 0;
                while (true) {
                    try {


                        // Ticks keep counting while disabled, and setEnabled also sets reset, so
                        // turning it back on fetches on the next tick.
                        if (enabled) {
                            if (reset || timeElapsedSeconds > updateIntervalSeconds) {
                                // Cleared before the fetch, so a reset asked for during it is kept.
                                reset = false;
                                checkForTrains();
                                timeElapsedSeconds = 0;
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(1000);
                        timeElapsedSeconds++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt is the only way out of the loop, and it ends the thread.
                        return;
                    }
                }
            }
        });
        // A daemon thread does not keep the JVM running once other threads finish.
        thread.setDaemon(true);
        thread.start();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Check immediately.
        reset = true;
    }

    public void setUpdateIntervalSeconds(int updateIntervalSeconds) {
        this.updateIntervalSeconds = updateIntervalSeconds;
        // Check immediately.
        reset = true;
    }

    /**
     * Just call trainsUpdated on whoever is listening.
     */
    public interface TrainListener {
        /**
         * Called on the polling thread right after latestTrainList is replaced, before trains are
         * checked for alerts.
         */
        void trainsUpdated();
    }


    public static class Train {

        private final String runId;
        String operator;
        String commenceRegion;
        String finishRegion;
        double lat, lon;
        LocalDateTime time;
        long timeAsLong;
        int speed;

        /**
         * lat and lon arrive as text and are parsed here, so non-numeric text throws
         * NumberFormatException; speed stays 0 until setSpeed is called.
         */
        public Train(String runId, String operator, String commenceRegion, String finishRegion, String lat, String lon, long time) {
            this.runId = runId;
            this.operator = operator;
            this.commenceRegion = commenceRegion;
            this.finishRegion = finishRegion;
            this.lat = Double.parseDouble(lat);
            this.lon = Double.parseDouble(lon);
            this.timeAsLong = time;
            // The display time uses the JVM's default time zone as it stands when the Train is
            // built.
            this.time = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeAsLong), TimeZone.getDefault().toZoneId());
        }

        public int getSpeed() {
            return speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public String getDirection() {
            // The start region is checked first: a run that starts and ends in these regions is
            // "North". The comparison is lower-cased with Locale.ROOT, so case in the feed does
            // not matter.
            if (commenceRegion.toLowerCase(Locale.ROOT).equals(ILLIWARRA) || commenceRegion.toLowerCase(Locale.ROOT).equals(SOUTH_COAST)) {
                return "North";
            } else if (finishRegion.toLowerCase(Locale.ROOT).equals(ILLIWARRA) || finishRegion.toLowerCase(Locale.ROOT).equals(SOUTH_COAST)) {
                return "South";
            } else {
                return "Unknown";
            }
        }

        public long getTimeAsLong() {
            return timeAsLong;
        }

        public Coordinate getLocation() {
            return new CoordinateImpl(lat, lon);
        }

        public String getOperator() {
            return operator;
        }

        public String getCommenceRegion() {
            return commenceRegion;
        }

        public String getFinishRegion() {
            return finishRegion;
        }

        public LocalDateTime getTime() {
            return time;
        }

        public boolean isComing() {
            // Only "illawarra" counts here, not the south coast name. A run starting in the
            // Illawarra at latitude -34.2 is still south of the line and counts as coming. A run
            // bound there at -33.9 is still north and counts as coming. Once either passes the
            // line, it no longer counts.
            if (commenceRegion.trim().toLowerCase(Locale.ROOT).equals(ILLIWARRA) && lat < LOFTUS_LAT) {
                return true;
            } else if (finishRegion.trim().toLowerCase(Locale.ROOT).equals(ILLIWARRA) && lat > LOFTUS_LAT) {
                return true;
            }

            return false;
        }

        @Override
        public String toString() {
            return "Train{" +
                    "operator='" + operator + '\'' +
                    ", commenceRegion='" + commenceRegion + '\'' +
                    ", finishRegion='" + finishRegion + '\'' +
                    ", lat=" + lat +
                    ", lon=" + lon +
                    ", time=" + time +
                    '}';
        }
    }
}
