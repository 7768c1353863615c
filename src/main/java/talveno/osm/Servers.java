package talveno.osm;

/**
 * The one place where outside URLs are pointed elsewhere: when the system property talveno.servers
 * is set (for example http://127.0.0.1:8700), a URL keeps its path and query and goes to that base.
 */
public final class Servers {
    public static final String PROPERTY = "talveno.servers";

    private Servers() {
    }

    public static String url(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        int hostStart = url.indexOf("://");
        if (hostStart < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', hostStart + 3);
        String pathAndQuery = pathStart < 0 ? "/" : url.substring(pathStart);
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + pathAndQuery;
    }
}
