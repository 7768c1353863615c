/*
 * Extends an adventure by one map tile and rebuilds it. When the adventure has a parser, the
 * tile's OSM data is parsed into that parser's graph. The tile then joins the tile list, and the
 * whole adventure is written to XML with AdventureSaver and read back through AdventureLoader with
 * the same parser. Progress goes to whatever listener was set beforehand.
 */
package talveno.adventure.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import nu.xom.ParsingException;

import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.adventure.Adventure;
import talveno.adventure.PointsOfInterest;
import talveno.adventure.StreetMap;
import talveno.osm.Street;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mapfetch.OSMXMLParser;
import talveno.osm.slippymaps.SlippyTileNumber;

class TileAdder {

	private FileOSMTileCache fileOSMTileCache;
	private AdventureLoader.AdventureLoadingProgressListener progressListener;

	public TileAdder(FileOSMTileCache fileOSMTileCache) {
		this.fileOSMTileCache = fileOSMTileCache;
	}

	public void setAdventureLoadingProgressListener(AdventureLoader.AdventureLoadingProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public Adventure addMapSectionToAdventure(Adventure adventure, SlippyTileNumber newTile) throws IOException {
		OSMXMLParser xmlParser = adventure.getOsmXmlParser();

		// With no parser, the tile's data is not added here: the rebuild reads it from the cache.
		// A tile that can't be read is passed on before it is listed.
		if (xmlParser != null) {
			try (InputStream stream = fileOSMTileCache.getOSMDataAsStream(newTile);) {
				xmlParser.addToGraph(stream);
			}
		}

		// With no street map, a new Adventure is built whose only tile is the new one. It keeps
		// the mobility type, algorithm, waterways flag and download zoom, with empty points of
		// interest. Otherwise the tile is added in place to the caller's own street map.
		if (adventure.getStreetMap() == null) {
			StreetMap streetMap = new StreetMap(new DirectedWeightedPseudograph<>(Street.class), new ArrayList<>(), Collections.singletonList(newTile));
			adventure = new Adventure(streetMap, adventure.getMobilityType(), adventure.getAlgorithm(), adventure.isIncludeWaterways(), new PointsOfInterest(), adventure.getCurrentDownloadZoom());
		} else {
			adventure.getStreetMap().addTileToTileList(newTile);
		}

		String persist = new AdventureSaver().persistAdventure(adventure);
		AdventureLoader adventureLoader = new AdventureLoader(fileOSMTileCache);
		adventureLoader.setAdventureLoadingProgressListener(progressListener);
		try {
			return adventureLoader.fromXML(persist, xmlParser);
		} catch (ParsingException | AdventureLoader.MissingTilesException e) {
			// Parse and missing-tile failures become unchecked, so only reading the tile's data is
			// reported as an IOException.
			throw new RuntimeException(e);
		}
	}
}
