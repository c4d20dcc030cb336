/*
 * Stores Bounded entries in a tree of Node rectangles whose bounds cover everything beneath them,
 * and finds entries by walking only the branches a Filter accepts. Insertion descends by least
 * area growth to a leaf, splits a node once it reaches maxEntries using the chosen SplitStrategy,
 * and carries bounds growth and new sibling nodes up to the root, adding a new root when the root
 * itself splits. Removal locates the leaf by reference, drops underfull nodes on the way up and
 * reinserts their leaf entries, then collapses a single-child root. SearchIterator walks the
 * leaves lazily, keeping a stack of child indexes so it can resume at the next sibling, and its
 * remove goes back through the tree.
 */
package com.jallavan.pdf.layout;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Simple R-tree over Bounded entries, supporting insertion, removal and
 * filtered search.
 * 
 * Clients can use any Bounded object with RTree, including the internal Node
 * type, allowing for heterogenous keys within the tree structure.
 * 
 */
public class RTree {

    private static final Log log = LoggingRegistry.getLog(RTree.class);
    private static final boolean debugEnabled = log.isDebugEnabled();
    private static final SplitStrategy quadraticSplit = new SplitStrategy();
    /**
     * The strategy classes have no fields, so these instances are shared by every tree; the
     * constructor picks either the perimeter or the linear one.
     */
    private static final SplitStrategy perimeterSplit = new PerimeterSplit();
    private static final SplitStrategy linearSplit = new LinearSplit();
    
    /**
     * Null until the first insert; a leaf while the tree has one level, otherwise an inner node
     * whose parent is null.
     */
    protected Node root;
    private final SplitStrategy splitter;
    public final int minEntries;
    public final int maxEntries;
    
    /**
     * Number of leaf entries: raised once per insert and lowered once per removal, but not touched
     * by reinsertions during condensing, which reuse entries already counted.
     */
    private int count = 0;

    /**
     * Create an R-tree with minimum number of entries in each node set to 2,
     * the maximum number of entries per node set to 8, and linear splitting.
     */
    public RTree() {
        this(2, 8, false);
    }

    /**
     * Create an R-tree with the given initialization parameters.
     * 
     * @m is the minimum number of entries required in each child node --
     * entries are pushed until m is reached in one of the two new bounding
     * areas.  must be at least 2.
     * @M is the maximum number of entries in a single node before its spatial
     * extents are split into two.  must be at least 2 * m.
     * @boolean Should nodes be split along their perimeters (otherwise linearly)?
     */
    public RTree(int m, int M, boolean splitPerimeter) {
        // Out-of-range arguments are corrected with a warning rather than rejected, e.g. m=1, M=3
        // becomes minEntries 2 and maxEntries 4.
        if (m < 2) {
            log.warn("Invalid m value provided to RTree constructor [" + m + "], defaulting to 2");
            minEntries = 2;
        }else{
            minEntries = m;
        }
        if (M < 2 * minEntries) {
            // should always actually have something close to (M = minimum m 
            // value * 2) in order for splits to really make any sense.
            maxEntries = 2 * minEntries;
            log.warn("Invalid M value provided to RTree constructor [" + M + "], defaulting to " + maxEntries);
        }else{
            maxEntries = M;
        }
        splitter = splitPerimeter ? perimeterSplit : linearSplit;
    }

    /**
     * initializes with m=2 and M=8, and linear splitting.
     */
    public RTree(Collection<? extends Bounded> entries) {
        this();
        insertAll(entries);
    }

    public final void insertAll(Collection<? extends Bounded> entries) {
        for (Bounded b : entries) {
            insert(b);
        }
    }

    /**
     * Only the first insert builds the root, as a leaf holding the entry; later ones go through
     * insertEntry.
     */
    public final void insert(Bounded b) {
        if (root == null) {
            root = new Node(true);
            root.addEntry(b);
        }
        else {
            insertEntry(b);
        }
        count++;
    }

    public int size() { return count; }

    /**
     * Adds the entry to the leaf picked by chooseLeaf; once that leaf reaches maxEntries (e.g. the
     * eighth entry with M=8) it is split in two, and propagateSplit then grows ancestor bounds and
     * hands the new sibling to the parent.
     */
    protected void insertEntry(Bounded r) {
        Node leaf = chooseLeaf(r);
        Node newNode = null;
        
        leaf.addEntry(r);
        if (leaf.size() >= maxEntries) {
            newNode = splitNode(leaf);
        }
        
        // Runs even without a split, since the ancestors' bounds must still grow to cover the new
        // entry.
        propagateSplit(leaf, newNode);
        
        // Grow tree taller
        if (leaf == root && newNode != null) {
            // When the split leaf was the root, propagateSplit has nothing to climb, so a new root
            // is made over both halves.
            growRoot(leaf, newNode);
        }
    }
    
    /**
     * The old node and its new sibling become the two children of a fresh inner root, making the
     * tree one level taller; addEntry also sets their parent links.
     */
    private void growRoot(Node nA, Node nB) {
        Node newRoot = new Node(false);
        newRoot.addEntry(nA);	// initializes with nA's bounds; no need to propagate bounds.
        newRoot.addEntry(nB);
        root = newRoot;
    }
    
    /**
     * The iterator is already positioned on its first match when returned; later entries are found
     * lazily as it is advanced.
     */
    public SearchIterator query(Filter filter) {
        return new SearchIterator(this, filter);
    }

    public SearchIterator queryRegion(Region region) {
        return new SearchIterator(this, new RegionFilter(region));
    }

    public static class Filter {
        /**
         * Shared instance that accepts every node and entry, so a query with it visits all leaf
         * entries.
         */
        public static final Filter ACCEPT_ALL = new Filter();
        
        // Additional check applied only to leaf entries before they are
        // returned by the SearchIterator.
        public boolean acceptsBranch(Bounded b) { return true; }

        // Whether the given node or entry passes the filter; nodes that fail
        // are not searched.
        public boolean acceptsEntry(Bounded b) { return true; }
    }

    /**
     * Accepts nodes and entries whose bounds overlap the region with positive area; boundaries
     * that only touch are rejected by intersects.
     */
    public static class RegionFilter extends Filter {
        private final Region region;

        public RegionFilter(Region region) { this.region = region; }

        @Override
        public boolean acceptsEntry(Bounded entry) { 
            return intersects(region, entry.bounds());
        }
    }

    public static class ProximityFilter extends Filter {
        private final Region region;
        private final float tolerance;

        public ProximityFilter(Region region, float tolerance) { 
            this.region = region; 
            this.tolerance = tolerance;
        }

        @Override
        public boolean acceptsEntry(Bounded entry) {
            // Nodes are tested by overlap so the search can still descend into them, while
            // non-Node entries must have all four edges within tolerance of the region, e.g.
            // tolerance 1 accepts an entry whose edges each differ by 0.5.
            return ((entry instanceof Node) 
                    ? intersects(region, entry.bounds())
                    : isNear(entry.bounds(), region, tolerance));
        }
    }

    /**
     * Iterates leaf entries depth-first. current is the leaf being scanned and index the next slot
     * in it; indexStack holds, level by level from the root down, the child index taken to reach
     * current. nextEntry is fetched one step ahead so hasNext is a null check, and lastNode and
     * lastIndex remember where lastReturned came from for remove.
     */
    public static class SearchIterator implements Iterable<Bounded>, Iterator {
        private Node current;
        private int index;
        private com.jallavan.util.IntList indexStack = new com.jallavan.util.IntList();
        
        private final Filter filter;
        private final RTree tree;
        
        private Bounded nextEntry, lastReturned;
        private Node lastNode;
        private int lastIndex;
        
        private SearchIterator(RTree tree, Filter filter) {
            this.filter = filter;
            this.tree = tree;
            
            // An empty tree or a root the filter rejects leaves current null, so hasNext is false
            // from the start.
            if (tree.root == null || tree.size() == 0 || !filter.acceptsEntry(tree.root)) {
                return;
            }
            // A leaf root is scanned directly; otherwise findNextChild descends from the first
            // child, pushing indexes, to the first accepted leaf, which may be none.
            current = tree.root.isLeaf() ? tree.root : findNextChild(tree.root, -1);
            
            if (current != null) {
                index = 0;
                advance();
            }
        }
        
        /**
         * Consumes the rest of the iteration into l and returns how many entries were added.
         */
        public int drainTo(List l) {
            int i = 0;
            while (hasNext()) {
                l.add(nextBounded());
                i++;
            }
            return i;
        }
        
        public boolean hasNext() { 
            return nextEntry != null;
        }
        
        // nextEntry will always be set to the next *leaf* entry to be found
        // in the search.  If no such Bounds can be found, nextEntry is 
        // set to null.
        private boolean advance() {
            // Record the entry being handed out and its slot before searching onward; index
            // already points past that entry, hence index - 1.
            lastReturned = nextEntry;
            lastNode = current;
            lastIndex = index - 1;
            
            if (current == null) {
                nextEntry = null;
                return false;
            }
            
            // Scan the rest of the current leaf for an entry passing both filter checks; when the
            // leaf is exhausted, ascend to the next accepted leaf and restart at slot 0, until no
            // leaf remains.
            for (nextEntry = null; true; nextEntry = null) {
                for (; index < current.size(); ) {
                    nextEntry = current.entryAt(index++);
                    if (!filter.acceptsBranch(nextEntry) || !filter.acceptsEntry(nextEntry)) {
                        nextEntry = null;
                    } else break;
                }
                
                if (nextEntry != null) return true;
                
                // Ascend tree
                current = ascend();
                index = 0;
                if (current == null) {
                    break;
                }
            }
            return false;
        }

        /**
         * Returns the entry found by the previous advance, after advancing so that nextEntry
         * already holds the one after it.
         */
        public Bounded nextBounded() {
            if (nextEntry == null) {
                throw new NoSuchElementException();
            }
            advance();
            return lastReturned;
        }

        /**
         * Removing the entry from lastNode shifts later entries down one slot, so index steps back
         * while the iterator is still in that leaf; otherwise the shifted entry would be skipped.
         */
        public void remove() {
            if (lastReturned == null) {
                throw new IllegalStateException("Previous returned Region already removed.");
            }
            tree.removeEntry(lastNode, lastIndex, lastReturned);
            if (current == lastNode && lastIndex < index) index--;
            // Cleared so a second remove without an intervening nextBounded throws.
            lastReturned = null;
        }
        
        /**
         * Depth-first search among node's children after startIndex for the first accepted leaf;
         * the index of each child descended into is pushed, and popped again if that subtree
         * yields no leaf, so on success indexStack holds the full path.
         */
        private Node findNextChild(Node node, int startIndex) {
            for (int i = startIndex + 1; i < node.size(); i++) {
                Node n = (Node)node.entryAt(i);
                if (filter.acceptsEntry(n)) {
                    indexStack.add(i);
                    if (n.isLeaf()) return n; 
                    else {
                        Node next = findNextChild(n, -1);
                        if (next != null) return next;
                        indexStack.pop();
                        // otherwise continue on to next iteration of loop
                        // (which will be checking for nodes *after* 'n' in current)
                    }
                }
            }
            
            return null;
        }
        
        /**
         *  Iterates siblings, and ascends when no siblings remain.
         */
        private Node ascend() {
            if (current == null) {
                return null;
            }
            
            Node next, node = current;
            
            // Climb one level per pass, popping the child index used to reach the level below and
            // searching that parent's later children; e.g. leaving child 2 resumes the search at
            // child 3.
            do {
                node = node.getParent();
                if (node == null) {
                    return null;
                }
                next = findNextChild(node, indexStack.pop());
            } while (next == null && indexStack.size() > 0);
            return next;
        }

        public Iterator<Bounded> iterator() { return this; }

        public Object next() { return nextBounded(); }
    }
    
    /**
     * Condenses nodes from the given startNode to the root.  If any
     * nodes have fewer than the minimum number of entries, they are
     * deleted, and their entries are reinserted into the tree; otherwise
     * node bounds touching the removed entry are tightened.
     */
    private void condenseNode(Node startNode, Bounded removed) {
        Node n = startNode, parent;
        // Leaf entries of removed nodes, reinserted only after the whole path has been condensed.
        ArrayList entries = new ArrayList();
        Region rRegion = removed.bounds();
        
        // Stops below the root, which this walk never removes even when it is underfull.
        for (; n != root; n = parent) {
            parent = n.getParent();
            // Underfull nodes are removed whole; the others keep their entries and get tighter
            // bounds only when one of their edges equals an edge of the removed region, since only
            // then can the removal have shrunk them.
            if (n.size() < minEntries) {
                // delete from parent
                final int pSize = parent.size(); 
                // The child is found by reference and removed from its parent's list; the loop
                // then continues with that parent.
                for (int i = 0; i < pSize; i++) {
                    if (parent.entryAt(i) == n) {
                        parent.removeAt(i);
                        break;
                    }
                }
                // collect entries
                if (n == startNode) {
                    // startNode is the leaf, so its entries can be copied
                    // directly without digging into the hierarchy.
                    n.copyEntriesTo(entries);
                } else {
                    // An inner node's subtree is flattened to its leaf entries, dropping the inner
                    // nodes themselves.
                    collectEntriesOf(entries, n);
                }

            } else if (n.xpos() == rRegion.xpos() 
                    || n.endxpos() == rRegion.endxpos()
                    || n.ypos() == rRegion.ypos()
                    || n.endypos() ==rRegion.endypos()) {
            	    
                // tighten bounds
                n.initBounds(n.entryAt(0));
                // This branch only runs for nodes with at least minEntries (two or more) entries,
                // so entryAt(0) exists to seed the bounds.
                final int nSize = n.size();
                for (int i = 1; i < nSize; i++) {
                    n.expandBounds(n.entryAt(i));
                }
            }
        }
        
        // insertEntry rather than insert, so count, already lowered by one, is not raised again
        // for entries that never left the tree.
        final int eSize = entries.size();
        for (int i = 0; i < eSize; i++) {
            insertEntry((Bounded)entries.get(i));
        }
    }
    
    // Hook for subclasses, called after an entry has been removed.
    protected void onRemove(Bounded removed) { }

    // Removes the given entry; returns false if it is not in the tree.
	public boolean remove2(Bounded b) {
		// One-element array used as an out parameter for the entry's slot in its leaf.
		int[] entryIndex = new int[1];
        // The search compares by reference, so an equal but distinct object is not found.
        Node leaf = findLeaf(b, entryIndex);
        if (leaf == null) return false;
        removeEntry(leaf, entryIndex[0], b);
        return true;
	}

	/**
	 * Order matters: the entry is removed and counted first, condenseNode then prunes and
	 * reinserts, and only afterwards can the root be collapsed.
	 */
	private void removeEntry(Node leaf, int entryIndex, Bounded entry) { 
		leaf.removeAt(entryIndex);
        count--;
        condenseNode(leaf, entry);
        
        // Shrink tree, if root has one child.
        if (!root.isLeaf() && root.size() == 1) {
        	// An inner root with a single child is replaced by that child, whose parent link is
        	// cleared so upward walks stop there.
        	root = (Node)root.entryAt(0);
        	root.parent = null;
        }
        onRemove(entry);
	}

    /**
     * Returns null for an empty tree; otherwise searches depth-first from the root.
     */
    private Node findLeaf(Bounded toFind, int[] index) {
        if (root == null) {
            return null;
        }
        return findLeafIn(toFind, index, root);
    }

    private Node findLeafIn(Bounded tree, int[] entryIndex, Node node) {
        // In a leaf, look for the entry itself and record its index;
        // otherwise descend into the child nodes.
        if (node.isLeaf()) {
            // Leaf slots are compared by reference; the matching slot is written to entryIndex[0].
            final int size = node.size();
            for (int j = 0; j < size; j++) {
                if (node.entryAt(j) == tree) {
                    entryIndex[0] = j;
                    return node;
                }
            }
        }
        else {
            final int size = node.size();
            // Children are tried in order and the first subtree that yields the leaf wins.
            for (int i = 0; i < size; i++) {
                Bounded n = node.entryAt(i);
                Region r = n.bounds();
                if (contains(n.bounds(), r)) {
                    Node candidate = findLeafIn(tree, entryIndex, (Node)n);
                    // if non-null
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @orig is the node that received the new entry, to be propagated up
     * to the root.
     * @newNode is the new Node from the split, or null if there was none.
     */
    private void propagateSplit(Node orig, Node newNode) {
        // Walks from orig up to the root. At each level the parent's bounds grow to cover orig,
        // and a pending split node is added to the parent, which may split in turn and pass its
        // own new sibling up to the next level.
        Node parent;
        
        while (orig != root) {
            parent = orig.parent;
            parent.expandBounds(orig);
            if (newNode != null) {
                parent.addEntry(newNode);
                newNode = null;
                if (parent.size() >= maxEntries) {
                    newNode = splitNode(parent);
                    // A split reaching the root needs a new root over both halves, and there is no
                    // higher level left to update.
                    if (parent == root) {
                        growRoot(parent, newNode);
                        return;
                    }
                }
            }
            orig = parent;
        }
    }

    /**
     * Reusable buffer for splitNode, cleared at the start of each split and emptied by the time a
     * split completes.
     */
    private transient ArrayList<Bounded> scratch = new ArrayList<>();
    /**
     * Empties orig, then divides its former entries between orig and a new node of the same kind:
     * pickSeeds gives each one a seed, and pickNext assigns the rest one at a time until either
     * node needs every remaining entry to reach minEntries.
     */
    private Node splitNode(Node orig) {
        scratch.clear();
        orig.copyEntriesTo(scratch);
        orig.clearEntries();
        // Copy original node's leaf-edness to new nodes.
        Node other = new Node(orig.isLeaf());
        splitter.pickSeeds(scratch, orig, other);
        while (scratch.size() > 0) {
            // Example with minEntries 3: if orig holds 1 entry and 2 remain, both go to orig so it
            // is not left underfull.
            if (minEntries - orig.size() == scratch.size()) {
                for (int i = scratch.size() - 1; i > -1; i--) {
                    orig.addEntry(scratch.remove(i));
                }
                break;
            }
            if (minEntries - other.size() == scratch.size()) {
                for (int i = scratch.size() - 1; i > -1; i--) {
                    other.addEntry(scratch.remove(i));
                }
                break;
            }
            splitter.pickNext(scratch, orig, other);
        }
        return other;
    }

    /**
     * From the root down, takes at each level the child whose area grows least when covering the
     * entry; ties keep the earlier child. E.g. a child of area 10 whose union with the entry has
     * area 14 costs 4.
     */
    private Node chooseLeaf(Bounded nEntry) {
        Node n = root;
        final Region r = nEntry.bounds();
        
        while (!n.isLeaf()) {
            float minEnlargement = Integer.MAX_VALUE;
            int nIdx = -1;
            final int size = n.size();
            for (int i = 0; i < size; i++) {
                Node child = (Node)n.entryAt(i);
                float u = unionArea(child, r);
                float enlargement = Math.abs(child.area() - u);
                if (enlargement < minEnlargement) {
                    minEnlargement = enlargement;
                    nIdx = i;
                }
            }
            n = (Node)n.entryAt(nIdx);
        }
        return n;
    }



    /**
     * Area of the smallest rectangle covering both; e.g. [0,2]x[0,2] with [3,4]x[1,5] gives width
     * 4 and height 5, area 20.
     */
    private static float unionArea(Region r1, Region r2) {
        float uWidth = Math.max(r1.endxpos(), r2.endxpos()) 
                        - Math.min(r1.xpos(), r2.xpos());
        float uHeight = Math.max(r1.endypos(), r2.endypos()) 
                        - Math.min(r1.ypos(), r2.ypos());
        return uWidth * uHeight;
    }
    
    /**
     * Appends the leaf entries under n in depth-first order; the nested Node objects themselves
     * are not added.
     */
    private void collectEntriesOf(ArrayList<Bounded> l, Node n) {
        boolean isLeaf = n.isLeaf();
        final int size = n.size();
        for (int i = 0; i < size; i++) {
            Bounded b = n.entryAt(i);
            if (isLeaf) l.add(b);
            else collectEntriesOf(l, (Node)b);
        }
    }
    
    /**
     * Base strategy: pickSeeds chooses the pair wasting the most area when combined, and pickNext
     * places first the entry with the strongest preference between the two nodes.
     */
    private static class SplitStrategy {
        public void pickNext(ArrayList<Bounded> entries, Node a, Node b) {
            float bestDiff = Float.NEGATIVE_INFINITY;
            float bestACost = 0, bestBCost = 0;
            Node bestChoice = null;
            int bestIndex = 0;
            
            final int size = entries.size();
            for (int i = 0; i < size; i++) {
                Region r = entries.get(i).bounds();
                float aCost = unionArea(r, a) - a.area();
                float bCost = unionArea(r, b) - b.area();
                
                // The entry whose growth costs for a and b differ most is placed first; it goes to
                // the node with the smaller growth, then the smaller area, else to b.
                float diff = Math.abs(aCost - bCost);
                if (diff > bestDiff) {
                    bestDiff = diff;
                    bestACost = aCost;
                    bestBCost = bCost;
                    bestIndex = i;
                }
            }
            
            if (bestACost < bestBCost) {
                bestChoice = a;
            } else if (bestACost > bestBCost) { 
                bestChoice = b;
            } else if (a.area() < b.area()) {
                bestChoice = a;
            } else bestChoice = b;
            
            bestChoice.addEntry(entries.remove(bestIndex));
        }
        
        public void pickSeeds(ArrayList<Bounded> entries, Node a, Node b) {
            int seedA = 0, seedB = 0, size = entries.size();
            float bestObjective = Float.NEGATIVE_INFINITY;
            // The objective is dead area, union area minus both areas, so the most spread-out pair
            // scores highest.
            for (int i = 0, j = size - 1; i < j; i++) {
                Region base = entries.get(i).bounds();
                for (int k = 1; k < size; k++) {
                    Region crmt = entries.get(k).bounds();
                    float objective = unionArea(base, crmt) - base.area() - crmt.area();
                    if (objective > bestObjective) {
                        bestObjective = objective;
                        seedA = i;
                        seedB = k;
                    }
                }            
            }
            if (seedA == 0 && seedB == 0) {
                throw new IllegalStateException("Could not find seeds from list of size ["
                		+ entries.size() + "]");
            }
            // seedB is removed first, which leaves seedA's index unchanged whenever seedA is the
            // lower of the two.
            b.addEntry(entries.remove(seedB));
            a.addEntry(entries.remove(seedA));
        }
    }
    
    /**
     * Split along a node's perimeter.
     */
    private static class PerimeterSplit extends SplitStrategy {
        @Override
        public void pickNext(ArrayList<Bounded> entries, Node a, Node b) {
            // Chooses the entry and node pair whose union has the smallest perimeter; for a single
            // entry a tie between a and b goes to b, and ties between entries keep the earlier
            // one.
            Node bestChoice = a;
            int bestIndex = 0;
            float bestChoiceMargin = Float.POSITIVE_INFINITY;
            
            final int size = entries.size();
            for (int i = 0; i < size; i++) {
                Region r = entries.get(i).bounds();
                float aMargin = marginCost(r, a);
                float bMargin = marginCost(r, b);
                if (aMargin < bMargin) {
                    if (aMargin < bestChoiceMargin) {
                        bestChoiceMargin = aMargin;
                        bestChoice = a;
                        bestIndex = i;
                    }
                } else if (bMargin < bestChoiceMargin) {
                    bestChoiceMargin = bMargin;
                    bestChoice = b;
                    bestIndex = i;
                }
            }
            
            bestChoice.addEntry(entries.remove(bestIndex));
        }
        
        /**
         * Perimeter of the union of both rectangles, e.g. a union 4 wide and 5 high costs 18.
         */
        private static float marginCost(Region r1, Region r2) {
		    float uWidth = Math.max(r1.endxpos(), r2.endxpos()) 
		    				- Math.min(r1.xpos(), r2.xpos());
		    float uHeight = Math.max(r1.endypos(), r2.endypos()) 
		    				- Math.min(r1.ypos(), r2.ypos());
		    return 2 * uWidth + 2 * uHeight;
         }        
    }
    
    // Linear split: seeds are the entries with the greatest separation along
    // either axis.
    private static class LinearSplit extends SplitStrategy {
       
         /**
          * Takes the last remaining entry rather than a best one and gives it to the node needing
          * less area growth, then the smaller node, else b.
          */
         @Override
         public void pickNext(ArrayList<Bounded> entries, Node a, Node b) {
            Bounded bEntry = entries.remove(entries.size() - 1);
            Region bR = bEntry.bounds();
            float bAExp = unionArea(bR, a) - a.area();
            float bBExp = unionArea(bR, b) - b.area();
            
            Node n = (bAExp < bBExp) ? a
                     : ((bAExp > bBExp) ? b
                         : (a.area() < b.area()) ? a : b );
            n.addEntry(bEntry);
        }
        
        @Override
        public void pickSeeds(ArrayList<Bounded> n, Node a, Node b) {
        	float greatestBeginSep = Float.NEGATIVE_INFINITY,
        		  greatestEndSep = Float.NEGATIVE_INFINITY,
        		  leastBeginSep = Float.POSITIVE_INFINITY,
        		  leastEndSep = Float.POSITIVE_INFINITY,
        		  tWidth = 0, tHeight = 0;
        	
        	Region nR;
        	int gBeginIdx = 0, lEndIdx = 0,
        		gBeginDimIdx = 0, gEndDimIdx = 0;
        	
        	final int size = n.size();
        	for (int i = 0; i < size; i++) {
        		nR = n.get(i).bounds();
        		if (nR.xpos() > greatestBeginSep) {
        			greatestBeginSep = nR.xpos();
        			gBeginIdx = i;
        		}
        		if (nR.endxpos() < leastEndSep) {
        			leastEndSep = nR.endxpos();
        			lEndIdx = i;
        		}
        		
        		// On the y axis greatestEndSep holds the largest ypos and leastBeginSep the
        		// smallest endypos, despite their names.
        		if (nR.ypos() > greatestEndSep) {
        			greatestEndSep = nR.ypos();
        			gBeginDimIdx = i;
        		}
        		if (nR.endypos() < leastBeginSep) {
        			leastBeginSep = nR.endypos();
        			gEndDimIdx = i;
        		}
        	}
        	
            tWidth = greatestBeginSep - leastEndSep;
            tHeight = greatestEndSep - leastBeginSep;
            
            int idx1, idx2;
            // The axis with the larger separation decides the seeds. An entry extreme at both ends
            // of that axis is paired with another entry.
            if (tWidth > tHeight) {
                if (gBeginIdx == lEndIdx) {
                    // Assumes at least two entries: the other seed becomes slot 1 if the extreme
                    // entry is slot 0, else slot 0.
                    lEndIdx = gBeginIdx == 0 ? 1 : 0;
                }
                idx1 = (gBeginIdx < lEndIdx) ? gBeginIdx : lEndIdx;
                idx2 = (gBeginIdx < lEndIdx) ? lEndIdx : gBeginIdx;
            } else {
                if (gBeginDimIdx == gEndDimIdx) {
                    gEndDimIdx = gBeginDimIdx == 0 ? 1 : 0;
                }
                idx1 = (gBeginDimIdx < gEndDimIdx) ? gBeginDimIdx : gEndDimIdx;
                idx2 = (gBeginDimIdx < gEndDimIdx) ? gEndDimIdx : gBeginDimIdx;
            } 

            // The higher index is removed first so idx1 still points at the same entry.
            a.addEntry(n.remove(idx2));
            b.addEntry(n.remove(idx1));
        }
    }
    
    /**
     * Inner or leaf node; its rectangle grows through addEntry, is not shrunk by removeAt, and is
     * only tightened by the tree's condensing step.
     */
    public static class Node extends Rectangle {
        Node parent;
        private final ArrayList<Bounded> entries;
        private final boolean leaf;

        // Placeholder bounds; replaced by the first entry's bounds when it
        // is added.
        Node(boolean isLeaf) {
            super(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE, false);
            leaf = isLeaf;
            entries = new ArrayList();
        }

        /**
         * The first entry replaces the placeholder bounds instead of merging with them; a Node
         * entry also gets this node as its parent.
         */
        void addEntry(Bounded r) {
            if (entries.size() == 0) initBounds(r);
            else expandBounds(r);
            entries.add(r);
            if (r instanceof Node) {
                Node n = (Node)r;
                n.parent = this;
            }
        }
        
        /**
         * Bounds and the removed child's parent link are left unchanged.
         */
        public void removeAt(int index) {
            entries.remove(index);
        }
        
        void copyEntriesTo(ArrayList<Bounded> other) {
            other.addAll(entries);
        }
        
        void clearEntries() { entries.clear(); }
        
        public int size() { return entries.size(); }

        public Bounded entryAt(int index) { return entries.get(index); }

        public Node getParent() { return parent; }

        /**
         * Sets the rectangle to exactly the entry's bounds: left and bottom from xpos and ypos,
         * right and top from endxpos and endypos.
         */
        void initBounds(Bounded toInit) {
            Region r = toInit.bounds();
            left = r.xpos();
            bottom = r.ypos();
            right = r.endxpos();
            top = r.endypos();
        }
        
        void expandBounds(Bounded toExp) {
            Region r = toExp.bounds();
            right = Math.max(r.endxpos(), right);
            top = Math.max(r.endypos(), top);
            left = Math.min(left, r.xpos());
            bottom = Math.min(bottom, r.ypos());
        }
        
        public boolean isLeaf() { return leaf; }
    }
    
    // True if the two regions overlap.
    public static boolean intersects(Region r1, Region r2) {
        // Strict comparisons: rectangles that only share an edge, like x ranges [0,2] and [2,4],
        // do not intersect.
        return r1.xpos() < r2.endxpos()
                && r1.endxpos() > r2.xpos()
                && r1.ypos() < r2.endypos()
                && r1.endypos() > r2.ypos();
    }
    
    public static boolean contains(Region regIn, Region test) {
        // Inclusive on every edge, so a region contains itself.
        return test.xpos() >= regIn.xpos()
                && test.endxpos() <= regIn.endxpos()
                && test.ypos() >= regIn.ypos()
                && test.endypos() <= regIn.endypos();
    }

    public static final boolean isNear(Region r, Region cmp, float tolerance) {
        // All four edges must differ by less than tolerance, so a tolerance of 0 accepts nothing.
        return Math.abs(r.xpos() - cmp.xpos()) < tolerance
               && Math.abs(r.ypos() - cmp.ypos()) < tolerance
               && Math.abs(r.endxpos() - cmp.endxpos()) < tolerance
               && Math.abs(r.endypos() - cmp.endypos()) < tolerance;
    }
}
