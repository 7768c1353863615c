package talveno.adventure.abels;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedAcyclicGraph;

/**
 * A window showing the peaks as a tree: each peak's name one line below and one step right of its
 * parent, with a line to the parent. Edges run from a peak to its parent.
 */
public class CustomCanvas extends JFrame {

    private static final int LINE_HEIGHT = 18;
    private static final int INDENT = 30;

    private final DirectedAcyclicGraph<AbelParentDisplay.Peak, DefaultEdge> graph;
    private final Map<AbelParentDisplay.Peak, Point> positions = new HashMap<>();

    public CustomCanvas(DirectedAcyclicGraph<AbelParentDisplay.Peak, DefaultEdge> graph) {
        super("Abel parents");
        this.graph = graph;
        int width = 0;
        for (AbelParentDisplay.Peak peak : graph.vertexSet()) {
            if (graph.outDegreeOf(peak) == 0) {
                width = Math.max(width, place(peak, 0));
            }
        }
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                paintTree(g);
            }
        };
        panel.setPreferredSize(new Dimension(width + 300, (positions.size() + 1) * LINE_HEIGHT));
        add(new JScrollPane(panel));
        setSize(800, 600);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Places the peak on the next free line and its children below it; returns the widest indent.
     */
    private int place(AbelParentDisplay.Peak peak, int depth) {
        positions.put(peak, new Point(10 + depth * INDENT, (positions.size() + 1) * LINE_HEIGHT));
        int width = depth * INDENT;
        for (AbelParentDisplay.Peak child : Graphs.predecessorListOf(graph, peak)) {
            width = Math.max(width, place(child, depth + 1));
        }
        return width;
    }

    private void paintTree(Graphics g) {
        for (Map.Entry<AbelParentDisplay.Peak, Point> entry : positions.entrySet()) {
            Point point = entry.getValue();
            g.drawString(entry.getKey().name, point.x + 6, point.y + 4);
            for (AbelParentDisplay.Peak parent : Graphs.successorListOf(graph, entry.getKey())) {
                Point parentPoint = positions.get(parent);
                g.drawLine(parentPoint.x, parentPoint.y + 6, parentPoint.x, point.y);
                g.drawLine(parentPoint.x, point.y, point.x, point.y);
            }
        }
    }
}
