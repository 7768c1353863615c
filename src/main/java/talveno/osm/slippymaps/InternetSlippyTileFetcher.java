package talveno.osm.slippymaps;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import talveno.osm.Servers;

/** Fetches tiles over HTTP; every URL goes through the outside-server setting (talveno.osm.Servers). */
public class InternetSlippyTileFetcher {
    private final String urlTemplate;

    /** Tiles at base + "/z/x/y.png" + suffix. */
    public InternetSlippyTileFetcher(String base, String suffix) {
        this(base + "/{z}/{x}/{y}.png" + suffix);
    }

    /** A URL template holding {z}, {x} and {y} in any order, or a base URL as in the two-argument form. */
    public InternetSlippyTileFetcher(String urlTemplate) {
        this.urlTemplate = urlTemplate.contains("{z}") ? urlTemplate : urlTemplate + "/{z}/{x}/{y}.png";
    }

    public String getUrl(SlippyTileNumber tile) {
        return urlTemplate.replace("{z}", Integer.toString(tile.getZoom()))
                .replace("{x}", Integer.toString(tile.getX()))
                .replace("{y}", Integer.toString(tile.getY()));
    }

    /** The tile's image data, or null when there is none. */
    public InputStream getTile(SlippyTileNumber tile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Servers.url(getUrl(tile))).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "AdventurePlanner");
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for tile " + tile);
        }
        return connection.getInputStream();
    }
}
