/*
 * Adds a "Points of Interest" tab with a search field and category checkboxes, and paints the
 * matching locations onto the map. registerPlugin builds the tab, installs the map painter and
 * subscribes this object to events. Each new adventure or map extension rebuilds the checkbox
 * lists from the adventure's point-of-interest index, keeping selections that are still listed. On
 * every repaint, the painter first draws visible locations whose tags contain the search text,
 * then visible locations of each ticked category. The checkboxes map is shared between the rebuild
 * and the painter, and icons are cached by filename, failed loads included.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.AdventureSource;
import talveno.adventure.PointsOfInterest;
import talveno.adventure.StreetMap;
import talveno.adventure.client.JPanelFactory;
import talveno.adventure.events.MapExtendedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

public class PointOfInterestSearchPlugin implements AdventurePlugin {
    private BufferedImage defaultIcon;
    private Map<String, BufferedImage> icons;
    /**
     * One checkbox per category. Keys compare by display text, OSM key and OSM value, so putting a
     * checkbox for an equal search replaces the old entry.
     */
    private Map<POISearch, JCheckBox> checkboxes;
    private AdventureSource adventureSource;
    private JPanel pointsOfInterestPanel;
    private API api;
    private JTextField searchField;

    public PointOfInterestSearchPlugin() {
        checkboxes = new HashMap<>();
        icons = new HashMap<>();
        // Fallback icon for categories whose own icon failed to load, and the icon for search
        // hits. It goes through the cache, so icons must already be created above this line.
        defaultIcon = getPOIImage("buddhist.png");
    }

    @Override
    public void registerPlugin(API api) {
        this.api = api;
        adventureSource = api.getAdventureSource();
        // The panel has to exist before any event arrives, because updatePointsOfInterestPanel
        // removes one of its components. This call also creates searchField, which the painter
        // reads on every paint.
        pointsOfInterestPanel = getPointsOfInterestPanel();
        JScrollPane scrollPane = new JScrollPane(pointsOfInterestPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(32);
        api.addTab("Points of Interest", scrollPane);
        api.addMapPanelPainter(getMapPanelPainter());
        // Registers the @Subscribe methods below, so new-adventure and map-extended events rebuild
        // the panel.
        api.registerEventListener(this);
    }

    private JPanel getPointsOfInterestPanel() {
        JPanel result = new JPanel(new MigLayout());
        result.setBackground(Color.WHITE);
        result.add(new JLabel("Search: "));
        searchField = new JTextField(20);

        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent e) {
                // Repaints the map on each keystroke so the search hits follow the text being
                // typed.
                api.repaint();
            }
        });

        result.add(searchField, "wrap");
        result.add(new JLabel("Choose which points of interest to display"), "wrap");
        // Placeholder that becomes child index 3, after the first label, the field and the second
        // label. Each rebuild removes it and puts the checkbox grid in its place.
        result.add(new JPanel(), "wrap");

        return result;
    }

    private MapPanelPainter getMapPanelPainter() {
        return new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                // The adventure is fetched on every paint, so a new adventure takes effect without
                // re-registering. With no point-of-interest index, nothing is drawn, search hits
                // included.
                final PointsOfInterest pointsOfInterest = adventureSource.getAdventure().getPointsOfInterest();
                if(pointsOfInterest == null) {
                    return;
                }
                g2.setFont(g2.getFont().deriveFont(Font.BOLD).deriveFont(16.0f));
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // Search hits are drawn first, so category icons end up on top of them.
                paintFreehandPOIs(g2, mapPanel);
                paintDefaultPOIs(g2, mapPanel, pointsOfInterest);
            }
        };
    }

    /**
     * For each ticked checkbox, takes every location with that category's key and value and skips
     * any outside the visible bounding box. Each location is drawn with the category icon, or with
     * defaultIcon when the cache holds null for that file, and labelled with its name tag.
     */
    private void paintDefaultPOIs(final Graphics2D g2, final MapPanel mapPanel, final PointsOfInterest pointsOfInterest) {
        for (Map.Entry<POISearch, JCheckBox> checkBoxEntry : checkboxes.entrySet()) {
            if (checkBoxEntry.getValue().isSelected()) {
                final POISearch poiSearch = checkBoxEntry.getKey();
                final Collection<Location> pois = pointsOfInterest.getAllMatchingLocations(poiSearch.osmKey, poiSearch.osmValue);
                for (Location location : pois) {
                    if (!mapPanel.getBoundingBox().contains(location)) {
                        continue;
                    }
                    // Looked up once per location, but after the first load this is only a map
                    // lookup.
                    BufferedImage poiImage = getPOIImage(poiSearch.iconFilename);
                    if (poiImage == null) {
                        poiImage = defaultIcon;
                    }
                    String name = location.getTagString("name");
                    drawPOI(g2, mapPanel, location, name, poiImage);
                }
            }
        }
    }

    /**
     * Needs at least 3 characters after trimming: "  pu " becomes "pu" and draws nothing. A tag
     * matches when its key or value contains the text, case-sensitively. For "cafe", a location
     * tagged amenity=cafe gets the description "amenity:cafe ", with its non-empty name put in
     * front.
     */
    private void paintFreehandPOIs(final Graphics2D g2, final MapPanel mapPanel) {
        final String searchTerm = searchField.getText().trim();
        if (searchTerm.length() < 3) {
            return;
        }
        StreetMap streetmap = adventureSource.getAdventure().getStreetMap();
        // Only locations inside the visible area are tested, which limits the work per repaint.
        List<Location> pois = streetmap.getAllLocationsInArea(mapPanel.getBoundingBox());
        for (Location location : pois) {
            if (location.getTags() == null) {
                continue;
            }
            String description = "";
            for (String[] tag : location.getTags()) {
                if (tag[0].contains(searchTerm) || tag[1].contains(searchTerm)) {
                    description += tag[0] + ":" + tag[1] + " ";
                }
            }
            if (description.length() > 0) {
                String name = location.getTagString("name");
                if (name.length() > 0) {
                    description = name + " " + description;
                }
                drawPOI(g2, mapPanel, location, description, defaultIcon);
            }
        }
    }

    /**
     * Draws the icon at the location. Non-empty text goes 10 pixels to the right of the location's
     * pixel, with its baseline at the same y. An empty description draws the icon alone.
     */
    private void drawPOI(final Graphics2D g2, final MapPanel mapPanel, final Coordinate location, final String description, final BufferedImage poiImage) {
        mapPanel.drawImage(g2, poiImage, location);
        if (description.length() > 0) {
            final Point pixel = mapPanel.getPixelPoint(location);
            g2.drawString(description, pixel.getX() + 10, pixel.getY());
        }
    }

    /**
     * Rebuilds the checkbox grid: a fixed list of common categories on the left, and every
     * amenity, leisure and shop tag in the index on the right. Selections are recorded first
     * because every checkbox is recreated. A new checkbox is ticked if an equal search was ticked
     * before.
     */
    private void updatePointsOfInterestPanel(API api) {
        List<POISearch> selectedPois = new ArrayList<>();
        for (Map.Entry<POISearch, JCheckBox> checkboxEntry : checkboxes.entrySet()) {
            if (checkboxEntry.getValue().isSelected()) {
                selectedPois.add(checkboxEntry.getKey());
            }
        }

        // Index 3 always holds either the placeholder or the grid from the previous rebuild. The
        // replacement is appended at the end, so it lands back at index 3.
        pointsOfInterestPanel.remove(3);
        JPanel newPanel = JPanelFactory.createJPanel(new GridLayout(0, 2));
        pointsOfInterestPanel.add(newPanel, "span 2, wrap");

        /* Default POI selection */
        JPanel defaultPanel = JPanelFactory.createJPanel(new MigLayout());
        List<POISearch> defaultPoiList = new ArrayList<>();
        defaultPoiList.add(new POISearch("ATM", "amenity", "atm", "atm.png"));
        defaultPoiList.add(new POISearch("Bakery", "shop", "bakery", "bakery.png"));
        defaultPoiList.add(new POISearch("Cafe", "amenity", "cafe", "cafe.png"));
        defaultPoiList.add(new POISearch("Convenience Store", "shop", "convenience", "convenience.png"));
        defaultPoiList.add(new POISearch("Playground", "leisure", "playground", "playground.png"));
        defaultPoiList.add(new POISearch("Pub", "amenity", "pub", "pub.png"));
        defaultPoiList.add(new POISearch("Restaurant", "amenity", "restaurant", "restaurant.png"));
        defaultPoiList.add(new POISearch("Supermarket", "shop", "supermarket", "supermarket.png"));
        defaultPoiList.add(new POISearch("Tap", "amenity", "drinking_water", "drinking_water.png"));
        defaultPoiList.add(new POISearch("Toilets", "amenity", "toilets", "toilets.png"));

        for (POISearch poiSearch : defaultPoiList) {
            JCheckBox checkbox = new JCheckBox(poiSearch.displayText);
            if (selectedPois.contains(poiSearch)) {
                checkbox.setSelected(true);
            }
            checkbox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    api.repaint();
                }
            });
            // Replaces any earlier checkbox for an equal search, so the painter reads the new
            // checkbox's state.
            checkboxes.put(poiSearch, checkbox);
            defaultPanel.add(checkbox, "wrap");
        }
        newPanel.add(defaultPanel);

        /* Full POI selection */
        JPanel fullPanel = JPanelFactory.createJPanel(new MigLayout());
        List<POISearch> poiList = new ArrayList<>();
        // Derived entries are named from the tag: amenity=drinking_water gives "amenity - drinking
        // water" with icon "drinking_water.png". Its display text differs from the default "Tap"
        // entry, so both are separate keys.
        for (PointsOfInterest.OsmTag osmTag : api.getAdventure().getPointsOfInterest().getLocationIndex().keySet()) {
            if (osmTag.getKey().equals("amenity") || osmTag.getKey().equals("leisure") || osmTag.getKey().equals("shop")) {
                poiList.add(new POISearch(
                        osmTag.getKey() + " - " + osmTag.getValue().replace('_', ' '),
                        osmTag.getKey(),
                        osmTag.getValue(),
                        osmTag.getValue() + ".png"));
            }
        }
        // Sorting by display text groups the entries by key, because every label starts with the
        // key.
        poiList.sort(Comparator.comparing(o -> o.displayText));

        for (POISearch poiSearch : poiList) {
            JCheckBox checkbox = new JCheckBox(poiSearch.displayText);
            if (selectedPois.contains(poiSearch)) {
                checkbox.setSelected(true);
            }
            checkbox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    api.repaint();
                }
            });
            checkboxes.put(poiSearch, checkbox);
            fullPanel.add(checkbox, "wrap");
        }
        newPanel.add(fullPanel);
        pointsOfInterestPanel.revalidate();
        pointsOfInterestPanel.repaint();
    }

    /**
     * Caches images by filename. An IllegalStateException from the loader is stored as null, so
     * that file is not tried again and callers receive null. containsKey is used rather than a
     * null check because null is a cached value.
     */
    private BufferedImage getPOIImage(String filename) {
        if (!icons.containsKey(filename)) {
            try {
                BufferedImage image = API.getImage("/osmicons/" + filename);
                icons.put(filename, image);
            } catch (IllegalStateException e) {
                icons.put(filename, null);
            }
        }
        return icons.get(filename);
    }

    /**
     * One selectable category: a label, an OSM key/value pair to match, and an icon filename.
     */
    private static class POISearch {
        String displayText;
        String osmKey;
        String osmValue;
        String iconFilename;

        private POISearch(final String displayText, final String osmKey, final String osmValue, final String iconFilename) {
            this.displayText = displayText;
            this.osmKey = osmKey;
            this.osmValue = osmValue;
            this.iconFilename = iconFilename;
        }

        /**
         * The icon filename takes no part in equality, so two searches differing only by icon
         * count as the same key.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof POISearch)) {
                return false;
            }

            final POISearch poiSearch = (POISearch) o;

            if (!displayText.equals(poiSearch.displayText)) {
                return false;
            }
            if (!osmKey.equals(poiSearch.osmKey)) {
                return false;
            }
            if (!osmValue.equals(poiSearch.osmValue)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, keeping hashing consistent with
            // equality in the checkboxes map.
            int result = displayText.hashCode();
            result = 31 * result + osmKey.hashCode();
            result = 31 * result + osmValue.hashCode();
            return result;
        }
    }

    @Subscribe
    public void handleNewAdventure(final NewAdventureEvent event) {
        updatePointsOfInterestPanel(api);
    }

    @Subscribe
    public void handleMapExtendedEvent(final MapExtendedEvent event) {
        updatePointsOfInterestPanel(api);
    }
}
