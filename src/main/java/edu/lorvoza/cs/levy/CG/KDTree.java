package edu.lorvoza.cs.levy.CG;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A k-d tree mapping k-dimensional double keys to values. Distances are Euclidean in key units.
 * Searches walk the tree with an explicit stack, so an unbalanced tree (keys inserted in sorted
 * order) does not overflow the call stack.
 */
public class KDTree<T> {

    private static class Node<T> {
        final double[] key;
        final T value;
        Node<T> left;
        Node<T> right;

        Node(double[] key, T value) {
            this.key = key;
            this.value = value;
        }
    }

    /** A node still to visit, with the squared distance from the query to its region's split. */
    private record Pending<T>(Node<T> node, int depth, double minDistSq) {
    }

    private record Found<T>(double distSq, T value) {
    }

    private final int k;
    private Node<T> root;

    public KDTree(int k) {
        this.k = k;
    }

    /**
     * Inserts a value. Keys equal on the split axis go to the right.
     * @throws KeyDuplicateException if an equal key is already in the tree
     */
    public void insert(double[] key, T value) {
        checkKey(key);
        Node<T> added = new Node<>(key.clone(), value);
        if (root == null) {
            root = added;
            return;
        }
        Node<T> node = root;
        for (int depth = 0; ; depth++) {
            if (Arrays.equals(node.key, added.key)) {
                throw new KeyDuplicateException();
            }
            int axis = depth % k;
            if (added.key[axis] < node.key[axis]) {
                if (node.left == null) {
                    node.left = added;
                    return;
                }
                node = node.left;
            } else {
                if (node.right == null) {
                    node.right = added;
                    return;
                }
                node = node.right;
            }
        }
    }

    /** Returns the value with the nearest key, or null when the tree is empty. */
    public T nearest(double[] key) {
        List<T> result = nearest(key, 1, null);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Returns up to n values nearest first, skipping those the checker rejects (null accepts all).
     * The list is empty when no value qualifies.
     */
    public List<T> nearest(double[] key, int n, Checker<T> checker) {
        checkKey(key);
        List<T> result = new ArrayList<>();
        if (n <= 0) {
            return result;
        }
        // Max-heap of the best n so far: the head is the worst of them.
        PriorityQueue<Found<T>> best = new PriorityQueue<>(
                Comparator.comparingDouble((Found<T> f) -> f.distSq()).reversed());
        Deque<Pending<T>> stack = new ArrayDeque<>();
        if (root != null) {
            stack.push(new Pending<>(root, 0, 0));
        }
        while (!stack.isEmpty()) {
            Pending<T> pending = stack.pop();
            if (best.size() == n && pending.minDistSq() >= best.peek().distSq()) {
                continue;
            }
            Node<T> node = pending.node();
            if (checker == null || checker.usable(node.value)) {
                best.add(new Found<>(distanceSquared(key, node.key), node.value));
                if (best.size() > n) {
                    best.poll();
                }
            }
            int axis = pending.depth() % k;
            double diff = key[axis] - node.key[axis];
            Node<T> near = diff < 0 ? node.left : node.right;
            Node<T> far = diff < 0 ? node.right : node.left;
            // Push the far side first so the near side is searched first.
            if (far != null) {
                stack.push(new Pending<>(far, pending.depth() + 1, diff * diff));
            }
            if (near != null) {
                stack.push(new Pending<>(near, pending.depth() + 1, 0));
            }
        }
        List<Found<T>> sorted = new ArrayList<>(best);
        sorted.sort(Comparator.comparingDouble(Found::distSq));
        for (Found<T> found : sorted) {
            result.add(found.value());
        }
        return result;
    }

    /** Returns all values whose keys lie within dist of key, nearest first. */
    public List<T> nearestEuclidean(double[] key, double dist) {
        checkKey(key);
        double[] lo = new double[k];
        double[] hi = new double[k];
        for (int i = 0; i < k; i++) {
            lo[i] = key[i] - dist;
            hi[i] = key[i] + dist;
        }
        List<Found<T>> found = new ArrayList<>();
        for (Node<T> node : nodesInRange(lo, hi)) {
            double distSq = distanceSquared(key, node.key);
            if (distSq <= dist * dist) {
                found.add(new Found<>(distSq, node.value));
            }
        }
        found.sort(Comparator.comparingDouble(Found::distSq));
        List<T> result = new ArrayList<>();
        for (Found<T> f : found) {
            result.add(f.value());
        }
        return result;
    }

    /** Returns all values whose keys lie in the box lo..hi, bounds included. */
    public List<T> range(double[] lo, double[] hi) {
        checkKey(lo);
        checkKey(hi);
        List<T> result = new ArrayList<>();
        for (Node<T> node : nodesInRange(lo, hi)) {
            result.add(node.value);
        }
        return result;
    }

    private List<Node<T>> nodesInRange(double[] lo, double[] hi) {
        List<Node<T>> result = new ArrayList<>();
        Deque<Pending<T>> stack = new ArrayDeque<>();
        if (root != null) {
            stack.push(new Pending<>(root, 0, 0));
        }
        while (!stack.isEmpty()) {
            Pending<T> pending = stack.pop();
            Node<T> node = pending.node();
            boolean inside = true;
            for (int i = 0; i < k; i++) {
                inside &= node.key[i] >= lo[i] && node.key[i] <= hi[i];
            }
            if (inside) {
                result.add(node);
            }
            int axis = pending.depth() % k;
            if (node.left != null && lo[axis] < node.key[axis]) {
                stack.push(new Pending<>(node.left, pending.depth() + 1, 0));
            }
            if (node.right != null && hi[axis] >= node.key[axis]) {
                stack.push(new Pending<>(node.right, pending.depth() + 1, 0));
            }
        }
        return result;
    }

    private static double distanceSquared(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            double d = a[i] - b[i];
            sum += d * d;
        }
        return sum;
    }

    private void checkKey(double[] key) {
        if (key.length != k) {
            throw new KeySizeException();
        }
    }
}
