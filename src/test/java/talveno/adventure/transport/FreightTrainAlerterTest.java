package talveno.adventure.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import talveno.osm.GeoRectangle;
import talveno.osm.Servers;
import talveno.stubs.StandInServer;

class FreightTrainAlerterTest {
    @Test
    void pollReadsTheTrainsInsideTheSydneyBox() throws Exception {
        HttpServer server = StandInServer.start(0, new File("stubs/data"));
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            FreightTrainAlerter alerter = new FreightTrainAlerter(true, 3600);
            CountDownLatch polled = new CountDownLatch(1);
            // The listener counts the latch down on its first call, so the wait below ends at the
            // first report.
            alerter.addTrainListener(polled::countDown);
            alerter.waitForTrains();
            assertTrue(polled.await(20, TimeUnit.SECONDS));

            List<FreightTrainAlerter.Train> trains = alerter.getLatestTrainList();
            Set<String> runs = trains.stream()
                    .map(t -> t.getOperator() + ": " + t.getCommenceRegion() + " - " + t.getFinishRegion())
                    .collect(Collectors.toSet());
            // The sample's two runs that never leave the box are there, the two that never enter it are not.
            assertTrue(runs.contains("Aurizon: Sydney - Sydney"), runs::toString);
            assertTrue(runs.contains("Qube: Sydney - Illawarra"), runs::toString);
            assertTrue(runs.stream().noneMatch(r -> r.contains("Hunter") || r.contains("South Coast")), runs::toString);
            // The box starts at latitude -34.1859 and longitude 150.551, and is 151.21287 -
            // 150.551 = 0.66187 degrees wide and -33.529 + 34.1859 = 0.6569 degrees high.
            GeoRectangle box = new GeoRectangle(-34.1859, 150.551, 151.212870 - 150.551, -33.529 + 34.1859);
            long now = System.currentTimeMillis();
            for (FreightTrainAlerter.Train train : trains) {
                assertTrue(box.contains(train.getLocation()), train::toString);
                // Each train's time must lie within 60 000 ms of the clock as the check runs.
                assertTrue(Math.abs(now - train.getTimeAsLong()) < 60_000, train::toString);
            }
        } finally {
            System.clearProperty(Servers.PROPERTY);
            server.stop(0);
        }
    }

    /** Regression: a vehicle without a position threw out of the polling thread, which then never polled again. */
    @Test
    void pollingGoesOnAfterAVehicleWithoutAPosition() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger polls = new AtomicInteger();
        server.createContext("/", exchange -> {
            // getAndIncrement returns 0 for the first request only, so only the first poll carries
            // the vehicle; every later poll has an empty list.
            String vehicles = polls.getAndIncrement() == 0 ? "{\"vehicleInstance\":{}}" : "";
            // The first answer is {"response":{"vehicles":[{"vehicleInstance":{}}]}} and later
            // ones {"response":{"vehicles":[]}}.
            byte[] body = ("{\"response\":{\"vehicles\":[" + vehicles + "]}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            FreightTrainAlerter alerter = new FreightTrainAlerter(true, 1);
            CountDownLatch polled = new CountDownLatch(1);
            alerter.addTrainListener(polled::countDown);
            alerter.waitForTrains();
            assertTrue(polled.await(10, TimeUnit.SECONDS));
            // Whether the report came from the first poll or a later one, the vehicle without a
            // position must not be in the list.
            assertEquals(List.of(), alerter.getLatestTrainList());
        } finally {
            System.clearProperty(Servers.PROPERTY);
            server.stop(0);
        }
    }
}
