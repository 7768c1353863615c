/*
 * Adds local and global search to the application as a plugin. registerPlugin must run first: it
 * creates the painter, the results panel and the local SearchService, adds two View menu items and
 * the Search tab, and registers for events. Local search runs on the event thread. Global search
 * runs OnlineSearchService on a new thread and hands its results back through invokeLater. Both
 * paths update the same painter and panel, select the Search tab and repaint. A new adventure
 * clears both.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import nu.xom.ParsingException;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.search.OnlineSearchService;
import talveno.adventure.search.SearchResult;
import talveno.adventure.search.SearchService;

public class SearchPlugin implements AdventurePlugin {

    private static final String SEARCH_TAB_TITLE = "Search";
    private SearchResultsPainter searchResultsPainter;
    private SearchService searchService;
    private Component frame;
    private SearchResultsPanel searchResultsPanel;

    /**
     * frame, searchService and searchResultsPanel are assigned after the menu items are created.
     * The listeners read these fields only when a menu item fires, after registration has
     * finished.
     */
    @Override
    public void registerPlugin(API api) {
        searchResultsPainter = new SearchResultsPainter();
        api.addMapPanelPainter(searchResultsPainter);
        api.addMenuItem(API.MenuType.VIEW, getSearchAction(api));
        api.addMenuItem(API.MenuType.VIEW, getOnlineSearchMenuItem(api));
        // Subscribes this object on the event bus, so the @Subscribe method handleNewAdventure
        // receives NewAdventureEvent.
        api.registerEventListener(this);
        frame = api.getTopLevelWindow();
        searchService = new SearchService(api.getAdventureSource());
        searchResultsPanel = new SearchResultsPanel(api.getMapPanel());
        api.addTab(SEARCH_TAB_TITLE, searchResultsPanel);
    }

    private JMenuItem getSearchAction(API api) {
        JMenuItem result = new JMenuItem("Search");
        result.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String searchString = JOptionPane.showInputDialog(frame,
                        "Enter Search phrase", "Search",
                        JOptionPane.QUESTION_MESSAGE);

                // Cancelling the dialog returns null. The list then stays empty, so cancelling a
                // local search clears earlier results from the map, and the panel receives a null
                // search string.
                List<SearchResult> searchResults = new ArrayList<>();
                if (searchString != null) {
                    searchResults = searchService.search(searchString);
                }
                searchResultsPainter.setSearchResults(searchResults);
                searchResultsPanel.setDisplayedResults(searchResults, searchString);
                api.selectTab(SEARCH_TAB_TITLE);
                frame.repaint();
            }
        });
        // Bound to Ctrl+F; the global search below uses Ctrl+Shift+F.
        result.setAccelerator(KeyStroke.getKeyStroke("ctrl F"));
        return result;
    }

    private JMenuItem getOnlineSearchMenuItem(API api) {
        JMenuItem result = new JMenuItem("Search Globally");
        result.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String searchString = JOptionPane.showInputDialog(
                        api.getTopLevelWindow(), "Enter Search phrase",
                        "Global Search", JOptionPane.QUESTION_MESSAGE);
                // Unlike local search, cancelling here leaves the earlier results untouched.
                if (searchString != null) {
                    // The online query runs off the event thread, so the window keeps responding
                    // while it waits.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<SearchResult> searchResults = new OnlineSearchService()
                                        .search(searchString);
                                // The results are shown on the event thread, which paints them.
                                SwingUtilities.invokeLater(() -> {
                                    searchResultsPainter.setSearchResults(searchResults);
                                    searchResultsPanel.setDisplayedResults(searchResults, searchString);
                                    api.selectTab(SEARCH_TAB_TITLE);
                                    frame.repaint();
                                });
                            } catch (IOException | ParsingException | RuntimeException e1) {
                                api.notifyError(e1);
                            }
                        }
                    }).start();
                }
            }
        });
        result.setAccelerator(KeyStroke.getKeyStroke("ctrl shift F"));
        return result;
    }

    /**
     * Drops results that belong to the previous adventure from both the map and the Search tab.
     */
    @Subscribe
    public void handleNewAdventure(NewAdventureEvent event) {
        searchResultsPainter.clear();
        searchResultsPanel.setDisplayedResults(Collections.emptyList(), "");
        frame.repaint();
    }
}
