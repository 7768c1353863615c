/*
 * Reads a CSV of peaks and their parent peaks, links each peak to its parent in a directed acyclic
 * graph and shows that graph in a CustomCanvas. The constructor runs the whole pipeline.
 * loadPeakList turns rows into Peak records, and createGraph adds every Peak as a vertex before it
 * adds any child-to-parent edge. The finished graph is then handed to the canvas and made visible.
 */
package talveno.adventure.abels;

import com.google.common.base.Splitter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedAcyclicGraph;

/**
 * Displays Abels based on their parent relationships.
 */
public class AbelParentDisplay {

    /**
     * Holds one CSV row; equals and hashCode are not overridden, so vertices are matched by
     * identity and two rows with the same id become two separate vertices.
     */
    public static class Peak implements Serializable {
        int id;
        String name;
        int parentId;

        @Override
        public String toString() {
            return  id + " " + name + " -> "+ parentId;
        }
    }

    public AbelParentDisplay(File parentDataFile) throws IOException {
        List<Peak> peakList = loadPeakList(parentDataFile);
        DirectedAcyclicGraph<Peak, DefaultEdge> graph = createGraph(peakList);
        CustomCanvas customCanvas = new CustomCanvas(graph);
        customCanvas.setVisible(true);
    }

    /**
     * Every vertex is added before any edge because jgrapht's addEdge throws when either end is
     * not yet in the graph, so a child listed above its parent still gets linked. If an id
     * repeats, the index keeps the later row.
     */
    private DirectedAcyclicGraph<Peak, DefaultEdge> createGraph(List<Peak> peakList) {
        DirectedAcyclicGraph<Peak, DefaultEdge> result = new DirectedAcyclicGraph<>(DefaultEdge.class);
        Map<Integer, Peak> peakIndex = new HashMap<>();
        for (Peak peak : peakList) {
            result.addVertex(peak);
            peakIndex.put(peak.id, peak);
        }

        for (Peak peak : peakList) {
            System.out.println(peak);
            if (peak.parentId == -1) {
                // no parent
                continue;
            }
            Peak parent = peakIndex.get(peak.parentId);

            // Edges point from child to parent; DirectedAcyclicGraph throws
            // IllegalArgumentException if an edge would close a cycle.
            result.addEdge(peak, parent);
        }

        return result;
    }


    /**
     * Uses column 0 as the id, column 3 as the name and column 10 as the parent id. A row with an
     * empty parent column is dropped and never becomes a vertex.
     */
    private List<Peak> loadPeakList(File dataFile) throws IOException {
        List<String> lines = Files.readAllLines(dataFile.toPath());
        Splitter splitter = Splitter.on(',');
        List<Peak> result = new ArrayList<>();
        for (String line : lines) {
            System.out.println(line);
            // The header row is recognised by its leading Index column name and is not parsed.
            if (line.startsWith("Index")) {
                // column name row
                continue;
            }
            List<String> values = splitter.splitToList(line);
            String name = values.get(3);

            int index = Integer.parseInt(values.get(0));
            String parentIndexString = values.get(10);
            if (parentIndexString.equals("")) {
                System.out.println("Skipping " + name);
                continue;
            }

            int parentIndex = Integer.parseInt(parentIndexString);

            Peak peak = new Peak();
            peak.id = index;
            peak.name = name;
            peak.parentId = parentIndex;
            result.add(peak);
        }
        return result;
    }

    public static void main(String[] args) {
        try {
            new AbelParentDisplay(new File("D:\\Dropbox\\Projects\\Abels\\sydney\\SydneyAbels_ProminenceParent.csv"));
            System.out.println("Done");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
