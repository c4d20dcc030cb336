/*
 * Holds a block of text lines kept in comparator order plus nested child blocks, and tracks a
 * bounding region that grows as either is added. A clip rectangle, when given, fixes the bounds,
 * so later additions and both bounds updates leave them alone. addLine inserts by the comparator
 * and keeps cached first and last lines, which getFirstLine and getLastLine use before they
 * descend into children. crop, collectLines and countAllLines walk the child tree recursively,
 * casting each child to BlockContainer, and write hands the whole block to LayoutUtil between
 * startBlock and endBlock.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BlockContainer implements Block {

  private static final Log log = LoggingRegistry.getLog(BlockContainer.class);
  private static final boolean debugOn = log.isDebugEnabled();

  private static final int HAS_CHILDREN = 1 << 1;

  private static final BlockList emptyChildren = new BlockList();

  /**
   * Placeholder corners, replaced by the clip when one is given; see recomputeBounds.
   */
  private Region bounds = new Rectangle(
    2.1474836E9f, 2.1474836E9f,
    -2.1474836E9f, -2.1474836E9f, true);

  protected Rectangle clip;
  protected final Comparator<Region> comparator;

  /**
   * Bit set read by hasFlag and leafCount; HAS_CHILDREN is set when children are added, and no
   * method here clears it.
   */
  private int flags;
  protected ArrayList<AbstractTextLine> lines;
  protected BlockList children;

  /**
   * Cached extremes of lines under the comparator, consulted only while lines is non-empty.
   */
  private AbstractTextLine firstLineCache, lastLineCache;

  /**
   * The line becomes the only entry of lines, and both caches point at it.
   */
  protected BlockContainer(Line parent, Comparator comparator) {
    this(comparator, null);
    addLine(parent);
  }

  protected BlockContainer(Comparator comparator) {
    this(comparator, null);
  }

  /**
   * With a clip, bounds become the clip itself and stay fixed, since expandBounds and both bounds
   * updates skip clipped blocks.
   */
  protected BlockContainer(Comparator comparator, Rectangle clip) {
    lines = new ArrayList<AbstractTextLine>(16);
    children = new BlockList(16);
    this.comparator = comparator;
    if (clip != null) {
      flags = 1;
      this.clip = clip;
      bounds = clip;
    }
  }

  /**
   * Shares foo's clip, bounds, flags and caches; copying adds the same line and child objects, not
   * copies of them.
   */
  protected BlockContainer(BlockContainer foo, boolean copyLines, boolean copyChildren) {
    this(foo.comparator, foo.clip);
    bounds = foo.bounds;
    flags = foo.flags;
    firstLineCache = foo.firstLineCache;
    lastLineCache = foo.lastLineCache;
    if (copyLines)
      lines.addAll(foo.lines);
    if (copyChildren)
      children.addChildren(foo.children);
  }

  public Region bounds() {
    return bounds;
  }

  public float xpos() {
    return bounds.xpos();
  }

  public float endxpos() {
    return bounds.endxpos();
  }

  public float ypos() {
    return bounds.ypos();
  }

  public float endypos() {
    return bounds.endypos();
  }

  public float width() {
    return bounds.width();
  }

  public float height() {
    return bounds.height();
  }

  public float area() {
    return bounds.area();
  }

  public Comparator getComparator() {
    return comparator;
  }

  public final List<AbstractTextLine> getLines() {
    return Collections.unmodifiableList(lines);
  }

  public final Line getLine(int index) {
    return lines.get(index);
  }

  public final Rectangle getClip() {
    return clip;
  }

  public final Block removeChild(int index) {
    return children.removeChild(index);
  }

  public final int getChildCnt() {
    return children.size();
  }

  public final Block getChild(int index) {
    return children.getChild(index);
  }

  /**
   * When the block has children, only their lines are gathered, recursively; this block's own
   * lines are added only when it has none.
   */
  public void collectLines(Collection col) {
    if (getChildCnt() > 0) {
      for (int i = 0, max = getChildCnt(); i < max; ++i) {
        ((BlockContainer) getChild(i)).collectLines(col);
      }
    } else {
      for (int i = 0, max = lines.size(); i < max; ++i) {
        col.add(lines.get(i));
      }
    }
  }

  /**
   * With no own lines, the search walks children from first to last and returns the first non-null
   * result, or null when there are neither lines nor children.
   */
  public final AbstractTextLine getFirstLine() {
    if (lines.size() > 0 && firstLineCache != null) {
      return firstLineCache;
    }
    if (children.size() > 0) {
      AbstractTextLine l = null;
      int i = 0;
      int max = children.size();
      while (i < max && l == null) {
        l = ((BlockContainer) children.getChild(i)).getFirstLine();
        ++i;
      }
      return l;
    }
    return null;
  }

  public AbstractTextLine getLastLine() {
    if (lines.size() > 0 && lastLineCache != null) {
      return lastLineCache;
    }
    if (children.size() > 0) {
      AbstractTextLine l = null;
      int i = children.size() - 1;
      while (i > -1 && l == null) {
        l = ((BlockContainer) children.getChild(i)).getLastLine();
        --i;
      }
      return l;
    }
    return null;
  }

  public int getLineCnt() {
    return lines.size();
  }

  /**
   * Same rule as collectLines: a parent counts its children's lines, not its own.
   */
  public int countAllLines() {
    if (getChildCnt() > 0) {
      int cnt = 0;
      for (int i = 0, max = getChildCnt(); i < max; ++i) {
        cnt += ((BlockContainer) getChild(i)).countAllLines();
      }
      return cnt;
    }
    return getLineCnt();
  }

  // package-private access
  BlockList getChildren() {
    return children;
  }
  // package-private access
  void setChildren(BlockList children) {
    this.children = children;
    // The flag is only ever set here, so replacing the children with an empty list keeps a flag
    // set earlier.
    if (children.size() > 0)
      flags |= HAS_CHILDREN;
  }

  public float getLeading() {
    return 10f;
  }

  public void onFinish() {
  }

  public void addChild(Block child) {
    children.addChild(child);
    expandBounds(child.bounds());
    flags |= HAS_CHILDREN;
  }

  /**
   * Walks parent's children from last to first, so they are appended in reverse order; destructive
   * empties parent afterwards.
   */
  public void addAllChildren(BlockParent parent, boolean destructive) {
    for (int i = parent.getChildCnt() - 1; i > -1; --i) {
      addChild(parent.getChild(i));
    }
    if (destructive) {
      parent.removeAllChildren();
    }
  }

  /**
   * Bounds and the HAS_CHILDREN flag stay as they were.
   */
  public void removeAllChildren() {
    children.clear();
  }

  public void clearAll() {
    lines.clear();
    // The caches are dropped along with the lines; children and bounds are untouched.
    firstLineCache = lastLineCache = null;
  }

  public Line removeLine(int index) {
    // Bounds are not updated for the removed line.
    AbstractTextLine removed = lines.remove(index);
    // If the removed line was a cached extreme, the cache moves to the list's new first or last
    // entry, or to null when the list is empty.
    if (removed == firstLineCache)
      firstLineCache = lines.isEmpty() ? null : lines.get(0);
    if (removed == lastLineCache)
      lastLineCache = lines.isEmpty() ? null : lines.get(lines.size() - 1);
    return removed;
  }

  public void addLine(Line line) {
    insertSorted(lines, (AbstractTextLine) line, comparator);
    expandBounds(line.bounds());
    // Only an exact -1 or 1 from the comparator replaces a cache, so a line equal to the current
    // first or last leaves the cache unchanged.
    if (firstLineCache == null
      || (comparator.compare(line.bounds(), firstLineCache.bounds()) == -1)) {
      firstLineCache = (AbstractTextLine) line;
    }
    if (lastLineCache == null
      || (comparator.compare(line.bounds(), lastLineCache.bounds()) == 1)) {
      lastLineCache = (AbstractTextLine) line;
    }
  }

  void addLinesFrom(BlockContainer bc) {
    for (int i = 0, len = bc.getLineCnt(); i < len; ++i) {
      addLine(bc.getLine(i));
    }
  }

  public void copyChildrenInto(BlockList childList, int insertIndex) {
    int index = insertIndex;
    for (int i = 0, max = getChildCnt(); i < max; ++i) {
      childList.addChild(index++, getChild(i));
    }
  }

  /**
   * Adds to the current bounds without resetting them first, so bounds can only grow; each line's
   * own bounds are rebuilt before it is added.
   */
  void updateBounds() {
    if (isClipped())
      return;
    for (AbstractTextLine line : lines) {
      line.recomputeBounds();
      expandBounds(line.bounds());
    }
    for (Block child : (List<Block>) children.asList()) {
      expandBounds(child.bounds());
    }
  }

  /**
   * Like updateBounds, but starting from the placeholder corners, so bounds can also shrink and
   * move (after the units were moved, see LayoutUtil.applyOffsets).
   */
  void recomputeBounds() {
    if (isClipped())
      return;
    bounds = new Rectangle(
      2.1474836E9f, 2.1474836E9f,
      -2.1474836E9f, -2.1474836E9f, true);
    updateBounds();
  }

  void expandBounds(Region cr) {
    if (!isClipped())
      bounds = Rectangle.union(bounds, cr);
  }

  int leafCount() {
    if (isClipped())
      return 0;
    // hasFlag needs every bit of the mask to be set, not just one, for this to return 0.
    if (hasFlag(4098))
      return 0;
    return 1;
  }

  boolean bothLeaves(BlockContainer child) {
    if (1 == child.leafCount() && 1 == leafCount())
      return true;
    return false;
  }

  public final boolean isColumnBlock() {
    return this instanceof RotatedBlockContainer;
  }

  public final boolean isClipped() {
    return clip != null;
  }

  public final void addFlags(int flags) {
    this.flags |= flags;
  }

  public final boolean hasFlag(int f) {
    return (flags & f) == f;
  }

  public void pipe(OutputHandler handler) {
    write(handler, IntPair.UNBOUNDED);
  }

  public void write(OutputHandler handler, IntPair opts) {
    handler.startBlock(this);
    try {
      LayoutUtil.write(this, handler, opts);
    } finally {
      handler.endBlock(this);
    }
  }

  private String dump(String indent) {
    StringBuilder buf = new StringBuilder(indent);
    buf.append(getClass().getName() + " (enclosed:" + isClipped()
      + ", t" + flags + ", bounds:" + bounds() + " ):\n");
    for (int i = 0, max = lines.size(); i < max; ++i) {
      buf.append(indent).append(lines.get(i)).append('\n');
    }
    final String myIndent = indent + "    |";
    for (int j = 0, childMax = children.size(); j < childMax; ++j) {
      buf.append(((BlockContainer) children.getChild(j)).dump(myIndent));
    }
    return buf.toString();
  }

  @Override
  public String toString() {
    return dump("");
  }

  public final void sortChildren(Comparator comp) {
    children.sortChildren(comp);
  }

  /**
   * Scans for the first entry that compares greater than l and inserts l before it; on an equal
   * entry, l goes right after that entry, and results other than 0 or 1 are passed over. Example
   * with keys [1,3]: key 2 meets 3 at index 1 and lands there; key 3 meets the equal 3 and is
   * appended at index 2.
   */
  private static int insertSorted(
    ArrayList<AbstractTextLine> list, AbstractTextLine l, Comparator<Region> comp) {
    final int listMax = list.size();
    for (int i = 0; i < listMax; ++i) {
      switch (comp.compare(list.get(i).bounds(), l.bounds())) {
        case 0:
          if (i + 1 < listMax) {
            list.add(i + 1, l);
            return i + 1;
          }
          list.add(l);
          return listMax;
        case 1:
          list.add(i, l);
          return i;
      }
    }
    list.add(l);
    return list.size() - 1;
  }

  /**
   * A block wholly inside r is returned as it is, not copied; a block that misses r yields an
   * empty one from createEmpty.
   */
  public Block crop(Region r) {
    if (Rectangle.contains(r, bounds))
      return this;
    if (Rectangle.intersects(r, bounds)) {
      BlockContainer bc = createEmpty();
      for (int i = 0, max = lines.size(); i < max; ++i) {
        if (Rectangle.intersects(lines.get(i).bounds(), r)) {
          Line l = lines.get(i).cropTo(r);
          // Lines left with no units after cropping are dropped.
          if (l.getTextUnitCnt() > 0)
            bc.addLine(l);
        }
      }
      for (int j = 0, jMax = children.size(); j < jMax; ++j) {
        if (Rectangle.intersects(children.getChild(j).bounds(), r)) {
          Block kid = ((BlockContainer) children.getChild(j)).crop(r);
          // Cropped children that end up with neither lines nor children are left out.
          if (((BlockContainer) kid).getLineCnt() > 0 || ((BlockContainer) kid).getChildCnt() > 0) {
            bc.addChild((BlockContainer) kid);
          }
        }
      }
      return bc;
    }
    return createEmpty();
  }

  protected abstract BlockContainer createEmpty();

}
