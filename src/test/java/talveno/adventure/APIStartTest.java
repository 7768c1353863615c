package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import talveno.osm.Servers;
import talveno.stubs.StandInServer;

/**
 * Starts the program as main does, against the stand-in server, under a (virtual) display.
 */
class APIStartTest {

    @Test
    void mainWindowOpensWithMenusAndTabs(@TempDir Path home) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address
        // below.
        HttpServer server = StandInServer.start(0, new File("stubs/data"));
        // Saved so the finally block can put it back; meanwhile anything the program resolves
        // against user.home lands in the empty temporary directory.
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        // A one-element array lets the lambda run on the event thread hand the constructed API
        // back, because lambdas capture only effectively final locals.
        API[] api = new API[1];
        try {
            // Swing components must be built on the event thread; invokeAndWait also blocks until
            // construction is done.
            SwingUtilities.invokeAndWait(() -> api[0] = new API(new String[0]));
            // The window is shown by a task the start queues.
            SwingUtilities.invokeAndWait(() -> { });
            JFrame frame = api[0].getTopLevelWindow();
            assertTrue(frame.isVisible());
            // The first menu bar met in a depth-first search of the content pane is the one
            // checked.
            JMenuBar menuBar = find(frame.getContentPane(), JMenuBar.class);
            List<String> menus = new ArrayList<>();
            for (int i = 0; i < menuBar.getMenuCount(); i++) {
                menus.add(menuBar.getMenu(i).getText());
            }
            assertEquals(List.of("File", "Edit", "View"), menus);
            // On failure the message lists the File menu items actually present.
            assertTrue(itemTexts(menuBar.getMenu(0)).contains("Save as..."), itemTexts(menuBar.getMenu(0)).toString());
            JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class);
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.add(tabs.getTitleAt(i));
            }
            // containsAll tolerates extra tabs and ignores tab order.
            assertTrue(titles.containsAll(List.of("Elevation", "Coordinates", "Itinerary", "Search", "Points of Interest")),
                    titles.toString());
            assertTrue(api[0].getMapPanel().isShowing());
        } finally {
            // api[0] stays null if the constructor threw, so there is then no window to dispose.
            if (api[0] != null) {
                SwingUtilities.invokeAndWait(() -> api[0].getTopLevelWindow().dispose());
            }
            // Cleared rather than restored, so the property is left unset after the test.
            System.clearProperty(Servers.PROPERTY);
            System.setProperty("user.home", realHome);
            server.stop(0);
        }
    }

    /**
     * JMenu.getItem returns null for entries that are not menu items, such as separators, so those
     * are skipped.
     */
    private static List<String> itemTexts(JMenu menu) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i) != null) {
                result.add(menu.getItem(i).getText());
            }
        }
        return result;
    }

    /**
     * Recursive depth-first search that returns the first component of the given type in child
     * order, or null if there is none.
     */
    private static <T> T find(java.awt.Container container, Class<T> type) {
        for (java.awt.Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof java.awt.Container) {
                T found = find((java.awt.Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
