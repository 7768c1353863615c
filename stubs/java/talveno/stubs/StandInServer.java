/*
 * Stand-in for the outside servers the Adventure Planner reaches: the map tile servers, the Overpass API, Nominatim,
 * the SRTM elevation tile host and the AnyTrip train position feed. It answers on 127.0.0.1 from the files of its
 * data folder: loftus.osm (Overpass and Nominatim), trains.csv (train positions), with SRTM tiles computed from a
 * smooth terrain function and a blank PNG for every map tile. The program reaches it with -Dtalveno.servers=http://127.0.0.1:<port>.
 */
package talveno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the nodes and ways of loftus.osm, the rows of trains.csv and one rendered PNG tile once,
 * in the constructor, then answers each request from that state on a cached pool of daemon threads
 * bound to the loopback address; the handlers only read that state. handle picks the answer by the
 * request path. Overpass and Nominatim queries are answered from the OSM maps, SRTM zips and train
 * positions are computed per request, and every map tile path gets the same PNG. A
 * RuntimeException in any answer becomes a 400 carrying its text, and any other path gets a 404.
 */
public class StandInServer {
    private static final String NUMBER = "-?[0-9.]+(?:[eE][-+]?[0-9]+)?";
    /** An Overpass bounding box, "(S,W,N,E)" or "bbox:S,W,N,E". */
    private static final Pattern BOX = Pattern.compile("(?:\\(|bbox:)\\s*(" + NUMBER + ")\\s*,\\s*(" + NUMBER
            + ")\\s*,\\s*(" + NUMBER + ")\\s*,\\s*(" + NUMBER + ")");
    private static final Pattern HGT = Pattern.compile(".*/SRTM([13])/[^/]+/(([NS])(\\d\\d)([EW])(\\d\\d\\d))\\.hgt\\.zip");
    private static final Pattern TILE = Pattern.compile(".*/\\d+/\\d+/\\d+(\\.png)?");

    private record Node(long id, double lat, double lon, Map<String, String> tags) {
    }

    private record Way(long id, List<Long> refs, Map<String, String> tags) {
    }

    private record Train(String[] fields, double[][] line, double tripSeconds) {
    }

    private final Map<Long, Node> nodes = new LinkedHashMap<>();
    private final Map<Long, Way> ways = new LinkedHashMap<>();
    private final List<Train> trains = new ArrayList<>();
    private final byte[] tile;

    /**
     * Arguments: the port, then optionally the data folder (else the system property talveno.stubs.data, else stubs/data).
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        start(port, new File(args.length > 1 ? args[1] : System.getProperty("talveno.stubs.data", "stubs/data")));
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }

    /** Port 0 takes a free port; read it back with getAddress().getPort(). */
    public static HttpServer start(int port, File dataFolder) throws Exception {
        StandInServer standIn = new StandInServer(dataFolder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private StandInServer(File dataFolder) throws Exception {
        org.w3c.dom.Document osm = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dataFolder, "loftus.osm"));
        NodeList nodeElements = osm.getElementsByTagName("node");
        for (int i = 0; i < nodeElements.getLength(); i++) {
            Element e = (Element) nodeElements.item(i);
            long id = Long.parseLong(e.getAttribute("id"));
            nodes.put(id, new Node(id, Double.parseDouble(e.getAttribute("lat")), Double.parseDouble(e.getAttribute("lon")), tags(e)));
        }
        NodeList wayElements = osm.getElementsByTagName("way");
        for (int i = 0; i < wayElements.getLength(); i++) {
            Element e = (Element) wayElements.item(i);
            List<Long> refs = new ArrayList<>();
            NodeList nds = e.getElementsByTagName("nd");
            for (int j = 0; j < nds.getLength(); j++) {
                refs.add(Long.parseLong(((Element) nds.item(j)).getAttribute("ref")));
            }
            long id = Long.parseLong(e.getAttribute("id"));
            ways.put(id, new Way(id, refs, tags(e)));
        }
        for (String row : Files.readAllLines(new File(dataFolder, "trains.csv").toPath())) {
            if (row.isBlank() || row.startsWith("#")) {
                continue;
            }
            String[] fields = row.split(",", 6);
            String[] points = fields[5].split(";");
            double[][] line = new double[points.length][];
            for (int i = 0; i < points.length; i++) {
                String[] latLon = points[i].trim().split("\\s+");
                line[i] = new double[]{Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])};
            }
            trains.add(new Train(fields, line, Double.parseDouble(fields[4]) * 60));
        }
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0xCCCCCC));
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        tile = png.toByteArray();
    }

    private static Map<String, String> tags(Element e) {
        Map<String, String> tags = new LinkedHashMap<>();
        NodeList tagElements = e.getElementsByTagName("tag");
        for (int i = 0; i < tagElements.getLength(); i++) {
            Element tag = (Element) tagElements.item(i);
            tags.put(tag.getAttribute("k"), tag.getAttribute("v"));
        }
        return tags;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        // Raw query, decoded here; a POSTed Overpass form carries its query in the body.
        String rawQuery = exchange.getRequestMethod().equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> query = query(rawQuery);
        int status = 200;
        String type;
        byte[] body;
        try {
            Matcher hgt = HGT.matcher(path);
            if (path.endsWith("/api/interpreter")) {
                type = "application/osm3s+xml";
                body = overpass(query.getOrDefault("data", "")).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/search")) {
                type = "text/xml; charset=UTF-8";
                body = nominatim(query.getOrDefault("q", "")).getBytes(StandardCharsets.UTF_8);
            } else if (hgt.matches()) {
                type = "application/zip";
                body = srtm(hgt);
            } else if (path.endsWith("/vehicles")) {
                type = "application/json";
                body = trains(query).getBytes(StandardCharsets.UTF_8);
            } else if (TILE.matcher(path).matches()) {
                type = "image/png";
                // Every tile path gets this same blank image, whatever its zoom, x and y, unlike a
                // tile server, which draws the map for that tile.
                body = tile;
            } else {
                status = 404;
                type = "text/plain";
                body = ("No stand-in for " + path).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = 400;
            type = "text/plain";
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                result.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return result;
    }

    /** Tolerant: text that is not valid URL encoding is taken as it stands. */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** The peaks in the query's box for a natural=peak query, else the nodes in it and the ways with a node in it. */
    private String overpass(String query) {
        Matcher box = BOX.matcher(query);
        if (!box.find()) {
            throw new IllegalArgumentException("no bounding box in the query: " + query);
        }
        double[] swne = new double[4];
        for (int i = 0; i < 4; i++) {
            swne[i] = Double.parseDouble(box.group(i + 1));
        }
        // Unlike the Overpass API, which runs the whole Overpass QL query, only the first bounding
        // box and whether the text contains natural=peak count here; any other filter, output mode
        // or recursion in the query is ignored.
        boolean peaks = query.replace("\"", "").replace("'", "").contains("natural=peak");
        TreeSet<Long> nodeIds = new TreeSet<>();
        List<Way> found = new ArrayList<>();
        for (Node node : nodes.values()) {
            if (inside(node, swne) && (!peaks || "peak".equals(node.tags().get("natural")))) {
                nodeIds.add(node.id());
            }
        }
        for (Way way : peaks ? List.<Way>of() : ways.values()) {
            if (way.refs().stream().anyMatch(ref -> inside(nodes.get(ref), swne))) {
                found.add(way);
                nodeIds.addAll(way.refs());
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"stand-in\">\n");
        for (long id : nodeIds) {
            Node node = nodes.get(id);
            xml.append("  <node id=\"").append(id).append("\" lat=\"").append(node.lat()).append("\" lon=\"").append(node.lon()).append("\">\n");
            appendTags(xml, node.tags()).append("  </node>\n");
        }
        for (Way way : found) {
            xml.append("  <way id=\"").append(way.id()).append("\">\n");
            way.refs().forEach(ref -> xml.append("    <nd ref=\"").append(ref).append("\"/>\n"));
            appendTags(xml, way.tags()).append("  </way>\n");
        }
        return xml.append("</osm>\n").toString();
    }

    private static boolean inside(Node node, double[] swne) {
        return node.lat() >= swne[0] && node.lon() >= swne[1] && node.lat() <= swne[2] && node.lon() <= swne[3];
    }

    private static StringBuilder appendTags(StringBuilder xml, Map<String, String> tags) {
        tags.forEach((k, v) -> xml.append("    <tag k=\"").append(escape(k)).append("\" v=\"").append(escape(v)).append("\"/>\n"));
        return xml;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** Named nodes and ways whose name contains q, ignoring case; boundingbox is "minlat,maxlat,minlon,maxlon". */
    private String nominatim(String q) {
        String wanted = q.trim().toLowerCase();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<searchresults querystring=\""
                + escape(q) + "\">\n");
        // Unlike Nominatim, every named match is returned in file order, with no ranking, no limit
        // on the count and no address lookup: a node gets a fixed box of 0.001 degree each way,
        // and every display name ends in the same fixed region.
        for (Node node : nodes.values()) {
            place(xml, wanted, "node", node.id(), node.tags(), node.lat() - 0.001, node.lat() + 0.001, node.lon() - 0.001, node.lon() + 0.001);
        }
        for (Way way : ways.values()) {
            DoubleSummaryStatistics lats = way.refs().stream().mapToDouble(ref -> nodes.get(ref).lat()).summaryStatistics();
            DoubleSummaryStatistics lons = way.refs().stream().mapToDouble(ref -> nodes.get(ref).lon()).summaryStatistics();
            place(xml, wanted, "way", way.id(), way.tags(), lats.getMin(), lats.getMax(), lons.getMin(), lons.getMax());
        }
        return xml.append("</searchresults>\n").toString();
    }

    private static void place(StringBuilder xml, String wanted, String type, long id, Map<String, String> tags,
                              double minLat, double maxLat, double minLon, double maxLon) {
        String name = tags.get("name");
        if (name != null && name.toLowerCase().contains(wanted)) {
            xml.append("  <place osm_type=\"").append(type).append("\" osm_id=\"").append(id)
                    .append("\" lat=\"").append((minLat + maxLat) / 2).append("\" lon=\"").append((minLon + maxLon) / 2)
                    .append("\" boundingbox=\"").append(minLat).append(',').append(maxLat).append(',').append(minLon).append(',').append(maxLon)
                    .append("\" display_name=\"").append(escape(name + ", Sutherland Shire, New South Wales, Australia")).append("\"/>\n");
        }
    }

    /** One zip entry "<name>.hgt": n x n big-endian int16, rows north to south, columns west to east. */
    private static byte[] srtm(Matcher hgt) {
        int n = hgt.group(1).equals("1") ? 3601 : 1201;
        int south = Integer.parseInt(hgt.group(4)) * (hgt.group(3).equals("S") ? -1 : 1);
        int west = Integer.parseInt(hgt.group(6)) * (hgt.group(5).equals("W") ? -1 : 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(hgt.group(2) + ".hgt"));
            byte[] row = new byte[n * 2];
            for (int r = 0; r < n; r++) {
                double lat = south + 1 - (double) r / (n - 1);
                for (int c = 0; c < n; c++) {
                    // Heights come from terrain(), not from measurements, so the tile never holds
                    // the -32768 void value that real SRTM tiles can contain.
                    int height = (int) Math.round(terrain(lat, west + (double) c / (n - 1)));
                    row[2 * c] = (byte) (height >> 8);
                    row[2 * c + 1] = (byte) height;
                }
                zip.write(row);
            }
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Smooth hills between 0 and 400 m, with ridges about 2 km apart. */
    static double terrain(double lat, double lon) {
        return 200 + 110 * Math.sin(lat * 60) * Math.cos(lon * 50) + 60 * Math.sin(lat * 170 + 1) * Math.sin(lon * 150)
                + 30 * Math.cos((lat + lon) * 400);
    }

    /** The trains inside minLat..maxLat, minLon..maxLon, each at its place along its line at this moment. */
    private String trains(Map<String, String> query) {
        double minLat = Double.parseDouble(query.getOrDefault("minLat", "-90"));
        double maxLat = Double.parseDouble(query.getOrDefault("maxLat", "90"));
        double minLon = Double.parseDouble(query.getOrDefault("minLon", "-180"));
        double maxLon = Double.parseDouble(query.getOrDefault("maxLon", "180"));
        long now = System.currentTimeMillis() / 1000;
        List<String> vehicles = new ArrayList<>();
        for (Train train : trains) {
            double[] position = position(train.line(), (now % (long) train.tripSeconds()) / train.tripSeconds());
            if (position[0] < minLat || position[0] > maxLat || position[1] < minLon || position[1] > maxLon) {
                continue;
            }
            String[] f = train.fields();
            vehicles.add("{\"tripInstance\":{\"trip\":{\"scheduledVehicleProperties\":{\"run_id\":" + json(f[0])
                    + ",\"operator\":" + json(f[1]) + ",\"commenceRegion\":" + json(f[2]) + ",\"finishRegion\":" + json(f[3])
                    + "}}},\"vehicleInstance\":{\"lastPosition\":{\"coordinates\":{\"lat\":" + position[0]
                    + ",\"lon\":" + position[1] + "},\"time\":" + now + "}}}");
        }
        return "{\"response\":{\"vehicles\":[" + String.join(",", vehicles) + "]}}";
    }

    private static String json(String text) {
        return "\"" + text.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The point the given fraction of the way along the line, measured in degrees. */
    private static double[] position(double[][] line, double fraction) {
        double total = 0;
        for (int i = 1; i < line.length; i++) {
            total += Math.hypot(line[i][0] - line[i - 1][0], line[i][1] - line[i - 1][1]);
        }
        double left = fraction * total;
        for (int i = 1; i < line.length; i++) {
            double length = Math.hypot(line[i][0] - line[i - 1][0], line[i][1] - line[i - 1][1]);
            if (left <= length && length > 0) {
                double t = left / length;
                return new double[]{line[i - 1][0] + t * (line[i][0] - line[i - 1][0]), line[i - 1][1] + t * (line[i][1] - line[i - 1][1])};
            }
            left -= length;
        }
        return line[line.length - 1];
    }
}
