/*
 * Lays a map at the bottom of a layered pane and puts a tickbox panel, zoom buttons and any extra
 * right-hand panels above it in the palette layer. Each overlay gets its own resize listener that
 * repositions it. Eight regional tile sources are registered with the map, and any tickbox change
 * recomputes which sources are drawn, at what opacity and in what order. After each navigation the
 * panel checks which regions the visible bounding box touches, shows only those regions' tickboxes
 * and deselects the ones it hides. Adventure events arriving through @Subscribe handlers rebuild
 * the map's highlighted areas from the adventure's tile list.
 */
package talveno.adventure.client;

import com.google.common.eventbus.Subscribe;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import talveno.adventure.AdventureSource;
import talveno.adventure.CommonLocations;
import talveno.adventure.UserPreferencesService;
import talveno.adventure.events.MapExtendedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationListener;
import talveno.osm.mappanel.NavigationLocation;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * A map panel which shows the current adventure, and lets the user choose which map layers they want.
 */
public class AdventureMapPanel extends JLayeredPane {

    /**
     * Tile URL templates with zoom, column and row placeholders; the services differ in whether
     * {y} or {x} comes first in the path, so each template must keep its own order.
     */
    static final String NSW_SATELLITE_URL = "http://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Imagery/MapServer/tile/{z}/{y}/{x}";
    static final String NSW_TOPO_URL = "http://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Topo_Map/MapServer/tile/{z}/{y}/{x}";
    static final String NSW_BASE_URL = "http://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Base_Map/MapServer/tile/{z}/{y}/{x}";
    static final String TAS_TOPO_URL = "https://services.thelist.tas.gov.au/arcgis/rest/services/Basemaps/Topographic/MapServer/tile/{z}/{y}/{x}";
    static final String QLD_TOPO_URL = "https://spatial.information.qld.gov.au/arcgis/sharing/servers/29cd37abcb2345c39cf56b1543f4fbca/rest/services/QTopo/QTopoBase_96dpi/MapServer/tile/{z}/{y}/{x}";
    static final String VIC_TOPO_URL = "https://maps.em.vic.gov.au/tms_cache/mapscape_vic_merc_color_ed8/{z}/{x}/{y}.png";
    static final String SA_TOPO_URL = "https://basemap.geohub.sa.gov.au/server/rest/services/BaseMaps/Topographic_wmas/MapServer/tile/{z}/{y}/{x}";
    static final String SA_SATELLITE_URL = "https://imagemap.geohub.sa.gov.au/mapproxy/wmts/PublicMosaic/webmercator_22/{z}/{x}/{y}.png";

    /**
     * The map sits in the bottom layer, and its bounding box drives which regional tickboxes are
     * shown.
     */
    private final MapPanel mapPanel;
    private final AdventureSource adventureSource;
    /**
     * Not final because it is assigned in addMapCheckboxes, which the constructor calls; it is
     * null until then.
     */
    private MapTickboxesPanel mapTickboxesPanel;

    /**
     * Shared by the tickbox panel and the zoom button pane so both line up in the same column on
     * the right edge.
     */
    private static final int MAP_CHOICE_CHECKBOX_WIDTH = 120;

    /**
     * Each name is both the map source key passed to addCustomMapSource and the key used with
     * getCheckbox, so the two uses must match exactly.
     */
    private static final String NSW_BASE_SOURCENAME = "NSW Base";
    private static final String NSW_TOPO_SOURCENAME = "NSW Topo";
    private static final String NSW_SATELLITE_SOURCENAME = "NSW Satellite";
    private static final String TASMANIA_TOPO_SOURCENAME = "Tasmania Topo";
    private static final String QUEENSLAND_TOPO_SOURCENAME = "QLD Topo";
    private static final String VIC_TOPO_SOURCENAME = "Vic Topo";
    private static final String SA_TOPO_SOURCENAME = "SA Topo";
    private static final String SA_SATELLITE_SOURCENAME = "SA Satellite";

    public AdventureMapPanel(MapPanel mapPanel, AdventureSource adventureSource, UserPreferencesService userPreferencesService) {
        this.mapPanel = mapPanel;
        this.adventureSource = adventureSource;

        // JLayeredPane has no layout manager by default, so the map's bounds are set by hand in
        // the resize listener below, or it would stay zero-sized.
        add(mapPanel, DEFAULT_LAYER);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                mapPanel.setBounds(0, 0, getWidth(), getHeight());
            }
        });

        // Must run before updateSourceOpacities and updateCheckboxVisibility at the end of the
        // constructor, because both read mapTickboxesPanel.
        addMapCheckboxes(mapPanel, userPreferencesService);
        addZoomButtons(mapPanel);

        // Every pan or zoom re-evaluates which regional tickboxes apply to the new view.
        mapPanel.addNavigationListener(new NavigationListener() {
            @Override
            public void locationChanged(NavigationLocation navigationLocation) {
                updateCheckboxVisibility();
            }
        });

        // Sets initial opacities and paint order from the tickboxes' starting state, then hides
        // the tickboxes of regions that are not in view.
        updateSourceOpacities();
        updateCheckboxVisibility();
    }

    /** This method updates the map source checkboxes that can be seen (most should be hidden if the map shown is in
     *  another state). Checkboxes that are hidden are also deselected.
     */
     private void updateCheckboxVisibility() {
        // Check what state the map is in, because we might need to make some checkboxes visible/invisible
        GeoRectangle boundingBox = mapPanel.getBoundingBox();
        // A region counts as in view only if at least one of the four corners of the bounding box
        // lies inside it, so a region wholly inside the view without covering a corner is not
        // detected.
        boolean inNsw = CommonLocations.isInNsw(boundingBox.getTopLeft()) ||
                CommonLocations.isInNsw(boundingBox.getTopRight()) ||
                CommonLocations.isInNsw(boundingBox.getBottomLeft()) ||
                CommonLocations.isInNsw(boundingBox.getBottomRight());
        boolean inTasmania = CommonLocations.isInTasmania(boundingBox.getTopLeft()) ||
                CommonLocations.isInTasmania(boundingBox.getTopRight()) ||
                CommonLocations.isInTasmania(boundingBox.getBottomLeft()) ||
                CommonLocations.isInTasmania(boundingBox.getBottomRight());
        boolean inQueensland = CommonLocations.isInQueensland(boundingBox.getTopLeft()) ||
                CommonLocations.isInQueensland(boundingBox.getTopRight()) ||
                CommonLocations.isInQueensland(boundingBox.getBottomLeft()) ||
                CommonLocations.isInQueensland(boundingBox.getBottomRight());
        boolean inVictoria = CommonLocations.isInVictoria(boundingBox.getTopLeft()) ||
                CommonLocations.isInVictoria(boundingBox.getTopRight()) ||
                CommonLocations.isInVictoria(boundingBox.getBottomLeft()) ||
                CommonLocations.isInVictoria(boundingBox.getBottomRight());
        boolean inSouthAustralia = CommonLocations.isInSouthAustralia(boundingBox.getTopLeft()) ||
                CommonLocations.isInSouthAustralia(boundingBox.getTopRight()) ||
                CommonLocations.isInSouthAustralia(boundingBox.getBottomLeft()) ||
                CommonLocations.isInSouthAustralia(boundingBox.getBottomRight());

        // Checkboxes are looked up by source name. The topo box's visibility stands for all three
        // NSW boxes, and the SA topo box's visibility stands for both SA boxes.
        JCheckBox nswCheckbox = mapTickboxesPanel.getCheckbox(NSW_TOPO_SOURCENAME);
        JCheckBox nswBaseCheckbox = mapTickboxesPanel.getCheckbox(NSW_BASE_SOURCENAME);
        JCheckBox nswSatelliteCheckbox = mapTickboxesPanel.getCheckbox(NSW_SATELLITE_SOURCENAME);
        JCheckBox tasCheckbox = mapTickboxesPanel.getCheckbox(TASMANIA_TOPO_SOURCENAME);
        JCheckBox qldCheckbox = mapTickboxesPanel.getCheckbox(QUEENSLAND_TOPO_SOURCENAME);
        JCheckBox vicTopoCheckbox = mapTickboxesPanel.getCheckbox(VIC_TOPO_SOURCENAME);
        JCheckBox saTopoCheckbox = mapTickboxesPanel.getCheckbox(SA_TOPO_SOURCENAME);
        JCheckBox saSatelliteCheckbox = mapTickboxesPanel.getCheckbox(SA_SATELLITE_SOURCENAME);

        // Each region has a show branch and a hide branch, each gated on current visibility, so
        // repaint only runs when visibility actually changes.
        if (inNsw && !nswCheckbox.isVisible()) {
            nswCheckbox.setVisible(true);
            nswBaseCheckbox.setVisible(true);
            nswSatelliteCheckbox.setVisible(true);
            repaint();
        }
        // Boxes are deselected before they are hidden, so a source whose tickbox is out of view is
        // never left selected.
        if (!inNsw && nswCheckbox.isVisible()) {
            nswCheckbox.setSelected(false);
            nswBaseCheckbox.setSelected(false);
            nswSatelliteCheckbox.setSelected(false);
            nswCheckbox.setVisible(false);
            nswBaseCheckbox.setVisible(false);
            nswSatelliteCheckbox.setVisible(false);
            repaint();
        }
        if (inTasmania && !tasCheckbox.isVisible()) {
            tasCheckbox.setVisible(true);
            repaint();
        }
        if (!inTasmania && tasCheckbox.isVisible()) {
            tasCheckbox.setSelected(false);
            tasCheckbox.setVisible(false);
            repaint();
        }
        if (inQueensland && !qldCheckbox.isVisible()) {
            qldCheckbox.setSelected(false);
            qldCheckbox.setVisible(true);
            repaint();
        }
        if (!inQueensland && qldCheckbox.isVisible()) {
            qldCheckbox.setSelected(false);
            qldCheckbox.setVisible(false);
            repaint();
        }
        if (inVictoria && !vicTopoCheckbox.isVisible()) {
            vicTopoCheckbox.setSelected(false);
            vicTopoCheckbox.setVisible(true);
            repaint();
        }
        if (!inVictoria && vicTopoCheckbox.isVisible()) {
            vicTopoCheckbox.setSelected(false);
            vicTopoCheckbox.setVisible(false);
            repaint();
        }
        if (inSouthAustralia && !saTopoCheckbox.isVisible()) {
            saTopoCheckbox.setSelected(false);
            saTopoCheckbox.setVisible(true);
            saSatelliteCheckbox.setSelected(false);
            saSatelliteCheckbox.setVisible(true);
            repaint();
        }
        if (!inSouthAustralia && saTopoCheckbox.isVisible()) {
            saTopoCheckbox.setSelected(false);
            saTopoCheckbox.setVisible(false);
            saSatelliteCheckbox.setSelected(false);
            saSatelliteCheckbox.setVisible(false);
            repaint();
        }
    }

    private void addMapCheckboxes(MapPanel mapPanel, UserPreferencesService userPreferencesService) {
        // Registers each name with its URL template and a per-source number, so every tickbox name
        // used below refers to a source the map already knows.
        mapPanel.addCustomMapSource(NSW_TOPO_SOURCENAME, NSW_TOPO_URL, 16);
        mapPanel.addCustomMapSource(NSW_BASE_SOURCENAME, NSW_BASE_URL, 16);
        mapPanel.addCustomMapSource(NSW_SATELLITE_SOURCENAME, NSW_SATELLITE_URL, 17);
        mapPanel.addCustomMapSource(TASMANIA_TOPO_SOURCENAME, TAS_TOPO_URL, 17);
        mapPanel.addCustomMapSource(QUEENSLAND_TOPO_SOURCENAME, QLD_TOPO_URL, 15);
        mapPanel.addCustomMapSource(VIC_TOPO_SOURCENAME, VIC_TOPO_URL, 16);
        mapPanel.addCustomMapSource(SA_TOPO_SOURCENAME, SA_TOPO_URL, 16);
        mapPanel.addCustomMapSource(SA_SATELLITE_SOURCENAME, SA_SATELLITE_URL, 16);

        mapTickboxesPanel = new MapTickboxesPanel(userPreferencesService, NSW_TOPO_SOURCENAME, NSW_BASE_SOURCENAME, NSW_SATELLITE_SOURCENAME, TASMANIA_TOPO_SOURCENAME, QUEENSLAND_TOPO_SOURCENAME, VIC_TOPO_SOURCENAME, SA_TOPO_SOURCENAME, SA_SATELLITE_SOURCENAME);
        // Any tickbox change recomputes layering from scratch.
        mapTickboxesPanel.setItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateSourceOpacities();
            }
        });

        add(mapTickboxesPanel, PALETTE_LAYER);
        // The height is numberOfCheckboxes rows of 30 px plus 20 px of padding: 8 × 30 + 20 = 260
        // px, placed 10 px below the top.
        final int numberOfCheckboxes = 8;
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                final int heightOfCheckbox = 30;
                // x is 10 px in from the right edge; for example a pane 1000 px wide gives 1000 −
                // 120 − 10 = 870.
                mapTickboxesPanel.setBounds(getWidth() - MAP_CHOICE_CHECKBOX_WIDTH - 10, 10, MAP_CHOICE_CHECKBOX_WIDTH, numberOfCheckboxes * heightOfCheckbox + 20);
            }
        });
    }

    private void addZoomButtons(final MapPanel mapPanel) {
        final JPanel zoomButtonPane = new JPanel(new GridLayout());
        // Transparent, so the map shows through around the buttons.
        zoomButtonPane.setOpaque(false); // Make transparent
        JButton zoomOutButton = new JButton(new AbstractAction("-") {
            @Override
            public void actionPerformed(ActionEvent e) {
                mapPanel.zoomOut();
            }
        });
        zoomOutButton.setFocusable(false);
        zoomButtonPane.add(zoomOutButton);
        JButton zoomInButton = new JButton(new AbstractAction("+") {
            @Override
            public void actionPerformed(ActionEvent e) {
                mapPanel.zoomIn();
            }
        });
        zoomButtonPane.add(zoomInButton);
        add(zoomButtonPane, PALETTE_LAYER);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Pinned 30 px above the bottom of the visible area in the same column as the
                // tickboxes; for example a visible height of 700 gives y = 670.
                zoomButtonPane.setBounds(getWidth() - MAP_CHOICE_CHECKBOX_WIDTH - 10, (int)getVisibleRect().getHeight() - 30, MAP_CHOICE_CHECKBOX_WIDTH, 30);
            }
        });
    }

    /**
     * Right-aligns a caller's panel with a 10 px margin at a fixed distance yPosition from the
     * top, and keeps it there on every resize.
     */
    public void addPanelToRightHandSide(final JPanel panel, final int yPosition, final int height, final int width) {
        add(panel, PALETTE_LAYER);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                panel.setBounds(getWidth() - width - 10, yPosition, width, height);
            }
        });
        // Bounds are also set immediately, because the pane may already have its size and no later
        // resize event is guaranteed.
        panel.setBounds(getWidth() - width - 10, yPosition, width, height);
    }

    /**
     * Turns each tile of the current adventure into a geographic rectangle and replaces the map's
     * highlighted areas; an adventure with no tiles passes an empty list.
     */
    private void updateMapPanelHighlightedArea() {
        List<GeoRectangle> areas = new ArrayList<>();
        for (SlippyTileNumber tile : adventureSource.getAdventure().getTileList()) {
            areas.add(tile.getBounds().asGeoRectangle());
        }
        mapPanel.setHighlightedAreas(areas);
    }

    /**
     * Picks at most one satellite source and one terrain source by fixed priority, then sets their
     * opacities and the map's paint order.
     */
    private void updateSourceOpacities() {
        String satelliteSource = null;

        // If both satellite boxes are ticked, NSW wins over SA.
        if (mapTickboxesPanel.getCheckbox(NSW_SATELLITE_SOURCENAME).isSelected()) {
            satelliteSource = NSW_SATELLITE_SOURCENAME;
        } else if (mapTickboxesPanel.getCheckbox(SA_SATELLITE_SOURCENAME).isSelected()) {
            satelliteSource = SA_SATELLITE_SOURCENAME;
        }

        String terrainSource = null;

        // Terrain priority is Tasmania, Queensland, Victoria, SA topo, NSW topo, NSW base, then
        // the generic terrain box, which maps to "Cyclemap"; only the first ticked one is used.
        if (mapTickboxesPanel.getCheckbox(TASMANIA_TOPO_SOURCENAME).isSelected()) {
            terrainSource = TASMANIA_TOPO_SOURCENAME;
        } else if (mapTickboxesPanel.getCheckbox(QUEENSLAND_TOPO_SOURCENAME).isSelected()) {
            terrainSource = QUEENSLAND_TOPO_SOURCENAME;
        } else if (mapTickboxesPanel.getCheckbox(VIC_TOPO_SOURCENAME).isSelected()) {
            terrainSource = VIC_TOPO_SOURCENAME;
        } else if (mapTickboxesPanel.getCheckbox(SA_TOPO_SOURCENAME).isSelected()) {
            terrainSource = SA_TOPO_SOURCENAME;
        } else if (mapTickboxesPanel.getCheckbox(NSW_TOPO_SOURCENAME).isSelected()) {
            terrainSource = NSW_TOPO_SOURCENAME;
        } else if (mapTickboxesPanel.getCheckbox(NSW_BASE_SOURCENAME).isSelected()) {
            terrainSource = NSW_BASE_SOURCENAME;
        } else if (mapTickboxesPanel.getTerrainCheckbox().isSelected()) {
            terrainSource = "Cyclemap";
        }

        boolean mapnikViewEnabled = mapTickboxesPanel.getOsmCheckbox().isSelected();

        // There are four cases. Satellite at 1.0 with terrain at 0.5, or with "Mapnik" at 0.6 only
        // when no terrain is ticked, so a ticked OSM box is dropped when satellite and terrain are
        // both on. "Mapnik" at 1.0 with terrain at 0.25. Terrain alone at 1.0. Otherwise "Mapnik"
        // alone.
        List<String> paintOrder = new ArrayList<>();
        if (satelliteSource != null) {
            mapPanel.setMapOpacity(satelliteSource, 1.0f);
            paintOrder.add(satelliteSource);
            if (terrainSource != null) {
                mapPanel.setMapOpacity(terrainSource, 0.5f);
                paintOrder.add(terrainSource);
            } else if (mapnikViewEnabled) {
                mapPanel.setMapOpacity("Mapnik", 0.6f);
                paintOrder.add("Mapnik");
            }
        } else if (mapnikViewEnabled) {
            mapPanel.setMapOpacity("Mapnik", 1.0f);
            paintOrder.add("Mapnik");
            if (terrainSource != null) {
                mapPanel.setMapOpacity(terrainSource, 0.25f);
                paintOrder.add(terrainSource);
            }
        } else if (terrainSource != null) {
            mapPanel.setMapOpacity(terrainSource, 1.0f);
            paintOrder.add(terrainSource);
        } else {
            // Nothing selected: fall back to the plain OSM map
            mapPanel.setMapOpacity("Mapnik", 1.0f);
            paintOrder.add("Mapnik");
        }

        // Sources absent from paintOrder get no opacity update in this pass.
        mapPanel.setMapPaintOrder(paintOrder);
        mapPanel.repaint();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void handleMapExtendedEvent(MapExtendedEvent event) {
        // Both adventure events lead to the same rebuild; these handlers run only when this panel
        // is registered with an event bus that posts the events.
        updateMapPanelHighlightedArea();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void handleNewAdventureEvent(NewAdventureEvent event) {
        updateMapPanelHighlightedArea();
    }
}
