/*
 * Table block that groups its child blocks into rows and orders the cells within them. buildRows
 * runs on the first call to getRowCnt or getRow, and its result is cached in rows: children are
 * walked in stored order, a new row starts when a block moves left or stops overlapping the last
 * one vertically, and tall blocks are then added to every row they overlap. readOrderCells
 * rearranges the children themselves, sorting them by readOrder and then pruning and cell-sorting
 * each run of blocks whose bottom edges line up. Row keeps its blocks in a set ordered by
 * hashCode.
 */
package com.jallavan.pdf.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Table block that builds its rows on first access and caches them.
 */
public class TableImpl extends HorizontalTextBlock implements Table {

  /**
   * Orders objects by hashCode alone, so two different blocks with the same hash compare as equal
   * and a TreeSet keeps only the first.
   */
  private static Comparator hashOrder = new Comparator() {
    public int compare(Object o1, Object o2) {
      int i1 = o1.hashCode();
      int i2 = o2.hashCode();
      if (i1 == i2)
        return 0;
      return i1 < i2 ? -1 : 1;
    }
  };
  private final Comparator readOrder;
  private final Comparator cellOrder;
  private List rows;

  public TableImpl(Comparator rowOrder, Comparator readOrder, Comparator cellOrder) {
    super(rowOrder);
    this.readOrder = readOrder;
    this.cellOrder = cellOrder;
  }

  protected BaseBlockImpl emptyInstance() {
    return new TableImpl(orderingSpec, readOrder, cellOrder);
  }

  public int getRowCnt() {
    if (rows == null) {
      rows = buildRows();
    }
    return rows.size();
  }

  public BlockParent getRow(int id) {
    if (rows == null) {
      rows = buildRows();
    }
    return (BlockParent) rows.get(id);
  }

  public int canMerge() {
    return 0;
  }

  public boolean canMerge(BaseBlockImpl b2) {
    return false;
  }

  public void addChild(Block block) {
    ((BaseBlockImpl) block).addType(4098);
    super.addChild(block);
  }

  /**
   * Each row prints as its children's output in brackets, separated by commas; deleteCharAt
   * removes the comma after the last child.
   */
  public String _toString() throws IOException {
    int cnt = getRowCnt();
    StringBuffer sb = new StringBuffer(1024);
    for (int i = 0; i < cnt; i++) {
      BlockParent row = getRow(i);
      sb.append('[');
      int c2 = row.getChildCnt();
      for (int j = 0; j < c2; j++) {
        sb.append(((BaseBlockImpl) row.getChild(j))._getOutput());
        sb.append(",");
      }
      sb.deleteCharAt(sb.length() - 1);
      sb.append("]\n");
    }
    return sb.toString();
  }

  private List buildRows() {
    List rlist = new ArrayList(32);
    Row currentRow = null;
    BaseBlockImpl nd2, nd1 = null;
    float minheight = Integer.MAX_VALUE;
    int cnt = getChildCnt();
    for (int i = 0; i < cnt; i++) {
      nd2 = (BaseBlockImpl) getChild(i);
      minheight = Math.min(minheight, nd2.height());
      // A new row starts on the first block, when x moves left of the previous block, or when the
      // two do not overlap vertically.
      if (nd1 == null || nd2.xpos() < nd1.xpos() || !overlapsRow(nd1, nd2)) {
        nd1 = nd2;
        currentRow = new Row(nd1);
        rlist.add(currentRow);
      } else {
        // When two blocks share an x and one has no first line, the block without lines loses: a
        // new lineless block is skipped, otherwise it replaces the previous block in the row.
        if (nd1 != null && nd2.xpos() == nd1.xpos() && (nd2.getFirstLine() == null || nd1.getFirstLine() == null)) {
          if (nd2.getFirstLine() == null) {
            continue;
          }
          currentRow.removeBlock(nd1);
        }
        currentRow.addBlock(nd2);
        nd1 = nd2;
      }
    }
    cnt = rlist.size();
    if (cnt == 0)
      return rlist;
    // Blocks more than a quarter taller than the shortest child count as tall, e.g. shortest 12
    // gives a threshold of 15; a tall block joins every row whose shortest block it overlaps, so
    // it may appear in several rows.
    minheight *= 1.25;
    //
    // now, assign tall blocks to rows they belong to
    //
    int bCnt = getChildCnt();
    for (int i = 0; i < bCnt; i++) {
      nd2 = (BaseBlockImpl) getChild(i);
      if (nd2.height() > minheight) {
        for (int j = 0; j < cnt; j++) {
          Row row = (Row) rlist.get(j);
          if (overlapsRow(nd2, row.getShortest())) {
            row.addBlock(nd2);
          }
        }
      }
    }
    List rows = new ArrayList(rlist.size());
    for (int i = 0; i < cnt; i++) {
      // Each row becomes a BlockList sorted into cell order, and these lists are what gets cached.
      BlockList bl = new BlockList(((Row) rlist.get(i)).getBlocks());
      bl.sortChildren(cellOrder);
      rows.add(bl);
    }
    return rows;
  }

  /**
   * Sorts the children into reading order, then prunes and sorts the cells of each table row.
   */
  public void readOrderCells() {
    sortChildren(readOrder);

    Block rowStart = null;
    Block lastInRow = null;
    int reflowBegin = 0;
    int child_cnt = getChildCnt();
    for (int i = 0; i < child_cnt; i++) {
      Block child = getChild(i);
      if (rowStart == null) {
        lastInRow = child;
        rowStart = child;
        reflowBegin = i;
      }
      else if (!isOnSameTableRow(lastInRow, child)) {
        if (i > reflowBegin + 1) {
          // Pruning can remove children, so i moves to the returned end, which is the first child
          // of the next group, and the count is read again.
          i = pruneAndSort(reflowBegin, i);
          child_cnt = getChildCnt();
        }
        rowStart = lastInRow = getChild(i);
        reflowBegin = i;
      }
      else {
        lastInRow = child;
      }
    }
    // The last group is handled after the loop only if it has at least two children.
    if (reflowBegin < getChildCnt() - 1) {
      pruneAndSort(reflowBegin, getChildCnt());
    }
  }

  /**
   * Within begin to end, a child with no children and no lines is dropped if it overlaps any
   * non-empty sibling by more than a tenth of that sibling's bounding area, e.g. over 20 for an
   * area of 200. The decrements keep i on the item that slid into place, and the new end is
   * returned.
   */
  private int pruneAndSort(int begin, int end) {
    Block b3;
    for (int i = begin; i < end; i++) {
      b3 = childBlocks.getChild(i);
      if (b3.getChildCnt() == 0 && b3.getLineCnt() == 0) {
        BaseBlockImpl b2;
        for (int j = begin; j < end; j++) {
          if (j == i) continue;
          b2 = (BaseBlockImpl) childBlocks.getChild(j);
          if (b2.getChildCnt() > 0 || b2.getLineCnt() > 0) {
            float ovarea = RectImpl.calcOverlapArea(b3, b2);
            if (ovarea > b2.getBoundingRectangle().area() * .1f) {
              childBlocks.removeChild(i);
              i--;
              end--;
              break;
            }
          }
        }
      }
    }
    childBlocks.sortChildren(begin, end, cellOrder);
    return end;
  }

  /**
   * Rows overlap when the bottom edges are equal or the vertical spans share at least 4 units.
   */
  private static boolean overlapsRow(Block b1, Block b2) {
    return b1.endypos() == b2.endypos() ||
        BlockLayout.calcOverlap(b1.ypos(), b1.endypos(), b2.ypos(), b2.endypos()) >= 4f;
  }

  public static boolean isOnSameTableRow(Block b1, Block b2) {
    return b1.endypos() == b2.endypos() ||
        Math.abs(b1.endypos() - b2.endypos()) <= 4f;
  }

  static Comparator moveLinesToChild() {
    return hashOrder;
  }

  /**
   * Tracks its blocks in hashCode order and remembers the shortest one, which buildRows uses to
   * test tall blocks.
   */
  private class Row {
    private final TreeSet blocks;
    private Block shortest;
    private final TableImpl table;

    public Row(Block firstBlock) {
      this.table = TableImpl.this;
      this.blocks = new TreeSet(TableImpl.moveLinesToChild());
      blocks.add(firstBlock);
      shortest = firstBlock;
    }

    public boolean removeBlock(Block b) {
      return blocks.remove(b);
    }

    public boolean addBlock(Block b) {
      // Strict comparison, so on equal heights the block already held stays the shortest.
      if (b.height() < shortest.height()) {
        shortest = b;
      }
      return blocks.add(b);
    }

    public Block getShortest() {
      return shortest;
    }

    public TreeSet getBlocks() {
      return blocks;
    }
  }
}
