/*
 * Renders street data from the graph as XOM XML elements: one chosen walk split into coloured
 * sections, usage counts per street across a set of walks, and a coverage map of how much of the
 * graph a user's history has explored. A street counts as explored when its Segment, built from
 * the street id and its start and end OpenStreetMap IDs, has a history count at or above the
 * threshold. The single-walk method appends its Route to a parent element supplied by the caller,
 * while the other two build their own Document and return it as a string from toXML.
 */
package talveno.randomwalk;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.HashMap;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.jgrapht.Graph;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.randomwalk.userhistory.PersistentUserHistory;

public class MapDisplayer {

    /**
     * Groups runs of streets into Section elements by whether they were explored. A Section opens
     * with its first street's start node, and each street then adds its end node. For s1 and s2
     * unexplored and s3 explored, the first Section holds s1.start, s1.end and s2.end, and the
     * second holds s3.start and s3.end. When the walk is continuous, the boundary node therefore
     * appears in both Sections. With a null history, every street counts as unexplored and the
     * walk becomes one Section.
     */
    public void getSingleWalkResponseXML(Walk chosenWalk, int numberOfWalks, long walkID,
            Element parentNode, int newMetres, int threshold,
            PersistentUserHistory history) {
        Element route = new Element("Route");
        Map<Segment, Integer> wayCount = null;
        if (history != null) {
          wayCount = history.getHistory();
        }
        boolean previousVisited = false;
        Element sectionElement = null;
        for (Street street : chosenWalk.getEdgeList()) {
            boolean visited = false;
            if (wayCount != null) {
              // Looked up in the direction of travel, with the start and end IDs as they are; a
              // missing entry counts as zero times.
              Segment segment = new Segment(street.getId(), street.getStart().getOpenStreetMapID(), street.getEnd().getOpenStreetMapID());
              int times = 0;
              Integer count = wayCount.get( segment );
              if( count != null ){
                times = count.intValue();
              }
              visited = times >= threshold;
            }
            // The null check forces a Section for the first street, even though visited and
            // previousVisited both start false.
            if (visited != previousVisited || sectionElement == null) {
                sectionElement = new Element("Section");
                sectionElement.addAttribute(new Attribute("colour", visited ? "#00FF00" : "#FF0000"));
                route.appendChild(sectionElement);
                // Add the first node of this section.
                Element node = new Element("Node");
                node.addAttribute(new Attribute("lat", Double.toString(street
                        .getStart().getLatitude())));
                node.addAttribute(new Attribute("lng", Double.toString(street
                        .getStart().getLongitude())));
                sectionElement.appendChild(node);
            }
            previousVisited = visited;
            Element node = new Element("Node");
            node.addAttribute(new Attribute("lat", Double.toString(street
                    .getEnd().getLatitude())));
            node.addAttribute(new Attribute("lng", Double.toString(street
                    .getEnd().getLongitude())));
            sectionElement.appendChild(node);
        }
        route.addAttribute(new Attribute("length", Integer.toString(
                chosenWalk.getLengthInMetres() )));
        route.addAttribute(new Attribute("numberOfWalks", Integer.toString(numberOfWalks)));
        route.addAttribute(new Attribute("climb", Integer.toString(
                chosenWalk.getTotalClimb())));
        route.addAttribute(new Attribute("walkID", Long.toString(walkID)));
        route.addAttribute(new Attribute("newMetres", Integer.toString(newMetres)));
        // Truncating integer percentage: 750 new metres on a 3000 metre walk gives 75000 / 3000 =
        // 25. A walk of zero metres makes this division throw ArithmeticException.
        route.addAttribute(new Attribute("newPercent", 
                Integer.toString(newMetres * 100 / chosenWalk.getLengthInMetres())));
        parentNode.appendChild(route);
    }

    /**
     * A Multiset counts how often the chooser's walks use each street, so a walk that uses a
     * street twice adds two. One Street element is then emitted for each graph edge that any walk
     * used, in the order of graph.edgeSet(). numberOfWalks comes from getTotalSize, not from
     * counting the walks iterated here.
     */
    public String getFrequencyResponseXML(Graph<Location, Street> graph,
            WalkChooser walks) {
        Element route = new Element("Route");
        Multiset<Street> counts = HashMultiset.create();
        for(Walk walk : walks) {
            for(Street street : walk.getEdgeList()) {
                counts.add(street);
            }
        }
        for (Street street : graph.edgeSet()) {
            if (counts.contains(street)) {
                Element node = new Element("Street");
                node.addAttribute(new Attribute("startlat", Double.toString(street.getStart().getLatitude())));
                node.addAttribute(new Attribute("startlng", Double.toString(street.getStart().getLongitude())));
                node.addAttribute(new Attribute("endlat", Double.toString(street.getEnd().getLatitude())));
                node.addAttribute(new Attribute("endlng", Double.toString(street.getEnd().getLongitude())));
                node.addAttribute(new Attribute("frequency", Integer.toString(counts.count(street))));
                route.appendChild( node );
            }
        }
        route.addAttribute(new Attribute("numberOfWalks", Integer.toString(walks.getTotalSize())));

        Document doc = new Document(route);
        return doc.toXML();
    }

    private void addStreetToRoute(Element route, Street street) {
        Element node = new Element("Street");
        node.addAttribute(new Attribute("startlat", Double.toString(street.getStart().getLatitude())));
        node.addAttribute(new Attribute("startlng", Double.toString(street.getStart().getLongitude())));
        node.addAttribute(new Attribute("endlat", Double.toString(street.getEnd().getLatitude())));
        node.addAttribute(new Attribute("endlng", Double.toString(street.getEnd().getLongitude())));
        route.appendChild( node );
    }

    /**
     * Merges edges that share a street id and have the same endpoints in either order. Equality
     * and hashing use only the segment, which getExploreCoverageXML puts into one orientation.
     * done and notDone count how many of those edges were explored or not.
     */
    private static class CoverageRecord {
      private static final String HALF_DONE = "#FF8000";

      private static final String DONE = "#00FF00";
      
      private static final String NOT_DONE = "#FF0000";
      
      private Segment segment;
      
      private int done;
      private int notDone;
      
      private Street street;
      
      private CoverageRecord(Segment argSegment, Street street) {
        this.segment = argSegment;
        this.street = street;
      }

      @Override
      public int hashCode() {
        return segment.hashCode();
      }

      @Override
      public boolean equals(Object obj) {
        if (!(obj instanceof CoverageRecord)) {
          return false;
        }
        CoverageRecord other = (CoverageRecord) obj;
        return segment.equals(other.segment);
      }

      public void addDone(boolean isDone) {
         if (isDone) {
           done++;
         } else {
           notDone++;
         }
      }

      public String getColour() {
        String result;
        // Positive counts on both sides mean one direction was explored and another was not, so
        // the colour is HALF_DONE. With nothing explored, the colour is NOT_DONE.
        if (done > 0 && notDone > 0) {
          result = HALF_DONE;
        } else if (done > 0) {
          result = DONE;
        } else {
          result = NOT_DONE;
        }
        return result;
      }      
    }
    
    public String getExploreCoverageXML(Graph<Location, Street> graph,
            Map<Segment, Integer> userHistory, int threshold) {
        // Both totals sum over every graph edge, so a street present in both directions counts
        // twice in totalLength.
        int totalLength = 0;
        int exploredLength = 0;
        Map<Segment, CoverageRecord> coverage = new HashMap<Segment, CoverageRecord>();
        for (Street street : graph.edgeSet()) {
          Segment segment = new Segment(street.getId(), street.getStart().getOpenStreetMapID(), street.getEnd().getOpenStreetMapID());
          // The history is looked up in the edge's own direction, before the segment is reordered
          // below.
          Integer count = userHistory.get( segment );
          boolean done = false;
          if ( count != null ) {
            if( count.intValue() >= threshold ) {
              done = true;
              exploredLength += street.getLengthInMetres();
            }
          }
          totalLength += street.getLengthInMetres();
          
          // Check if we need to reverse this segment.
          if( street.getStart().getOpenStreetMapID().compareTo( street.getEnd().getOpenStreetMapID() ) > 0 ){
            // Orders the IDs so that both directions of one street id share a key: start 9 and end
            // 4 become (id, 4, 9). The record keeps the first street seen, and that street's
            // coordinates are the ones drawn.
            segment = new Segment(street.getId(), street.getEnd().getOpenStreetMapID(), street.getStart().getOpenStreetMapID());
          }
          CoverageRecord coverageRecord = coverage.get(segment);
          if (coverageRecord == null) {
            coverageRecord = new CoverageRecord(segment, street);
            coverage.put(segment, coverageRecord);
          }
          coverageRecord.addDone(done);
        }
        // Display all segments Explored 
        Element coverageElement = new Element("Coverage");
        // Truncating percentage of metres explored. A graph whose total length is zero makes this
        // throw ArithmeticException.
        int percentage = exploredLength * 100 / totalLength;
        coverageElement.addAttribute(new Attribute("percentage", Integer.toString(percentage)));
        
        // HashMap iteration gives these Street elements no fixed order.
        for (CoverageRecord coverageRecord : coverage.values()) {
          Street street = coverageRecord.street;
          Element node = new Element("Street");
          node.addAttribute(new Attribute("startlat", Double.toString(street.getStart().getLatitude())));
          node.addAttribute(new Attribute("startlng", Double.toString(street.getStart().getLongitude())));
          node.addAttribute(new Attribute("endlat", Double.toString(street.getEnd().getLatitude())));
          node.addAttribute(new Attribute("endlng", Double.toString(street.getEnd().getLongitude())));
          node.addAttribute(new Attribute("colour", coverageRecord.getColour()));
          coverageElement.appendChild( node );
        }
        Element route = new Element("Routes");
        route.appendChild(coverageElement);

        Document doc = new Document(route);
        return doc.toXML();
    }

}
