/*
 * Reads a GPX file into lists of Location points. getCoordinatesFromGPX loads the document through
 * getRootElement, whose parser skips external entities and DTDs, then passes the first route or,
 * failing that, the first track to the matching converter. Waypoints are read separately by
 * getWayPoints from the same root. Every element lookup goes through getChildElements, which
 * matches on local name alone. Timed track points gain tags measured against the first timed point
 * and shown in the offset captured when the class loads.
 */
package talveno.adventure;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.xml.sax.SAXException;

import talveno.osm.Location;

public final class GPXReader {

	private GPXReader() {
		//non-instantiable class
	}

	/**
	 * Captured once at class initialisation, so a later change of the system offset is not picked
	 * up.
	 */
	private static ZoneOffset localOffset = OffsetDateTime.now().getOffset();
	/**
	 * Gives text such as "14:05:09 +01": time of day plus the offset, whose minutes appear only
	 * when non-zero.
	 */
	private static DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("HH:mm:ss x");

	/**
	 * A route wins over a track: when both exist the track is ignored, and only the first rte or
	 * trk child is read.
	 */
	public static List<Location> getCoordinatesFromGPX(File file) throws IOException, ParsingException {
		Element root = getRootElement(file);
		if (getChildElements(root, "rte").size() > 0) {
			return getCoordinatesFromGPXRoute(getFirstChildElement(root, "rte"));
		}
		if (getChildElements(root, "trk").size() > 0) {
			return getCoordinatesFromGPXTrack(getFirstChildElement(root, "trk"));
		}
		throw new ParsingException("No elements named rte or trk found in root of document for file " + file);
	}

	public static Element getRootElement(File gpxFile) throws IOException, ParsingException {
		// Reads the whole file into memory as UTF-8, whatever encoding the XML prolog declares.
		String content = com.google.common.io.Files.asCharSource(gpxFile, StandardCharsets.UTF_8).read();
		//strip leading whitespace and non-word characters up until the first '<'.
		//this stops the next step from failing, due to the document having junk at the start
		content = content.trim().replaceFirst("^([\\W]+)<", "<");
		Builder builder = createSafeBuilder();
		// The text has no location of its own, so no base URI is given.
		Document document = builder.build(content, null);
		return document.getRootElement();
	}

	//builder whose parser does not resolve external entities or DTDs
	private static Builder createSafeBuilder() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return new Builder(factory.newSAXParser().getXMLReader());
		} catch (ParserConfigurationException | SAXException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Only the first trkseg is read; later segments are dropped, and a track with no segment
	 * yields an empty list.
	 */
	public static List<Location> getCoordinatesFromGPXTrack(Element trackElement) {
		List<Location> result = new ArrayList<>();
		Element trkseg = getFirstChildElement(trackElement, "trkseg");
		if (trkseg == null) {
			return result;
		}
		List<Element> coordinateElements = getChildElements(trkseg, "trkpt");

		OffsetDateTime startTime = null;

		for (Element element : coordinateElements) {
			// A missing lat or lon makes parseDouble throw NullPointerException, and non-numeric
			// text throws NumberFormatException, aborting the whole read.
			double lat = Double.parseDouble(element.getAttributeValue("lat"));
			double lng = Double.parseDouble(element.getAttributeValue("lon"));
			Location location = new Location(lat, lng);
			Element timeElement = getFirstChildElement(element, "time");
			if (timeElement != null) {
				String timeValue = timeElement.getValue();
				location.addTag("time", timeValue);
				// The first timed point becomes the reference, so its elapsed time is "0:0 mins";
				// points without a time element get no time tags.
				if (startTime == null) {
					startTime = parseDateTime(timeValue);
				}
				location.addTag("elapsedTime", calculateElapsedTimeString(startTime, timeValue));
				location.addTag("localTime", calculateLocalTime(timeValue));
			}
			location.setID(WalkCompiler.generateOpenStreetMapID());
			result.add(location);
		}
		return result;
	}

	private static String calculateLocalTime(String timeValue) {
		OffsetDateTime time = parseDateTime(timeValue);
		OffsetDateTime localTime = time.withOffsetSameInstant(localOffset);
		return formatDateTime(localTime);
	}

	private static String formatDateTime(OffsetDateTime localTime) {
		return localTime.format(dateTimeFormat);
	}

	private static long calculateElapsedSeconds(Temporal startTime, String timeValue) {
		OffsetDateTime endTime = parseDateTime(timeValue);
		return ChronoUnit.SECONDS.between(startTime, endTime);
	}

	public static List<Location> getCoordinatesFromGPXRoute(Element routeElement) {
		List<Location> result = new ArrayList<>();
		List<Element> coordinateElements = getChildElements(routeElement, "rtept");
		for (Element element : coordinateElements) {
			double lat = Double.parseDouble(element.getAttributeValue("lat"));
			double lng = Double.parseDouble(element.getAttributeValue("lon"));
			Location location = new Location(lat, lng);
			location.setID(WalkCompiler.generateOpenStreetMapID());
			result.add(location);
		}
		return result;
	}

	/**
	 * Waypoints get a name tag, empty when there is no name child, but unlike route and track
	 * points no ID.
	 */
	public static List<Location> getWayPoints(Element rootElement) {
		List<Location> result = new ArrayList<>();
		for (Element waypointElement : getChildElements(rootElement, "wpt")) {
			double lat = Double.parseDouble(waypointElement.getAttributeValue("lat"));
			double lng = Double.parseDouble(waypointElement.getAttributeValue("lon"));
			Location location = new Location(lat, lng);
			Element nameElement = getFirstChildElement(waypointElement, "name");
			String name = nameElement == null ? "" : nameElement.getValue();
			location.addTag("name", name);
			result.add(location);
		}
		return result;
	}

	private static String calculateElapsedTimeString(Temporal startTime, String timeValue) {
		long differenceInSeconds = calculateElapsedSeconds(startTime, timeValue);
		// Splits the seconds without padding: 125 seconds gives "2:5 mins" and 3725 gives "62:5
		// mins".
		int differenceInMinutes = (int) (differenceInSeconds / 60);
		int seconds = (int) (differenceInSeconds % 60);
		return differenceInMinutes + ":" + seconds+" mins";
	}

	private static OffsetDateTime parseDateTime(String timeValue) {
		// Needs an ISO-8601 offset such as Z or +01:00; text without one throws
		// DateTimeParseException.
		return OffsetDateTime.parse(timeValue);
	}


	/**
	 * Only direct children are examined and only the local name compared, so a matching name in
	 * any namespace counts; results keep document order.
	 */
	public static List<Element> getChildElements(Element parent, String name) {
		nu.xom.Elements elements = parent.getChildElements();
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < elements.size(); i++) {
			Element element = elements.get(i);
			if (element.getLocalName().equals(name)) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Returns null rather than throwing, which the track and waypoint readers test for.
	 */
	public static Element getFirstChildElement(Element parent, String name) {
		List<Element> elements = getChildElements(parent, name);
		return elements.isEmpty() ? null : elements.get(0);
	}
}
