/*
 * Turns an Adventure into one XML string using XOM. persistAdventure puts the mobility, algorithm,
 * waterways and download-zoom attributes on the root element. It then appends, in order, the tile
 * list, the custom locations, the custom streets and the routes, and each route nests its walk and
 * its undo history as streets. Every street carries its full list of locations, and all
 * coordinates go through one shared DecimalFormat.
 */
package talveno.adventure.persistence;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;

import talveno.adventure.Adventure;
import talveno.adventure.ChangeHistory;
import talveno.adventure.Route;
import talveno.adventure.WalkCompiler;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.slippymaps.SlippyTileNumber;

public class AdventureSaver {

	private final static String ADVENTURE_PLAN = "AdventurePlan";
	public final static String ROUTES = "Routes";
	private final static String ROUTE = "Route";
	public final static String WALK = "Walk";
	private final static String STREET = "Street";
	public final static String STREETS = "Streets";
	public final static String CUSTOM_LOCATIONS = "CustomLocations";
	public final static String CUSTOM_STREETS = "CustomStreets";
	public final static String STREET_NODES = "StreetNodes";
	public final static String LAST_DOWNLOAD_ZOOM = "LastDowloadZoom";
	public final static String TILE_LIST = "TileList";
	private final static String TILE = "Tile";
	public final static String MOBILITY_TYPE = "MobilityType";
	public final static String VERSION_HISTORY = "VersionHistory";
	private final static String NAME = "name";
	private final static String HIGHWAY = "highway";
	public final static String ALGORITHM_TYPE = "AlgorithmType";
	public final static String INCLUDE_WATERWAYS = "IncludeWaterways";
	/**
	 * At most five fraction digits with DecimalFormat's default half-even rounding, so 51.1234567
	 * is written as 51.12346. Locale.ROOT keeps the separator a dot whatever the default locale.
	 * DecimalFormat is not thread-safe, and this one instance is static and shared by every saver.
	 */
	private final static DecimalFormat format = new DecimalFormat("####.#####", DecimalFormatSymbols.getInstance(Locale.ROOT));

	public String persistAdventure(Adventure adventure) {
		Element root = new Element(ADVENTURE_PLAN);
		root.addAttribute(new Attribute(MOBILITY_TYPE, adventure.getMobilityType().name()));
		root.addAttribute(new Attribute(ALGORITHM_TYPE, adventure.getAlgorithm().name()));
		root.addAttribute(new Attribute(INCLUDE_WATERWAYS, Boolean.toString(adventure.isIncludeWaterways())));
		root.addAttribute(new Attribute(LAST_DOWNLOAD_ZOOM, Integer.toString(adventure.getCurrentDownloadZoom())));
		root.appendChild(getTileListNode(adventure));
		root.appendChild(getCustomLocationsNode(adventure));
		root.appendChild(getCustomStreetsNode(adventure));
		root.appendChild(getRoutesNode(adventure));
		Document document = new Document(root);
		// Nothing is written to disk here; callers decide where the returned string goes.
		return document.toXML();
	}

	private Node getCustomStreetsNode(Adventure adventure) {
		Element customStreetsNode = new Element(CUSTOM_STREETS);
		// Only graph edges whose id passes isCustomLocation are written here; other streets reach
		// the file only inside routes and versions.
		for (Street street : adventure.getOsmGraph().edgeSet()) {
			if (isCustomLocation(street.getId())) {
				customStreetsNode.appendChild(getStreetNode(street));
			}
		}
		return customStreetsNode;
	}

	private Node getTileListNode(Adventure adventure) {
		Element tileListNode = new Element(TILE_LIST);
		// Each tile becomes one Tile element with x, y and zoom as decimal integers, in the street
		// map's list order.
		for (SlippyTileNumber tile : adventure.getStreetMap().getTileList()) {
			Element tileNode = new Element(TILE);
			tileNode.addAttribute(new Attribute("x", Integer.toString(tile.getX())));
			tileNode.addAttribute(new Attribute("y", Integer.toString(tile.getY())));
			tileNode.addAttribute(new Attribute("zoom", Integer.toString(tile.getZoom())));
			tileListNode.appendChild(tileNode);
		}
		return tileListNode;
	}

	private Node getCustomLocationsNode(Adventure adventure) {
		Element customLocationsNode = new Element(CUSTOM_LOCATIONS);
		for (Location location : adventure.getOsmGraph().vertexSet()) {
			if (isCustomLocation(location.getOpenStreetMapID())) {
				customLocationsNode.appendChild(getLocationNode(location));
			}
		}
		// For each custom street, its start and end are also written when they are ordinary map
		// nodes, so every startId and endId of a custom street has a matching Location here.
		for (Street street : adventure.getOsmGraph().edgeSet()) {
			if (isCustomLocation(street.getId())) {
				if (!isCustomLocation(street.getStart().getOpenStreetMapID())) {
					customLocationsNode.appendChild(getLocationNode(street.getStart()));
				}
				if (!isCustomLocation(street.getEnd().getOpenStreetMapID())) {
					customLocationsNode.appendChild(getLocationNode(street.getEnd()));
				}
			}
		}
		return customLocationsNode;
	}

	/**
	 * An id counts as custom when it starts with "C" or "-", so "C12" and "-5" do and "123456"
	 * does not; a null id throws NullPointerException. This test decides which vertices and edges
	 * are saved as custom and which locations keep their tags.
	 */
	public static boolean isCustomLocation(String openStreetMapID) {
		return openStreetMapID.startsWith("C") || openStreetMapID.startsWith("-");
	}

	private Node getLocationNode(Location location) {
		Element result = new Element("Location");
		result.addAttribute(new Attribute("id", location.getOpenStreetMapID()));
		result.addAttribute(new Attribute("lat", formatLatLng(location.getLatitude())));
		result.addAttribute(new Attribute("lng", formatLatLng(location.getLongitude())));
		// Tags are written only for custom locations whose tag list is non-null; in each tag
		// array, index 0 is the key and index 1 the value.
		if (isCustomLocation(location.getOpenStreetMapID()) && location.getTags() != null) {
			Element tagsElement = new Element("tags");
			for (String[] tag : location.getTags()) {
				Element tagElement = new Element("tag");
				tagElement.addAttribute(new Attribute("key", tag[0]));
				tagElement.addAttribute(new Attribute("val", tag[1]));
				tagsElement.appendChild(tagElement);
			}
			result.appendChild(tagsElement);
		}
		return result;
	}

	private Element getRoutesNode(Adventure adventure) {
		Element routesElement = new Element(ROUTES);
		for (Route route : adventure.getRoutes()) {
			routesElement.appendChild(getRouteNode(route));
		}
		return routesElement;
	}

	private Element getRouteNode(Route route) {
		Element routeElement = new Element(ROUTE);
		routeElement.addAttribute(new Attribute(NAME, route.getName()));
		// Stored as the packed ARGB integer from getRGB, so opaque red is written as -65536.
		routeElement.addAttribute(new Attribute("colour", Integer.toString(route.getColour().getRGB())));
		// A route with no walk is written with only its name and colour, and its version history
		// is left out too.
		if (route.getWalkCompiler().getWalk() != null) {
			routeElement.appendChild(getWalkNode(route.getWalkCompiler().getWalk()));
			routeElement.appendChild(getUndoInfoNode(route.getWalkCompiler()));
		}
		return routeElement;
	}

	private Element getUndoInfoNode(WalkCompiler walkCompiler) {
		Element historyNode = new Element(VERSION_HISTORY);
		// Versions keep the order the change history returns them in, each with its description
		// and its own streets.
		List<ChangeHistory.Version> versions = walkCompiler.getChangeHistory().getVersions();
		for (ChangeHistory.Version version : versions) {
			historyNode.appendChild(getVersionNode(version));
		}
		return historyNode;
	}

	private Node getVersionNode(ChangeHistory.Version version) {
		Element versionNode = new Element("Version");
		versionNode.addAttribute(new Attribute("description", version.getDescription()));
		Element streetsNode = new Element("Streets");
		versionNode.appendChild(streetsNode);
		for (Street street : version.getStreets()) {
			streetsNode.appendChild(getStreetNode(street));
		}
		return versionNode;
	}

	private Node getWalkNode(Walk walk) {
		Element walkNode = new Element(WALK);
		// The weight keeps full double precision through Double.toString, unlike the five-digit
		// coordinates; streets follow in edge-list order.
		walkNode.addAttribute(new Attribute("weight", Double.toString(walk.getWeight())));
		for (Street street : walk.getEdgeList()) {
			walkNode.appendChild(getStreetNode(street));
		}
		return walkNode;
	}

	/**
	 * Locations in StreetNodes go through getLocationNode, so custom ones inside a street keep
	 * their tags.
	 */
	private Node getStreetNode(Street street) {
		Element result = new Element(STREET);
		result.addAttribute(new Attribute("id", street.getId()));
		result.addAttribute(new Attribute(NAME, street.getName()));
		result.addAttribute(new Attribute("startId", street.getStart().getOpenStreetMapID()));
		result.addAttribute(new Attribute("endId", street.getEnd().getOpenStreetMapID()));
		result.addAttribute(new Attribute(HIGHWAY, street.getHighwayTag()));
		result.appendChild(getStreetLocationsNode(street));
		return result;
	}

	private Element getStreetLocationsNode(Street street) {
		Element element = new Element(STREET_NODES);
		for (Location location : street.getAllLocations()) {
			element.appendChild(getLocationNode(location));
		}
		return element;
	}

	private String formatLatLng(double value) {
		return format.format(value);
	}

}
