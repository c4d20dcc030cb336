/*
 * Stores closed float intervals [low, high], each with a value, in a red-black tree ordered by
 * low. Every node also caches subtreeMaxX, the largest high in its subtree, so overlap queries can
 * skip subtrees that end before the query starts. insert places a node with attachNode, raising
 * subtreeMaxX on the way down, and then rebalances in fixAfterInsert. remove2 and fixAfterRemove
 * take nodes out, and both rotations recompute the cached maxima of the two nodes they move.
 * Queries return a first match, a collection of all matches, or a SearchIterator that steps
 * through successors or predecessors, while insert, clear and remove2 bump modCount for the
 * checked iterator.
 */
package com.jallavan.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class IntervalTree extends AbstractCollection {

    private Node root;

    private int size = 0;

    int modCount = 0;

    public IntervalTree() {
    }

    private void incrementCounts() {
        modCount++;
        size++;
    }

    private void decrementCounts() {
        modCount++;
        size--;
    }

    /**
     * Arguments are stored as given, y1 as low and x2 as high.
     */
    public void insert(float y1, float x2, Object data) {
        fixAfterInsert(new Node(y1, x2, data));
        incrementCounts();
    }

    /**
     * Same as insert: lo becomes the low end and hi the high end.
     */
    public void add(float lo, float hi, Object value) {
        insert(lo, hi, value);
    }

    public int size() {
        return size;
    }

    /**
     * Releasing the root drops the whole tree; modCount still changes, so open checked iterators
     * will throw.
     */
    public void clear() {
        size = 0;
        modCount++;
        root = null;
    }

    /**
     * Returns the first overlapping node in ascending low, because findMatching tries the left
     * subtree before the node itself.
     */
    public Node findAny(float qx, float qy) {
        if (root == null) return null;
        return findMatching(root, qx, qy, Filter.ACCEPT_ALL);
    }

    public Node findAnyMatching(float qx, float qy, Filter filter) {
        if (root == null) return null;
        return findMatching(root, qx, qy, filter);
    }

    /**
     * Returns the node with the smallest low among those overlapping [lo, hi] whose value cond
     * accepts, or null.
     */
    public Node first_match(float lo, float hi, Conditional cond) {
        return findAnyMatching(lo, hi, filterFor(cond));
    }

    /**
     * A node overlaps when qx <= high and low <= qy, so touching ends count: [2, 5] matches the
     * query [5, 8]. A child subtree is entered only if its subtreeMaxX reaches qx. The left side
     * is searched before the node and the right side after it, so the first accepted match in
     * in-order position is returned.
     */
    private Node findMatching(Node node, float qx, float qy, Filter filter) {
        if (node.left != null && qx <= node.left.subtreeMaxX) {
            Node n = findMatching(node.left, qx, qy, filter);
            if (n != null) {
                return n;
            }
        }
        if (qx <= node.high && node.low <= qy && filter.accept(node.value)) {
            return node;
        }
        if (node.right != null && qx <= node.right.subtreeMaxX) {
            return findMatching(node.right, qx, qy, filter);
        }
        return null;
    }

    private Node findRightmost(float qx, float qy) {
        if (root == null) return null;
        return findRightmostIn(root, qx, qy);
    }

    /**
     * Mirror of findMatching without a filter: the right subtree is tried first, so the
     * overlapping node with the largest low is returned; descending SearchIterators start from it.
     */
    private Node findRightmostIn(Node node, float qx, float qy) {
        if (node.right != null && qx <= node.right.subtreeMaxX) {
            Node n = findRightmostIn(node.right, qx, qy);
            if (n != null) {
                return n;
            }
        }
        if (qx <= node.high && node.low <= qy) {
            return node;
        }
        if (node.left != null && qx <= node.left.subtreeMaxX) {
            return findRightmostIn(node.left, qx, qy);
        }
        return null;
    }

    /**
     * results is not cleared beforehand; the return is true only if its size grew during this
     * call.
     */
    public boolean collect(float qx, float qy, Collection results, Filter filter) {
        int orig = results.size();
        collectFrom(root, qx, qy, results, filter);
        return results.size() > orig;
    }

    /**
     * Adds to results, in ascending order of low, the values overlapping [lo, hi] that cond
     * accepts. Returns whether any were added.
     */
    public boolean search(float lo, float hi, List results, Conditional cond) {
        return collect(lo, hi, results, filterFor(cond));
    }

    public interface Conditional {
        boolean isTrueFor(Object obj);
    }

    /**
     * Adapts a Conditional to the Filter type that the tree walks take.
     */
    private static Filter filterFor(final Conditional cond) {
        return new Filter() {

            public boolean accept(Object obj) {
                return cond.isTrueFor(obj);
            }
        };
    }

    public static abstract class Filter {

        public abstract boolean accept(Object obj);

        static final Filter ACCEPT_ALL = new Filter() {

            public boolean accept(Object obj) {
                return true;
            }
        };
    }

    /**
     * In-order walk with the same pruning and overlap test as findMatching, so accepted values are
     * added in ascending low.
     */
    private void collectFrom(Node node, float qx, float qy, Collection results, Filter filter) {
        if (node == null) {
            return;
        }
        if (node.left != null && qx <= node.left.subtreeMaxX) {
            collectFrom(node.left, qx, qy, results, filter);
        }
        if (qx <= node.high && node.low <= qy && filter.accept(node.value)) {
            results.add(node.value);
        }
        if (node.right != null && qx <= node.right.subtreeMaxX) {
            collectFrom(node.right, qx, qy, results, filter);
        }
    }

    public SearchIterator search(float qx, float qy) {
        return new SearchIterator(qx, qy);
    }

    /**
     * No query is set, so hasNext stays false until start is called.
     */
    public SearchIterator queryAll() {
        return new SearchIterator(true);
    }

    public SearchIterator newSearchIterator(boolean asc) {
        return new SearchIterator(asc);
    }

    /**
     * An ascending iterator with no query set; reset starts a query.
     */
    public LazySearchIterator lazy_search() {
        return new LazySearchIterator(true);
    }

    /**
     * With asc false, the matches come from the largest low downward.
     */
    public LazySearchIterator lazy_search(boolean asc) {
        return new LazySearchIterator(asc);
    }

    public LazySearchIterator lazy_search(float lo, float hi) {
        LazySearchIterator it = new LazySearchIterator(true);
        it.reset(lo, hi);
        return it;
    }

    /**
     * A search iterator that can be pointed at a new query with reset, so one instance serves many
     * queries. Values are found as they are walked, not collected up front.
     */
    public class LazySearchIterator extends SearchIterator {

        LazySearchIterator(boolean ascending) {
            super(ascending);
        }

        public void reset(float lo, float hi) {
            start(lo, hi);
        }
    }

    /**
     * Begins at the first overlapping node (ascending) or the last one (descending), then steps
     * through in-order neighbours and skips those that do not overlap. Unlike collect it does not
     * prune subtrees while stepping, and it makes no modCount check.
     */
    public class SearchIterator implements Iterator {

        private final boolean ascending;

        private Node next;

        private Node last;

        private float queryX, queryY;

        SearchIterator(float qx, float qy) {
            this(true);
            start(qx, qy);
        }

        SearchIterator(boolean ascending) {
            this.ascending = ascending;
        }

        /**
         * Forgets the previously returned node, so remove throws until nextNode has returned a
         * node for this query.
         */
        public void start(float qx, float qy) {
            last = next = null;
            queryX = qx;
            queryY = qy;
            next = ascending ? findAny(qx, qy) : findRightmost(qx, qy);
        }

        public boolean hasNext() {
            return next != null;
        }

        public Object next() {
            return nextNode().getValue();
        }

        /**
         * Returns the current node and moves next ahead, skipping neighbours until one overlaps
         * [queryX, queryY] or the walk runs off the tree. With nodes [1,2], [3,9], [4,5] and the
         * query [6,7], only [3,9] comes back.
         */
        public Node nextNode() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            last = next;
            do {
                next = ascending ? successor(next) : predecessor(next);
            } while (next != null && !(queryX <= next.high && next.low <= queryY));
            return last;
        }

        public void remove() {
            if (last == null) {
                throw new IllegalStateException("No previous node to remove");
            }

            /*
             * If the last Node has two children, it takes over its successor's data when removed.
             * Thus, when walking ascending, next needs to be reset.
             */
            if (!ascending || last.left == null || last.right == null) {
                // With at most one child, remove2 unlinks last itself and next still points at a
                // node in the tree. Walking descending, next lies before last and the unlinked
                // successor after it, so next stays valid; restarting from last would return the
                // successor's data a second time.
                remove2(last);
            } else {
                // last now holds the successor's data and the successor node has been unlinked, so
                // the walk restarts from last; the loop tests next before stepping, so that data
                // is returned if it overlaps, and otherwise the walk moves on.
                next = last;
                remove2(last);
                while ((!(queryX <= next.high) || !(next.low <= queryY)) && (next = (ascending ? successor(next) : predecessor(next)))
                        != null) ;
            }
            // Clearing last makes a second remove without an intervening nextNode throw.
            last = null;
        }
    }

    /**
     * Returns the node with the smallest low, or null for an empty tree; InOrderIterator starts
     * here.
     */
    Node leftmost() {
        Node node = root;
        if (node != null) {
            while (node.left != null) {
                node = node.left;
            }
        }
        return node;
    }

    public Iterator iterator() {
        return new CheckedIterator();
    }

    /**
     * Visits every node by ascending low, keeping upcoming one successor ahead of the node just
     * returned so that removing that node does not lose the walk.
     */
    public class InOrderIterator implements Iterator {

        private Node lastNode;

        private Node upcoming;

        InOrderIterator() {
            upcoming = leftmost();
        }

        public boolean hasNext() {
            return upcoming != null;
        }

        public Node nextNode() {
            if (upcoming == null) {
                throw new NoSuchElementException();
            }
            lastNode = upcoming;
            upcoming = successor(upcoming);
            return lastNode;
        }

        public Object next() {
            return nextNode().value;
        }

        public void remove() {
            if (lastNode == null) {
                throw new IllegalStateException();
            }

            /*
             * If the last Node has two children, it takes over its successor's data when removed.
             * Thus, next needs to be reset.
             */
            if (lastNode.left != null && lastNode.right != null) {
                upcoming = lastNode;
            }
            remove2(lastNode);
            lastNode = null;
        }
    }

    /**
     * expectedModCount is captured when the iterator is built, so any later insert, clear or
     * removal done outside this iterator makes nextNode and remove throw.
     */
    private class CheckedIterator extends InOrderIterator {

        int expectedModCount = modCount;

        public Node nextNode() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            return super.nextNode();
        }

        public void remove() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            super.remove();
            // remove2 raised modCount by one, so matching it here keeps this iterator usable after
            // its own removal.
            expectedModCount++;
        }
    }

    /**
     * The in-order next node is the leftmost node of the right subtree if there is one, otherwise
     * the first ancestor reached from its left side; it is null after the largest low.
     */
    Node successor(Node node) {
        if (node == null) {
            return null;
        }
        if (node.right != null) {
            node = node.right;
            while (node.left != null)
                node = node.left;
            return node;
        }
        Node parent = node.parent;
        Node ch = node;
        while (parent != null && ch == parent.right) {
            ch = parent;
            parent = parent.parent;
        }
        return parent;
    }

    /**
     * Mirror of successor: gives the in-order previous node, or null before the smallest low.
     */
    Node predecessor(Node node) {
        if (node == null) {
            return null;
        }
        if (node.left != null) {
            node = node.left;
            while (node.right != null)
                node = node.right;
            return node;
        }
        Node parent = node.parent;
        Node ch = node;
        while (parent != null && ch == parent.left) {
            ch = parent;
            parent = parent.parent;
        }
        return parent;
    }

    /**
     * Descends by low, and equal lows go right, so they keep insertion order in an in-order walk.
     * Each node passed on the way has its subtreeMaxX raised to the new high, because the new node
     * ends up inside each of those subtrees.
     */
    void attachNode(Node node) {
        Node cur = root, par = null;
        node.subtreeMaxX = node.high;
        while (cur != null) {
            par = cur;
            if (cur.subtreeMaxX < node.subtreeMaxX) {
                cur.subtreeMaxX = node.subtreeMaxX;
            }
            if (node.low < cur.low) {
                cur = cur.left;
            } else {
                cur = cur.right;
            }
        }
        node.parent = par;
        if (par == null) {
            root = node;
        } else if (node.low < par.low) {
            par.left = node;
        } else {
            par.right = node;
        }
    }

    /**
     * The node is coloured red after it is attached. While its parent is also red, the uncle (held
     * in child) decides the repair. A red uncle moves the red up two levels and the loop repeats
     * from the grandparent. A black or missing uncle is fixed with one or two rotations. A red
     * parent is never the root, because the root is painted black at the end of every insert, so
     * the grandparent exists.
     */
    void fixAfterInsert(Node node) {
        attachNode(node);
        node.color = Node.RED;
        while (node != root && node.parent.color == Node.RED) {
            if (node.parent == node.parent.parent.left) {
                Node child = node.parent.parent.right;
                if (child != null && child.color == Node.RED) {
                    node.parent.color = child.color = Node.BLACK;
                    node.parent.parent.color = Node.RED;
                    node = node.parent.parent;
                } else {
                    if (node == node.parent.right) {
                        node = node.parent;
                        rotateLeft(node);
                    }
                    node.parent.color = Node.BLACK;
                    node.parent.parent.color = Node.RED;
                    rotateRight(node.parent.parent);
                }
            } else {
                Node child = node.parent.parent.left;
                if (child != null && child.color == Node.RED) {
                    node.parent.color = child.color = Node.BLACK;
                    node.parent.parent.color = Node.RED;
                    node = node.parent.parent;
                } else {
                    if (node == node.parent.left) {
                        node = node.parent;
                        rotateRight(node);
                    }
                    node.parent.color = Node.BLACK;
                    node.parent.parent.color = Node.RED;
                    rotateLeft(node.parent.parent);
                }
            }
        }
        root.color = Node.BLACK;
    }

    /**
     * Removes the Node from the tree.
     * 
     * Warning: No checks are made to verify this Node is in the tree, which can lead to unexpected
     * results.
     */
    public void remove2(Node node) {
        decrementCounts();
        try {
            /*
             * If the Node has two children, the successor's data is copied into this Node and the
             * successor is removed instead.
             */
            if (node.left != null && node.right != null) {
                Node succ = successor(node);
                node.low = succ.low;
                node.high = succ.high;
                node.value = succ.value;
                node.subtreeMaxX = succ.subtreeMaxX;
                // The node has both children here, so its maximum is taken over its new high and
                // the two children's cached maxima.
                node.subtreeMaxX = Math.max(node.high, Math.max(node.left == null ? -Integer.MAX_VALUE : node.left.subtreeMaxX, node.right
                        == null ? -Integer.MAX_VALUE : node.right.subtreeMaxX));
                // The successor has no left child, so from here it is the node actually unlinked.
                node = succ;
            }

            /*
             * If the node has a child, the child takes its place. Otherwise the node is unlinked from
             * its parent.
             */
            Node replacement = (node.left != null) ? node.left : node.right;
            if (replacement != null) {
                replacement.parent = node.parent;
                if (node.parent == null) {
                    root = replacement;
                } else if (node == node.parent.left) {
                    node.parent.left = replacement;
                } else {
                    node.parent.right = replacement;
                }
                node.parent = null;
                node.right = null;
                node.left = null;
                // Unlinking a black node leaves its path one black short, so the replacement is
                // rebalanced; unlinking a red one needs no repair.
                if (node.color == Node.BLACK) {
                    fixAfterRemove(replacement);
                }
            } else if (node.parent == null) {
                root = null;
            } else {
                // With no child to take its place, the node itself marks the position to repair,
                // so rebalancing runs while it is still linked and it is detached only afterwards.
                if (node.color == Node.BLACK) {
                    fixAfterRemove(node);
                }

                if (node.parent != null) {
                    if (node == node.parent.left) {
                        node.parent.left = null;
                    } else if (node == node.parent.right) {
                        node.parent.right = null;
                    }
                    node.parent = null;
                }
            }
        } finally {
        }
    }

    /**
     * Repairs the extra black carried by node, with child as its sibling. A red sibling is rotated
     * up so the sibling becomes black. A sibling with two black children is painted red and the
     * problem moves up to the parent. Otherwise one or two rotations settle it and the loop ends.
     * Whatever node the loop stops on is painted black.
     */
    private void fixAfterRemove(Node node) {
        while (node != root && node.color == Node.BLACK) {
            if (node == node.parent.left) {
                Node child = node.parent.right;
                if (child.color == Node.RED) {
                    child.color = Node.BLACK;
                    node.parent.color = Node.RED;
                    rotateLeft(node.parent);
                    child = node.parent.right;
                }
                if ((child.left == null || child.left.color == Node.BLACK)
                        && (child.right == null || child.right.color == Node.BLACK)) {
                    child.color = Node.RED;
                    node = node.parent;
                } else {
                    if (child.right == null || child.right.color == Node.BLACK) {
                        child.left.color = Node.BLACK;
                        child.color = Node.RED;
                        rotateRight(child);
                        child = node.parent.right;
                    }
                    child.color = node.parent.color;
                    node.parent.color = Node.BLACK;
                    child.right.color = Node.BLACK;
                    rotateLeft(node.parent);
                    node = root; // this is how make the loop exit
                }
            } else {
                // same as above, but with "right" and "left" exchanged
                Node child = node.parent.left;
                if (child.color == Node.RED) {
                    child.color = Node.BLACK;
                    node.parent.color = Node.RED;
                    rotateRight(node.parent);
                    child = node.parent.left;
                }
                if ((child.left == null || child.left.color == Node.BLACK)
                        && (child.right == null || child.right.color == Node.BLACK)) {
                    child.color = Node.RED;
                    node = node.parent;
                } else {
                    if (child.left == null || child.left.color == Node.BLACK) {
                        child.right.color = Node.BLACK;
                        child.color = Node.RED;
                        rotateLeft(child);
                        child = node.parent.left;
                    }
                    child.color = node.parent.color;
                    node.parent.color = Node.BLACK;
                    child.left.color = Node.BLACK;
                    rotateRight(node.parent);
                    node = root; // this is how make the loop exit
                }
            }
        }
        node.color = Node.BLACK;
    }

    /**
     * Moves the right child r up into node's place. node is now r's left child, so its subtreeMaxX
     * is recomputed first and r's is then built from it.
     */
    void rotateLeft(Node node) {
        Node r = node.right;
        node.right = r.left;
        if (r.left != null) {
            r.left.parent = node;
        }
        r.parent = node.parent;
        if (node.parent == null) {
            root = r;
        } else if (node == node.parent.left) {
            node.parent.left = r;
        } else {
            node.parent.right = r;
        }
        r.left = node;
        node.parent = r;

        node.subtreeMaxX = node.high;
        if (node.left != null && node.left.subtreeMaxX > node.subtreeMaxX) {
            node.subtreeMaxX = node.left.subtreeMaxX;
        }
        if (node.right != null && node.right.subtreeMaxX > node.subtreeMaxX) {
            node.subtreeMaxX = node.right.subtreeMaxX;
        }
        r.subtreeMaxX = r.high;
        if (r.left != null && r.left.subtreeMaxX > r.subtreeMaxX) {
            r.subtreeMaxX = r.left.subtreeMaxX;
        }
        if (r.right != null && r.right.subtreeMaxX > r.subtreeMaxX) {
            r.subtreeMaxX = r.right.subtreeMaxX;
        }
    }

    /**
     * Moves the left child l up into node's place, relinks the parent pointers, then recomputes
     * the cached maxima of both nodes.
     */
    void rotateRight(Node node) {
        Node l = node.left;
        node.left = l.right;
        if (l.right != null) {
            l.right.parent = node;
        }
        l.parent = node.parent;
        if (node.parent == null) {
            root = l;
        } else if (node == node.parent.left) {
            node.parent.left = l;
        } else {
            node.parent.right = l;
        }
        l.right = node;
        node.parent = l;

        l.subtreeMaxX = l.high;
        if (l.left != null && l.left.subtreeMaxX > l.subtreeMaxX) {
            l.subtreeMaxX = l.left.subtreeMaxX;
        }
        if (l.right != null && l.right.subtreeMaxX > l.subtreeMaxX) {
            l.subtreeMaxX = l.right.subtreeMaxX;
        }
        node.subtreeMaxX = node.high;
        if (node.left != null && node.left.subtreeMaxX > node.subtreeMaxX) {
            node.subtreeMaxX = node.left.subtreeMaxX;
        }
        if (node.right != null && node.right.subtreeMaxX > node.subtreeMaxX) {
            node.subtreeMaxX = node.right.subtreeMaxX;
        }
    }

    /**
     * Treats two nulls as equal; Node.equals uses it for values.
     */
    private static boolean objectsEqual(Object o1, Object o2) {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    /**
     * Holds an interval, its value, the tree links and a colour; RED and BLACK only need to be
     * distinct.
     */
    public static class Node implements Comparable {

        float low;
        float high;
        float subtreeMaxX;

        Node left;
        Node right;
        Node parent;

        static final int RED = 1;
        static final int BLACK = -1;
        Object value;
        int color;

        /**
         * A new node starts black, and fixAfterInsert turns it red once it is attached.
         */
        Node(float y1, float x2, Object data) {
            low = y1;
            high = x2;
            value = data;
            color = BLACK;
        }

        public Object getValue() {
            return value;
        }

        /**
         * Changes the high end in place; the low end, and so the node's place in the tree, stay.
         * subtreeMaxX is recomputed from here up to the root, as the new high may raise or lower it.
         */
        public void setHigh(float high) {
            this.high = high;
            for (Node n = this; n != null; n = n.parent) {
                float max = n.high;
                if (n.left != null && n.left.subtreeMaxX > max) {
                    max = n.left.subtreeMaxX;
                }
                if (n.right != null && n.right.subtreeMaxX > max) {
                    max = n.right.subtreeMaxX;
                }
                n.subtreeMaxX = max;
            }
        }

        /**
         * equals compares low, high and value, while compareTo looks only at low, so two nodes can
         * compare as 0 without being equal.
         */
        public boolean equals(Object o) {
            if (!(o instanceof Node)) return false;
            Node n = (Node) o;
            return IntervalTree.objectsEqual(value, n.value) && low == n.low && high == n.high;
        }

        public int hashCode() {
            return Float.floatToIntBits(low) ^ Float.floatToIntBits(high) ^ (value == null ? 0 : value.hashCode());
        }

        public String toString() {
            return "(" + low + ", " + high + ")=" + value;
        }

        public int compareTo(Object o) {
            Node n = (Node) o;
            float y1o = n.low;
            return low < y1o ? -1 : (low > y1o ? 1 : 0);
        }

    }

}
