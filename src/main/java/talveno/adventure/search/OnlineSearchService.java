/*
 * Sends free text to the public Nominatim search service and turns each returned place into a
 * SearchResult. search builds and sends the HTTP request, then passes the response stream to
 * parseResponse, which walks the place elements and calls parsePlace for each; parsePlace reads
 * the display name and uses parseBoundingBox to turn the bounding box attribute into a
 * GeoRectangle. Nothing is kept between calls: each search builds its own HTTP client and parser.
 */
package talveno.adventure.search;

import com.google.common.base.Splitter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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

import talveno.osm.GeoRectangle;
import talveno.osm.Servers;

/**
 * Search for places around the world.
 */
public class OnlineSearchService {
    public List<SearchResult> search(String searchString) throws IOException, ParsingException {
        HttpClient httpClient = HttpClient.newBuilder().build();
        
        // The query is URL-encoded as UTF-8 so that spaces or an "&" cannot break the query
        // string; XML is requested without polygons or address details, since only the name and
        // bounding box are read.
        String searchUrl = "https://nominatim.openstreetmap.org/search?q="
                + URLEncoder.encode(searchString, StandardCharsets.UTF_8)
                + "&format=xml&polygon=0&addressdetails=0";
        
        HttpRequest httpRequest = HttpRequest.newBuilder(
                URI.create(Servers.url(searchUrl))).GET().build();
        
        try {
            // send blocks until the response can be read as a stream; an interrupt while waiting
            // is rethrown below as an IOException, so callers handle one failure type.
            HttpResponse<InputStream> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream());
            
            List<SearchResult> result = new ArrayList<>();
    
            InputStream responseBody = response.body();
            // With no body the empty list created above is returned; otherwise try-with-resources
            // closes the stream when parsing ends, even if it throws.
            if(responseBody != null) {
                try (responseBody) {
                    result = parseResponse(responseBody);
                }
            }
    
            return result;
        } catch(InterruptedException e) {
            throw new IOException(e);
        }
        
    }
    
    private List<SearchResult> parseResponse(InputStream inputStream) throws ParsingException, IOException {
        List<SearchResult> result = new ArrayList<>();
        Builder builder;
        try {
            // Reject document type declarations so no external entities are resolved
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder = new Builder(parserFactory.newSAXParser().getXMLReader());
        } catch(ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
        Document document = builder.build(inputStream);
        
        // Only direct children of the root named place are read, in document order, so the results
        // keep the service's order.
        Elements placeElements = document.getRootElement().getChildElements("place");
    
        for(int i = 0; i < placeElements.size(); i++) {
            Element place = placeElements.get(i);
        
            result.add(parsePlace(place));
        }
    
        return result;
    }
    
    private SearchResult parsePlace(Element element) {
        String boundingBoxString = element.getAttributeValue("boundingbox");
    
        GeoRectangle boundingBox = parseBoundingBox(boundingBoxString);
    
        String name = element.getAttributeValue("display_name");
        
        // The name and rectangle are computed once and captured, so the getters do no parsing; the
        // empty type makes toString show "name ()".
        return new SearchResult() {
            @Override
            public String getName() {
                return name;
            }
    
            @Override
            public String getType() {
                return "";
            }
        
            @Override
            public GeoRectangle getViewWindow() {
                return boundingBox;
            }
        };
    }
    
    private GeoRectangle parseBoundingBox(String boundingBoxString) {
        
        // Expects at least four comma-separated numbers, two latitudes then two longitudes. For
        // "51.0,52.0,-1.5,0.5" the rectangle starts at latitude 51.0, longitude -1.5, with a
        // longitude span of 2.0 and a latitude span of 1.0; Math.abs keeps both spans positive
        // whatever order the edges come in.
        List<String> elements = Splitter.on(',').splitToList(boundingBoxString);
        
        double lat1 = Double.parseDouble(elements.get(0));
        double lat2 = Double.parseDouble(elements.get(1));
        double lon1 = Double.parseDouble(elements.get(2));
        double lon2 = Double.parseDouble(elements.get(3));
        
        return new GeoRectangle(
                lat1,
                lon1,
                Math.abs(lon1 - lon2),
                Math.abs(lat1 - lat2)
        );
    }
}
