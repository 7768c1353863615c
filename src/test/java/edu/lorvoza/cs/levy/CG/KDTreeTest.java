/*
 * Tests a two-dimensional KDTree of labelled points: plain nearest lookup, nearest-n lookup
 * filtered by a Checker, and rejection of a key inserted a second time. Each test builds a fresh
 * five-point tree from the shared helper, so neither test depends on the other's inserts.
 */
package edu.lorvoza.cs.levy.CG;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class KDTreeTest {

    private static KDTree<String> tree() {
        KDTree<String> tree = new KDTree<>(2);
        tree.insert(new double[] {0, 0}, "origin");
        tree.insert(new double[] {1, 1}, "near");
        tree.insert(new double[] {-3, 0}, "middle");
        tree.insert(new double[] {5, 5}, "far");
        tree.insert(new double[] {0.1, -4}, "skipped");
        return tree;
    }

    @Test
    void nearestSkipsRejectedValuesAndSortsNearestFirst() {
        KDTree<String> tree = tree();
        double[] key = {0.2, 0.1};
        assertEquals("origin", tree.nearest(key));
        // From key (0.2, 0.1) the distances are about 1.2 to near, 3.2 to middle, 4.1 to skipped
        // and 6.9 to far. Rejecting origin and skipped therefore leaves near, middle, far in that
        // order, and asking for 10 returns only the three that pass.
        Checker<String> notOriginOrSkipped = v -> !v.equals("origin") && !v.equals("skipped");
        assertEquals(List.of("near"), tree.nearest(key, 1, notOriginOrSkipped));
        assertEquals(List.of("near", "middle", "far"), tree.nearest(key, 10, notOriginOrSkipped));
        // A checker that accepts nothing gives an empty list, not null or an exception.
        assertTrue(tree.nearest(key, 1, v -> false).isEmpty());
    }

    @Test
    void duplicateKeyThrows() {
        KDTree<String> tree = tree();
        // The point {1, 1} already holds "near", so inserting it again must throw.
        assertThrows(KeyDuplicateException.class, () -> tree.insert(new double[] {1, 1}, "again"));
    }
}
