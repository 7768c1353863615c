/*
 * Draws the current search results in red on the map. Location results appear as their name at the
 * location's pixel, and street-group results as their streets, drawn through
 * RoutesPainter.drawStreet. setSearchResults replaces the list and clear removes it. While the
 * list is null nothing is painted.
 */
package talveno.adventure.plugins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import talveno.adventure.search.LocationSearchResult;
import talveno.adventure.search.SearchResult;
import talveno.adventure.search.StreetGroupSearchResult;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

class SearchResultsPainter implements MapPanelPainter {

    /**
     * Null means nothing to paint. The same list is also handed to the results panel by the
     * plugin.
     */
    private List<SearchResult> searchResults;

    public void setSearchResults(List<SearchResult> searchResults) {
        this.searchResults = searchResults;
    }

    @Override
    public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
        if (searchResults == null) {
            return;
        }
        g2.setColor(Color.RED);
        // A 14-point version of the current font is derived, so the glyph style of the map
        // graphics is kept.
        g2.setFont(g2.getFont().deriveFont(14f));
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        for (SearchResult searchResult : searchResults) {
            // The two type checks are independent. A result of neither type is skipped.
            if (searchResult instanceof LocationSearchResult) {
                LocationSearchResult locationSearchResult = (LocationSearchResult) searchResult;
                Point pixel = mapPanel.getPixelPoint(locationSearchResult.getLocation());
                // The string's baseline starts at the location's pixel, so the name sits just
                // above and to the right of the point.
                g2.drawString(locationSearchResult.getName(), pixel.getX(), pixel.getY());
            }
            if (searchResult instanceof StreetGroupSearchResult) {
                StreetGroupSearchResult streetGroupSearchResult = (StreetGroupSearchResult) searchResult;
                for (Street street : streetGroupSearchResult.getStreets()) {
                    RoutesPainter.drawStreet(mapPanel, g2, street);
                }
            }
        }
    }

    public void clear() {
        this.searchResults = null;
    }
}
