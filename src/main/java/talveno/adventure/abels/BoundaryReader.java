/*
 * Builds a closed polygon in longitude/latitude space from two files: a text file whose lines
 * starting with "<nd" carry node ids in their first quoted value, and an XML document of node
 * elements with id, lat and lon attributes. getShape reads the ids in file order, loads every node
 * coordinate into a map keyed by id, then joins the looked-up coordinates in id order into one
 * path. The XML is parsed through a SAX reader with external entity and external DTD loading
 * switched off.
 */
package talveno.adventure.abels;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;

public class BoundaryReader {

  public Shape getShape(File boundaryWayNodeIds, File osmNodes)
      throws IOException, ParsingException {

    List<String> boundaryNodeIds = readBoundaryNodeIds(boundaryWayNodeIds);
    Map<String, Coordinate> coordinates = readNodeCoordinates(osmNodes);
    return createShape(boundaryNodeIds, coordinates);
  }

  /**
   * Uses longitude as x and latitude as y; an id with no coordinate in the map stops the whole
   * build with a NullPointerException naming that id.
   */
  private Shape createShape(List<String> boundaryNodeIds, Map<String, Coordinate> coordinateMap) {
    Path2D result = new Path2D.Double();
    boolean start = true;
    for (String nodeId : boundaryNodeIds) {
      Coordinate coordinate = coordinateMap.get(nodeId);
      if (coordinate == null) {
        throw new NullPointerException("Node ID " + nodeId + " not found");
      }
      // The first id opens the subpath and each later id adds a straight segment; closePath then
      // joins the last point back to the first, so the id list need not repeat its first id.
      if (start) {
        result.moveTo(coordinate.getLongitude(), coordinate.getLatitude());
        start = false;
      }else{
        result.lineTo(coordinate.getLongitude(), coordinate.getLatitude());
      }
    }
    result.closePath();
    return result;
  }

  private Map<String, Coordinate> readNodeCoordinates(File file)
      throws ParsingException, IOException {
    Map<String, Coordinate> result = new HashMap<>();
    // Only elements named node directly under the root are read; a repeated id keeps the
    // coordinate of its last occurrence because put overwrites.
    Document document = new Builder(createSafeReader()).build(file);
    Element root = document.getRootElement();
    Elements elements = root.getChildElements("node");
    for (int i = 0; i < elements.size(); i++) {
      Element element = elements.get(i);
      Coordinate coordinate = new CoordinateImpl(Double.parseDouble(element.getAttributeValue("lat")),
          Double.parseDouble(element.getAttributeValue("lon")));
      result.put(element.getAttributeValue("id"), coordinate);
    }
    return result;
  }

  // XML reader that does not resolve external entities or load external DTDs
  private XMLReader createSafeReader() throws ParsingException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return factory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException | SAXException e) {
      // Configuration failures are rethrown as ParsingException so callers handle a single checked
      // type for all XML problems.
      throw new ParsingException(e.getMessage(), e);
    }
  }

  private List<String> readBoundaryNodeIds(File file) throws IOException {
    List<String> result = new ArrayList<>();
    Splitter splitter = Splitter.on('"');
    for (String line : Files.readLines(file, StandardCharsets.UTF_8)) {
      // Trimming lets indented lines still match the "<nd" prefix test.
      line = line.trim();
      if (!line.startsWith("<nd")) {
        continue;
      }
      // Splitting on the double quote puts the first quoted value at index 1, e.g. <nd ref="123"/>
      // gives ["<nd ref=", "123", "/>"] and so "123"; a matching line with no quote throws
      // IndexOutOfBoundsException.
      result.add(splitter.splitToList(line).get(1));
    }
    return result;
  }
}
