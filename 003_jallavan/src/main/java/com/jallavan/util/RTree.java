/*
 * Keeps Region rectangles in an R-tree so that spatial queries can skip whole subtrees whose
 * bounds cannot match. An insert goes down through chooseLeaf, is added to a leaf, and splits any
 * node that reaches M entries using the tree's split strategy; adjustTree then carries widened
 * bounds and new siblings upward, and growRoot adds a level when the root splits. A removal finds
 * its leaf by object identity, and condenseTree detaches underfull nodes and re-inserts their leaf
 * regions. Queries return an Itr whose Conditional prunes Nodes and filters leaf entries while it
 * walks the tree depth first. Every split in one tree reuses the same splitBuffer.
 */
package com.jallavan.util;

import com.jallavan.pdf.layout.BlockLayout;
import com.jallavan.pdf.layout.RectImpl;
import com.jallavan.pdf.layout.Region;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class RTree {
	private static final Log log = LoggingRegistry.getLog(RTree.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	/**
	 * Offset used by leftOf, rightOf, above and below so that a region which only touches the
	 * query region's edge is not reported.
	 */
	public static final float ADJACENCY_MARGIN = 0.001f;
	
	private static final SplitImpl quadraticSplit = new SplitImpl();
	private static final SplitImpl marginLengthSplit = new MarginLengthSplitImpl();
	private static final SplitImpl linearSplit = new LinearSplitImpl();
	
	protected Node root;
	private final SplitImpl splitter;
	public final int m;
	public final int M;
	private int count = 0;
	
	/**
	 * Scratch list that splitNode empties and refills on every split.
	 */
	private transient RegionList splitBuffer = new RegionList();
	
	public RTree() {
		this(2, 8, false);
	}
	
	/**
	 * m is raised to at least 2 and M to at least 2m. For example, (3, 4, false) gives m=3 and
	 * M=6, and (1, 8, false) gives m=2 and M=8. When marginLengthSplitting is false, the linear
	 * split is used.
	 */
	public RTree(int minEntries, int maxEntries, boolean marginLengthSplitting) {
		if (minEntries < 2) {
			log.warn("Invalid m value provided to RTree constructor ["+minEntries+"], defaulting to 2");
			this.m = 2;
		} else {
			this.m = minEntries;
		}
		if (maxEntries < this.m * 2) {
			this.M = this.m * 2;
			log.warn("Invalid M value provided to RTree constructor ["+maxEntries+"], defaulting to "+this.M);
		} else this.M = maxEntries;
		this.splitter = marginLengthSplitting ? marginLengthSplit : linearSplit;
	}
	
	/**
	 * Rebuilds the Node structure recursively so that the copy has its own nodes and parent links.
	 * Leaf entry lists are built from the source's lists.
	 */
	public RTree(RTree cpy) {
		m = cpy.m;
		M = cpy.M;
		splitter = cpy.splitter;
		root = cpy.root == null ? null : new Node(cpy.root, null);
		count = cpy.count;
	}
	
	public RTree(Iterator regions) {
		this();
		addAll(regions);
	}
	
	public void clear() {
		count = 0;
		root = null;
	}
	
	public Node root() {
		return root;
	}
	
	public final RTree addAll(Iterator itr) {
		while (itr.hasNext()) add((Region) itr.next());
		return this;
	}
	
	public final void addAll(RegionList list) {
		for (int i = 0, is = list.size(); i < is; i++) {
			add(list.get(i));
		}
	}
	
	public final void addAll(Collection col) {
		addAll(col.iterator());
	}
	
	public final void add(Region reg) {
		if (root == null) {
			root = new Node(true);
			root.addChild(reg);
		} else {
			addImpl(reg);
		}
		count++;
	}
	
	public int size() {
		return count;
	}
	
	/**
	 * The leaf is split once it holds M entries. adjustTree handles every ancestor, but it never
	 * sees the leaf as a parent, so a split of a leaf root has to grow the root here.
	 */
	protected void addImpl(Region reg) {
		Node n = chooseLeaf(reg);
		Node nn = null;
		n.addChild(reg);
		if (n.size() >= M) nn = splitNode(n);
		adjustTree(n, nn);
		if (n == root && nn != null) growRoot(n, nn);
	}
	
	private void growRoot(Node n1, Node n2) {
		Node newRoot = new Node(false);
		newRoot.addChild(n1);
		newRoot.addChild(n2);
		root = newRoot;
	}
	
	public Itr iterator() {
		return iterator(Conditional.ALWAYS_TRUE);
	}
	
	public Itr iterator(Conditional cond) {
		return new Itr(this, cond);
	}
	
	public Itr intersectsWith(Region reg) {
		return new Itr(this, new IntersectionConditional(reg));
	}
	
	public Itr boundedBy(Region reg) {
		return new Itr(this, new ContainmentConditional(reg));
	}
	
	/**
	 * Builds a query band that runs from far left up to margin short of reg's left edge, and
	 * vertically inside reg's span shrunk by the margin. A region matches only if it starts at
	 * least that margin to the left and overlaps the band vertically; merely touching reg's top or
	 * bottom edge is not enough.
	 */
	public Itr leftOf(Region reg) {
		return new Itr(this, new IntersectionConditional(
			new RectImpl(-2147483648f, reg.ypos() + ADJACENCY_MARGIN, 
				reg.xpos() - ADJACENCY_MARGIN, reg.endypos() - ADJACENCY_MARGIN)));
	}
	
	public Itr rightOf(Region reg) {
		return new Itr(this, new IntersectionConditional(
			new RectImpl(reg.endxpos() + ADJACENCY_MARGIN, reg.ypos() + ADJACENCY_MARGIN, 
				2147483648f, reg.endypos() - ADJACENCY_MARGIN)));
	}
	
	public Itr above(Region reg) {
		return new Itr(this, new IntersectionConditional(
			new RectImpl(reg.xpos() + ADJACENCY_MARGIN, reg.endypos() + ADJACENCY_MARGIN, 
				reg.endxpos() - ADJACENCY_MARGIN, 2147483648f)));
	}
	
	public Itr below(Region reg) {
		return new Itr(this, new IntersectionConditional(
			new RectImpl(reg.xpos() + ADJACENCY_MARGIN, -2147483648f, 
				reg.endxpos() - ADJACENCY_MARGIN, reg.ypos() - ADJACENCY_MARGIN)));
	}
	
	/**
	 * Recursively checks, for every node, the upper size limit M, the lower limit m (which the
	 * root is exempt from), that each child lies within the node's bounds, and that each child
	 * node's parent link points back to the node.
	 */
	public boolean isValid() {
		return root != null ? validateNode(root) : true;
	}
	
	private boolean validateNode(Node n) {
		if (n.size() > M) return false;
		if (n != root && n.size() < m) return false;
		for (int i = 0, is = n.size(); i < is; i++) {
			Region r = n.get(i);
			if (!contains(n, r)) return false;
			if (r instanceof Node) {
				if (((Node) r).parentNode != n) return false;
				if (!validateNode((Node) r)) return false;
			}
		}
		return true;
	}
	
	/**
	 * Walks from the leaf that lost region orph up to, but not including, the root. An underfull
	 * node is unlinked from its parent, and its regions are queued: the leaf's own entries, or for
	 * a higher node all the leaf regions below it. A node that keeps enough entries has its bounds
	 * recomputed only when orph lay on one of its edges, because only then can the box shrink.
	 * Queued regions are re-inserted at the end through addImpl, which leaves count unchanged.
	 */
	private void condenseTree(Node childNode, Region orph) {
		RegionList reinsert = new RegionList();
		Node parent;
		for (Node cn = childNode; cn != root; cn = parent) {
			parent = cn.parent();
			if (cn.size() < m) {
				for (int i = 0, is = parent.size(); i < is; i++) {
					if (parent.get(i) == cn) {
						parent.removeChild(i);
						break;
					}
				}
				// Only the starting node is a leaf, so its children are regions. Any higher node
				// must be flattened down to its leaf regions before re-insertion.
				if (cn == childNode) cn.addChildrenTo(reinsert);
				else collectLeaves(reinsert, cn);
			} else if (cn.xpos() == orph.xpos() || cn.endxpos() == orph.endxpos() ||
			cn.ypos() == orph.ypos() || cn.endypos() == orph.endypos()) {
				cn.initBounds(cn.get(0));
				for (int i = 1, is = cn.size(); i < is; i++) {
					cn.expandBounds(cn.get(i));
				}
			}
		}
		for (int i = 0, is = reinsert.size(); i < is; i++) addImpl(reinsert.get(i));
	}
	
	/**
	 * Hook called after every removal, including removals made through Itr.remove; it does nothing
	 * here.
	 */
	protected void wasRemoved(Region reg) { }
	
	public boolean remove(Region r) {
		int[] idx = new int[1];
		Node n = findLeaf(r, idx);
		if (n == null) return false;
		removeEntry(n, idx[0], r);
		return true;
	}
	
	/**
	 * After condensing, an internal root with a single child is replaced by that child, which
	 * shortens the tree by one level.
	 */
	private void removeEntry(Node n, int idx, Region r) {
		n.removeChild(idx);
		count--;
		condenseTree(n, r);
		if (!root.isLeaf() && root.size() == 1) {
			root = (Node) root.get(0);
			root.parentNode = null;
		}
		wasRemoved(r);
	}
	
	public void removeAll(RegionList list) {
		for (int i = 0, is = list.size(); i < is; i++) {
			remove(list.get(i));
		}
	}
	
	private Node findLeaf(Region r, int[] index) {
		return root != null ? findLeafFrom(r, index, root) : null;
	}
	
	/**
	 * Leaf entries match by ==, not by coordinates. The search descends only into children whose
	 * bounds contain r and stops at the first hit, returning the entry's position through
	 * index[0].
	 */
	private Node findLeafFrom(Region r, int[] index, Node n) {
		if (n.isLeaf()) {
			for (int i = 0, is = n.size(); i < is; i++) {
				if (n.get(i) == r) {
					index[0] = i;
					return n;
				}
			}
		} else {
			for (int i = 0, is = n.size(); i < is; i++) {
				Region r2 = n.get(i);
				if (contains(r2, r)) {
					Node ret = findLeafFrom(r, index, (Node) r2);
					if (ret != null) return ret;
				}
			}
		}
		return null;
	}
	
	/**
	 * Climbs from n to the root, widening each parent to cover n. A pending sibling nn is added to
	 * the parent, and the parent splits in turn if it reaches M. When the root splits, a new root
	 * is grown and the climb stops.
	 */
	private void adjustTree(Node n, Node nn) {
		Node pn;
		while (n != root) {
			pn = n.parentNode;
			pn.expandBounds(n);
			if (nn != null) {
				pn.addChild(nn);
				nn = null;
				if (pn.size() >= M) {
					nn = splitNode(pn);
					if (pn == root) {
						growRoot(pn, nn);
						return;
					}
				}
			}
			n = pn;
		}
	}
	
	/**
	 * Empties n into splitBuffer, places two seeds in n and a new node s, and then hands out the
	 * rest. n keeps its old bounds until its first addChild resets them. For example, with m=2 and
	 * 4 entries, each group holds 1 after the seeds. pickNext then assigns one entry, say to n,
	 * leaving s with 1 and the buffer with 1. Since m - 1 == 1, the last entry goes to s, so
	 * neither group ends below m.
	 */
	private Node splitNode(Node n) {
		splitBuffer.clear();
		n.addChildrenTo(splitBuffer);
		n.clearChildren();
		Node s = new Node(n.isLeaf());
		splitter.pickSeeds(splitBuffer, n, s);
		while (splitBuffer.size() > 0) {
			if (m - n.size() == splitBuffer.size()) {
				// just add the rest to n.
				for (int i = splitBuffer.size() - 1; i > -1; i--) {
					n.addChild(splitBuffer.remove(i));
				}
				break;
			} else if (m - s.size() == splitBuffer.size()) {
				// just add the rest to s.
				for (int i = splitBuffer.size() - 1; i > -1; i--) {
					s.addChild(splitBuffer.remove(i));
				}
				break;
			}
			splitter.pickNext(splitBuffer, n, s);
		}
		return s;
	}
	
	/**
	 * At each level, goes into the child whose bounds would grow the least to cover r. On a tie,
	 * the earlier child is kept because the comparison is strict.
	 */
	private Node chooseLeaf(Region r) {
		Node n = root;
		while (!n.isLeaf()) {
			int minIndex = -1;
			float inc = 2147483648f;
			for (int i = 0, is = n.size(); i < is; i++) {
				Node node = (Node) n.get(i);
				float enl = enlargedArea(node, r);
				float tmp = Math.abs(node.area() - enl);
				if (tmp < inc) {
					inc = tmp;
					minIndex = i;
				}
			}
			n = (Node) n.get(minIndex);
		}
		return n;
	}
	
	/**
	 * Area of the smallest box covering both regions. For example, a 0..2 by 0..1 box and a 1..4
	 * by 0..3 box give 4 * 3 = 12.
	 */
	private static float enlargedArea(Region r1, Region r2) {
		return (Math.max(r1.endxpos(), r2.endxpos()) - Math.min(r1.xpos(), r2.xpos())) * 
			(Math.max(r1.endypos(), r2.endypos()) - Math.min(r1.ypos(), r2.ypos()));
	}
	
	public boolean contains(Region r) {
		return root != null ? containsInNode(r, root) : false;
	}
	
	/**
	 * Unlike findLeaf, this matches by equal coordinates rather than identity, and it descends
	 * into every child that intersects r.
	 */
	private boolean containsInNode(Region r, Node n) {
		boolean leaf = n.isLeaf();
		for (int i = 0, is = n.size(); i < is; i++) {
			Region r2 = n.get(i);
			if (leaf) {
				if (equals(r, r2)) return true;
			} else if (intersects(r2, r)) {
				if (containsInNode(r, (Node) r2)) return true;
			}
		}
		return false;
	}
	
	public static boolean equals(Region r1, Region r2) {
		return r1.xpos() == r2.xpos() && r1.ypos() == r2.ypos() &&
			r1.endxpos() == r2.endxpos() && r1.endypos() == r2.endypos();
	}
	
	public RegionList universe() {
		RegionList rl = new RegionList();
		universe(rl);
		return rl;
	}
	
	public void universe(RegionList buf) {
		if (root != null) collectLeaves(buf, root);
	}
	
	private void collectLeaves(RegionList buf, Node n) {
		boolean leaf = n.isLeaf();
		for (int i = 0, is = n.size(); i < is; i++) {
			Region r = n.get(i);
			if (leaf) buf.add(r);
			else collectLeaves(buf, (Node) r);
		}
	}
	
	/**
	 * Requires outer's area to exceed 80% of inner's, and the product of the two calcOverlap
	 * results to exceed 80% of inner's area. For example, for a 10x10 inner, results of 9 and 10
	 * give 90 > 80.
	 */
	public static final boolean fuzzyContains(Region outer, Region inner) {
		return outer.area() > inner.area() * 0.8f && 
			BlockLayout.calcOverlap(outer.xpos(), outer.endxpos(), inner.xpos(), inner.endxpos()) *
			BlockLayout.calcOverlap(outer.ypos(), outer.endypos(), inner.ypos(), inner.endypos()) > 
			0.8f * inner.area();
	}
	
	/**
	 * Every one of the four edges must differ by strictly less than margin.
	 */
	public static final boolean fuzzyEquals(Region r1, Region r2, float margin) {
		return 
			Math.abs(r1.xpos() - r2.xpos()) < margin &&
			Math.abs(r1.ypos() - r2.ypos()) < margin &&
			Math.abs(r1.endxpos() - r2.endxpos()) < margin &&
			Math.abs(r1.endypos() - r2.endypos()) < margin;
	}
	
	/**
	 * Edges count as overlap, so two boxes that share only a border intersect.
	 */
	public static boolean intersects(Region r1, Region r2) {
		return r1.xpos() <= r2.endxpos() && r1.endxpos() >= r2.xpos() &&
			r1.ypos() <= r2.endypos() && r1.endypos() >= r2.ypos();
	}
	
	/**
	 * True when test lies entirely within the first argument, edges included.
	 */
	public static boolean contains(Region inner, Region test) {
		return test.xpos() >= inner.xpos() && test.endxpos() <= inner.endxpos() &&
			test.ypos() >= inner.ypos() && test.endypos() <= inner.endypos(); 
	}
	
	/**
	 * True when the two boxes overlap but outer does not lie within test.
	 */
	public static boolean spans(Region outer, Region test) {
		return intersects(outer, test) && !contains(test, outer);
	}
	
	/**
	 * spatialMatch is asked of Nodes, to decide whether to descend, and of leaf entries. isTrueFor
	 * is asked only of leaf entries. The subclasses answer intersection for Nodes so that no
	 * subtree that could hold a match is skipped.
	 */
	public static class Conditional {
		public static final Conditional ALWAYS_TRUE = new Conditional();
		
		public boolean isTrueFor(Region r) { return true; }
		public boolean spatialMatch(Region r) { return true; }
	}
	
	public static class SpanningConditional extends Conditional {
		private final Region r;
		public SpanningConditional(Region r) { this.r = r; }
		public boolean spatialMatch(Region other) {
			return other instanceof Node ? RTree.intersects(r, other) : RTree.spans(r, other); 
		}
	}
	
	public static class SpatialEqualityConditional extends Conditional {
		private final Region r;
		private final float tolerance;
		public SpatialEqualityConditional(Region r, float tolerance) {
			this.r = r;
			this.tolerance = tolerance;
		}
		public SpatialEqualityConditional(Region r) {
			this(r, 0f);
		}
		public boolean spatialMatch(Region other) {
			return other instanceof Node ? RTree.intersects(r, other) : RTree.fuzzyEquals(other, r, tolerance);
		}
	}
	
	public static class FuzzyContainmentConditional extends Conditional {
		private final Region r;
		public FuzzyContainmentConditional(Region r) { this.r = r; }
		public boolean spatialMatch(Region other) {
			return other instanceof Node ? RTree.intersects(r, other) : RTree.fuzzyContains(r, other);
		}
	}
	
	public static class ContainmentConditional extends Conditional {
		private final Region r;
		public ContainmentConditional(Region r) { this.r = r; }
		public boolean spatialMatch(Region other) {
			return other instanceof Node ? RTree.intersects(r, other) : RTree.contains(r, other);
		}
	}

	public static class IntersectionConditional extends Conditional {
		private final Region r;
		public IntersectionConditional(Region r) { this.r = r; }
		public boolean spatialMatch(Region other) {
			return RTree.intersects(r, other);
		}
	}
	
	private static class SplitImpl {
		/**
		 * Chooses as seeds the pair whose shared bounding box wastes the most area beyond their
		 * own two areas. Index 2 is removed first so that, when it is the larger index, index 1
		 * still refers to the same region.
		 */
		public void pickSeeds(RegionList regions, Node n1, Node n2) {
			int count = regions.size();
			float maxInefficiency = Float.NEGATIVE_INFINITY;
			int maxInefficientIndex1 = 0, maxInefficientIndex2 = 0;
			for (int i = 0, is = count - 1; i < is; i++) {
				Region r1 = regions.get(i);
				for (int j = 1, js = count; j < js; j++) {
					Region r2 = regions.get(j);
					float area = enlargedArea(r1, r2) - r1.area() - r2.area();
					if (area > maxInefficiency) {
						maxInefficiency = area;
						maxInefficientIndex1 = i;
						maxInefficientIndex2 = j;
					}
				}
			}
			if (maxInefficientIndex1 == 0 && maxInefficientIndex2 == 0) {
				throw new IllegalStateException("Could not find seeds from list of size ["+regions.size()+"]");
			}
			n2.addChild(regions.remove(maxInefficientIndex2));
			n1.addChild(regions.remove(maxInefficientIndex1));
		}
	
		/**
		 * Chooses the entry whose enlargement cost differs most between the two groups and gives
		 * it to the group that grows less. A tie goes to the group with the smaller area, and when
		 * the areas are also equal, to n2.
		 */
		public void pickNext(RegionList regions, Node n1, Node n2) {
			int count = regions.size();
			float maxDelta = Float.NEGATIVE_INFINITY;
			float en1Area = 0, en2Area = 0;
			int maxDeltaIndex = 0;
			for (int i = 0, is = count; i < is; i++) {
				Region r = regions.get(i);
				float en1 = enlargedArea(r, n1) - n1.area();
				float en2 = enlargedArea(r, n2) - n2.area();
				
				float delta = Math.abs(en1 - en2);
				if (delta > maxDelta) {
					maxDelta = delta;
					en1Area = en1;
					en2Area = en2;
					maxDeltaIndex = i;
				}
			}
			Node n = en1Area < en2Area ? n1 : (en1Area > en2Area ? n2 : 
				(n1.area() < n2.area() ? n1 : n2));
			n.addChild(regions.remove(maxDeltaIndex));
		}
	}
	
	private static class LinearSplitImpl extends SplitImpl {
		/**
		 * Along each axis, finds the region with the highest start and the one with the lowest
		 * end. The axis whose gap between these is wider wins. The larger index is removed first
		 * so that the smaller one stays valid.
		 */
		public void pickSeeds(RegionList regions, Node n1, Node n2) {
			int count = regions.size();
			float lowestX = Float.POSITIVE_INFINITY; // lower right pt, along x axis, of left-most rect
			float lowestY = Float.POSITIVE_INFINITY; // lower right pt, along y axis, of up-most rect
			float highestX = Float.NEGATIVE_INFINITY; // upper left pt, along x axis, of right-most rect
			float highestY = Float.NEGATIVE_INFINITY; // upper left pt, along y axis, of down-most rect
			int lowestXIndex = 0;
			int lowestYIndex = 0;
			int highestXIndex = 0;
			int highestYIndex = 0;
			
			for (int i = 0; i < count; i++) {
				Region r = regions.get(i);
				if (r.xpos() > highestX) {
					highestX = r.xpos();
					highestXIndex = i;
				}
				if (r.endxpos() < lowestX) {
					lowestX = r.endxpos();
					lowestXIndex = i;
				}
				if (r.ypos() > highestY) {
					highestY = r.ypos();
					highestYIndex = i;
				}
				if (r.endypos() < lowestY) {
					lowestY = r.endypos();
					lowestYIndex = i;
				}
			}
			float xWidth = highestX - lowestX;
			float yWidth = highestY - lowestY;
			int first;
			int second;
			if (xWidth > yWidth) {
				// One region is the extreme on both sides of the chosen axis: another region is
				// paired with it.
				if (highestXIndex == lowestXIndex) {
					lowestXIndex = highestXIndex == 0 ? 1 : 0;
				}
				if (highestXIndex < lowestXIndex) {
					first = highestXIndex;
					second = lowestXIndex;
				} else {
					first = lowestXIndex;
					second = highestXIndex;
				}
			} else {
				if (highestYIndex == lowestYIndex) {
					lowestYIndex = highestYIndex == 0 ? 1 : 0;
				}
				if (highestYIndex < lowestYIndex) {
					first = highestYIndex;
					second = lowestYIndex;
				} else {
					first = lowestYIndex;
					second = highestYIndex;
				}
			}
				
			n1.addChild(regions.remove(second));
			n2.addChild(regions.remove(first));
		}
	
		/**
		 * Takes the last entry, with no search, and gives it to the group needing less
		 * enlargement, using the same tie-breaking as the quadratic version.
		 */
		public void pickNext(RegionList regions, Node n1, Node n2) {
			int count = regions.size();
			float en1Area, en2Area;
			Region r = regions.remove(count - 1);
			en1Area = enlargedArea(r, n1) - n1.area();
			en2Area = enlargedArea(r, n2) - n2.area();
			Node n = en1Area < en2Area ? n1 : (en1Area > en2Area ? n2 : 
				(n1.area() < n2.area() ? n1 : n2));
			n.addChild(r);
		}
	}
	
	private static class MarginLengthSplitImpl extends SplitImpl {
		
		/**
		 * Over all entries and both groups, picks the single entry and group with the smallest
		 * combined perimeter. When an entry scores equally for both groups, it is compared as a
		 * candidate for n2. Seed picking is inherited from the quadratic split.
		 */
		public void pickNext(RegionList regions, Node n1, Node n2) {
			int count = regions.size();
			float chosenLength = Float.POSITIVE_INFINITY;
			int chosenIndex = 0;
			Node chosen = n1;
			for (int i = 0, is = count; i < is; i++) {
				Region r = regions.get(i);
				float mlen1 = marginLength(r, n1);
				float mlen2 = marginLength(r, n2);
				if (mlen1 < mlen2) {
					if (mlen1 < chosenLength) {
						chosenLength = mlen1;
						chosenIndex = i;
						chosen = n1;
					}
				} else if (mlen2 < chosenLength) {
					chosenLength = mlen2;
					chosenIndex = i;
					chosen = n2;
				}
			}
			chosen.addChild(regions.remove(chosenIndex));
		}
		
		/**
		 * Perimeter of the box covering both regions. For example, 0..2 by 0..1 and 1..4 by 0..3
		 * give 2*4 + 2*3 = 14.
		 */
		private static float marginLength(Region r1, Region r2) {
			return 2f * (Math.max(r1.endxpos(), r2.endxpos()) - Math.min(r1.xpos(), r2.xpos())) +
				2f * (Math.max(r1.endypos(), r2.endypos()) - Math.min(r1.ypos(), r2.ypos()));
		}
	}
	
	/**
	 * Internal tree node whose own RectImpl bounds cover its children. Leaf nodes hold the stored
	 * Regions, and other nodes hold child Nodes.
	 */
	public static class Node extends RectImpl {
		Node parentNode;
		private final RegionList children;
		private final boolean leaf;
		
		Node(boolean leaf) {
			this.leaf = leaf;
			children = new RegionList();
		}
		Node(Node cpy, Node parent) {
			parentNode = parent;
			leaf = cpy.leaf;
			initBounds(cpy);
			if (leaf) {
				children = new RegionList(cpy.children);
			} else {
				children = new RegionList(cpy.children.size());
				for (int i = 0, is = cpy.children.size(); i < is; i++) {
					children.add(new Node((Node) cpy.children.get(i), this));
				}
			}
		}
		
		/**
		 * The first child sets the bounds and later children only widen them. Adopting a Node also
		 * relinks its parent.
		 */
		void addChild(Region child) {
			if (children.size() == 0) initBounds(child);
			else expandBounds(child);
			children.add(child);
			if (child instanceof Node) ((Node) child).parentNode = this;
		}
		
		/**
		 * Leaves the bounds unchanged, so callers recompute them where needed, as condenseTree
		 * does.
		 */
		public void removeChild(int index) {
			children.remove(index);
		}
		
		void addChildrenTo(RegionList list) {
			list.addAll(children);
		}
		
		void clearChildren() {
			children.clear();
		}
		
		public int size() {
			return children.size();
		}
		
		public Region get(int i) {
			return children.get(i);
		}
		
		public Node parent() {
			return parentNode;
		}
		
		void initBounds(Region r) {
			x = r.xpos();
			y = r.ypos();
			x2 = r.endxpos();
			y2 = r.endypos();
		}
		
		void expandBounds(Region r) {
			x2 = Math.max(r.endxpos(), x2);
			y2 = Math.max(r.endypos(), y2);
			x = Math.min(x, r.xpos());
			y = Math.min(y, r.ypos());
		}
		
		public boolean isLeaf() {
			return leaf;
		}
	}
	
	/**
	 * Depth-first cursor over matching leaf entries. path stacks the child index taken at each
	 * level from the root to the current leaf, and index is the next slot in that leaf. The next
	 * match is always fetched ahead, so hasNext only tests next.
	 */
	public static class Itr implements Iterator {
		private Node node;
		private int index;
		private IntList path = new IntList();
		private final Conditional conditional;
		private final RTree tree;
		private Region next;
		private Region last;
		private Node lastNode;
		private int lastIndex;
		
		private Itr(RTree tree, Conditional cond) {
			conditional = cond;
			this.tree = tree;
			// An empty tree, or a root that fails spatialMatch, leaves next null, so the iterator
			// reports no elements.
			if (tree.root == null || tree.size() == 0) return;
			if (cond.spatialMatch(tree.root)) {
				node = tree.root.isLeaf() ? tree.root : descend(tree.root, -1);
				if (node != null) {
					index = 0;
					advance();
				}
			}
		}
		
		public List toList() {
			List ret = new ArrayList();
			fillList(ret);
			return ret;
		}
		
		public int fillList(List target) {
			int i = 0;
			while (hasNext()) {
				target.add(next());
				i++;
			}
			return i;
		}
		
		/**
		 * Widens the leaf that held the last returned entry and then propagates the new bounds to
		 * the root. Fails if nothing has been returned yet.
		 */
		public void updatePrevNodeExpansion(Region reg) {
			if (lastNode == null) {
				throw new IllegalStateException("No previous node to update bounds on");
			}
			lastNode.expandBounds(reg);
			tree.adjustTree(lastNode, null);
		}
		
		public boolean hasNext() {
			return next != null;
		}
		
		/**
		 * Before searching, records the entry about to be returned and its position; index - 1 is
		 * its slot because index was incremented after the fetch. The search then scans the rest
		 * of the current leaf and, once the leaf is exhausted, moves on to the next matching leaf.
		 */
		private boolean advance() {
			last = next;
			lastNode = node;
			lastIndex = index - 1;
			if (node == null) {
				next = null;
				return false;
			}
			next = null;
			for (;;) {
				if (index < node.size()) {
					next = node.get(index++);
					if (!conditional.isTrueFor(next) ||
					!conditional.spatialMatch(next)) {
						next = null;
						continue;
					}
				}
				if (next != null) return true;
				node = ascend();
				index = 0;
				if (node == null) return false;
			}
		}
		
		public Region nextRegion() {
			if (next == null) throw new NoSuchElementException();
			advance();
			return last;
		}
		
		public Object next() {
			return nextRegion();
		}
		
		/**
		 * Deletes the last returned entry from its leaf. When that slot comes before the cursor in
		 * the same leaf, index is stepped back so that the entry that shifted into the slot is not
		 * skipped.
		 */
		public void remove() {
			if (last == null) throw new IllegalStateException(
				"Previous returned Region already removed.");
			tree.removeEntry(lastNode, lastIndex, last);
			if (node == lastNode && lastIndex < index) index--;
			last = null;
		}
		
		/**
		 * Scans n's children after position ret and records each candidate index on path,
		 * returning the first matching leaf found depth first. A branch that yields nothing has
		 * its index popped. Passing -1 starts the scan at child 0.
		 */
		private Node descend(Node n, int ret) {
			while (++ret < n.size()) {
				Node child = (Node) n.get(ret);
				if (conditional.spatialMatch(child)) {
					path.add(ret);
					if (child.isLeaf()) return child;
					if ((child = descend(child, -1)) != null) return child;
					path.pop();
				}
			}
			return null;
		}
		
		/**
		 * Climbs to the parent and resumes scanning after the index of the subtree just finished.
		 * This repeats upward until a leaf is found or path runs out.
		 */
		private Node ascend() {
			if (node == null) return null;
			Node n = node;
			Node found;
			do {
				n = n.parent();
				if (n == null) return null;
				found = descend(n, path.pop());
			} while (found == null && path.size() > 0);
			return found;
		}
	}
}
