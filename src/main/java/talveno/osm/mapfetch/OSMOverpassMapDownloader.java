package talveno.osm.mapfetch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import talveno.osm.GeoRectangle;
import talveno.osm.Servers;

/**
 * Downloads the OpenStreetMap data of an area from the Overpass API: the highways, waterways and
 * named ways with a node in the area, all of their nodes, and the tagged nodes in the area.
 */
public class OSMOverpassMapDownloader {
    private static final String INTERPRETER_URL = "https://overpass-api.de/api/interpreter?data=";

    private final int timeoutMillis;
    private BooleanSupplier cancelChecker = () -> false;
    private DownloadProgressListener progressListener = percentage -> { };

    public OSMOverpassMapDownloader(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Asked while downloading; when it answers true the download stops with an InterruptedIOException.
     */
    public void setCancelChecker(BooleanSupplier cancelChecker) {
        this.cancelChecker = cancelChecker;
    }

    public void setProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The OSM XML of the area.
     */
    public String getXML(GeoRectangle area) throws IOException {
        String box = number(area.getLatitude()) + "," + number(area.getLongitude()) + ","
                + number(area.getMaxY()) + "," + number(area.getMaxX());
        String query = "[out:xml][timeout:" + Math.max(1, timeoutMillis / 1000) + "][bbox:" + box + "];"
                + "(way[highway];way[waterway];way[name];node[~\".\"~\".\"];);(._;>;);out;";
        URL url = new URL(Servers.url(INTERPRETER_URL + URLEncoder.encode(query, StandardCharsets.UTF_8)));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setRequestProperty("User-Agent", "Adventure Planner");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Overpass API answered " + connection.getResponseCode() + " "
                        + connection.getResponseMessage() + " for " + url);
            }
            long length = connection.getContentLengthLong();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream()) {
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    if (cancelChecker.getAsBoolean()) {
                        throw new InterruptedIOException("Map data download cancelled");
                    }
                    result.write(buffer, 0, read);
                    // Overpass seldom says how long its answer is; then progress is only shown at the end.
                    if (length > 0) {
                        progressListener.progress(Math.min(100.0, result.size() * 100.0 / length));
                    }
                }
            }
            progressListener.progress(100);
            return result.toString(StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Plain decimal notation: Double.toString writes small numbers as 1.0E-4, which Overpass rejects. */
    private static String number(double value) {
        return BigDecimal.valueOf(value).toPlainString();
    }

    public interface DownloadProgressListener {
        /**
         * @param percentage 0 to 100
         */
        void progress(double percentage);
    }
}
