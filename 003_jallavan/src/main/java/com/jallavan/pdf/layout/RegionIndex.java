/*
 * Sparse grid that maps regions and lines into cells of 18 units and counts how many land in each
 * cell. A region is entered only along the border cells of its cell box, a line along its single
 * row or column. When a cell already holds its capacity of 18, the regions gathered there plus the
 * new one are handed to BlockLayout.removeLines and the cell is marked invalid, and every later
 * add that touches it reports false. The boolean results therefore say whether any touched cell
 * overflowed.
 */
package com.jallavan.pdf.layout;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * useful for sparse indexing of regions by 2D coordinate, check/test by grid coordinate pair.
 */
class RegionIndex {
  /**
   * Keys are CoordinateKey cells, values are Bucket objects, and only cells that were touched get
   * an entry.
   */
  private final HashMap buckets;
  private final int cellSize;
  private final int bucketCapacity;

  private RegionIndex(int cellSize, int bucketCapacity) {
    buckets = new HashMap();
    this.cellSize = cellSize;
    this.bucketCapacity = bucketCapacity;
  }

  public RegionIndex() {
    this(18, 18);
  }

  public boolean addRegion(RectImpl r, BlockLayout layout) {
    return addRegionCells(r, layout, cellX(r), cellY(r), cellWidth(r), cellHeight(r));
  }

  /**
   * Add region to the grid cells along the border of the given cell bounds
   * @param r the region to add
   * cellx, celly, cellwidth and cellheight are given in grid cells
   */
  private boolean addRegionCells(Region r, BlockLayout layout, int cellx, int celly, int cellwidth, int cellheight) {
    // For a non-zero box only the border cells are indexed, not the interior. For example, width 2
    // and height 3 from (0,0) fill rows 0 and 3 for x 0..2, and columns 0 and 2 for y 1..2. The &&
    // stops at the first run that overflows.
    if (cellwidth == 0 && cellheight == 0) {
      return addToCell(r, layout, new CoordinateKey(cellx, celly));
    } else if (cellwidth == 0) {
      return addVerticalRun(r, layout, cellx, celly, cellheight);
    } else if (cellheight == 0) {
      return addHorizontalRun(r, layout, cellx, celly, cellwidth);
    } else {
      // Height 1 gives cellheight - 2 = -1, so both vertical loops run from celly + 1 to celly and
      // add nothing, because the two rows already cover it; height 2 adds one cell per side.
      return addHorizontalRun(r, layout, cellx, celly, cellwidth) &&
          addHorizontalRun(r, layout, cellx, celly + cellheight, cellwidth) &&
          addVerticalRun(r, layout, cellx, celly + 1, cellheight - 2) &&
          addVerticalRun(r, layout, cellx + cellwidth, celly + 1, cellheight - 2);
    }
  }

  /**
   * A new cell starts a bucket with this region. If the bucket is full or was invalidated,
   * checkAdd fails, and on the first overflow the region is added to the list, the whole list goes
   * to removeLines, and the bucket is invalidated so later overflows skip removeLines.
   */
  private boolean addToCell(Region region, BlockLayout layout, CoordinateKey key) {
    Bucket bucket = (Bucket) buckets.get(key);
    if (bucket == null) {
      buckets.put(key, new Bucket(region, bucketCapacity));
    } else if (!bucket.checkAdd(region)) {
      List l = bucket.getRegions();
      if (l != null) {
        l.add(region);
        layout.removeLines(l);
      }
      bucket.invalidate();
      return false;
    }
    return true;
  }

  private boolean addHorizontalRun(Region region, BlockLayout layout, int cellx, int celly, int cellwidth) {
    boolean retval = true;
    // The run is inclusive, so a width of 2 cells touches three cells, cellx to cellx + 2.
    for (int i = cellx, limit = cellx + cellwidth; i <= limit; i++) {
      // The call comes before && so that every cell in the run is still filled after one of them
      // overflows.
      retval = addToCell(region, layout, new CoordinateKey(i, celly)) && retval;
    }
    return retval;
  }

  private boolean addVerticalRun(Region region, BlockLayout layout, int cellx, int celly, int cellheight) {
    boolean retval = true;
    for (int j = celly, limit = celly + cellheight; j <= limit; j++) {
      retval = addToCell(region, layout, new CoordinateKey(cellx, j)) && retval;
    }
    return retval;
  }

  /**
   * Type 0 is indexed as a horizontal run and type 1 as a vertical run; any other type is rejected
   * and nothing is indexed.
   */
  public boolean addLine(GLine line, BlockLayout layout) {
    int width = 0;
    int height = 0;
    switch (line.type()) {
      case 0:
        width = cellWidth(line);
        break;
      case 1:
        height = cellHeight(line);
        break;
      default:
        return false;
    }
    return addRegionCells(line, layout, cellX(line), cellY(line), width, height);
  }

  private int cellX(Region r) {
    // Positions and sizes turn into whole cells, e.g. 40 falls in cell 2, and a width under 18
    // counts as zero cells, so that side is not extended.
    return (int) Math.floor(r.xpos() / cellSize);
  }

  private int cellY(Region r) {
    return (int) Math.floor(r.ypos() / cellSize);
  }

  private int cellWidth(Region r) {
    return (int) Math.floor(r.width() / cellSize);
  }

  private int cellHeight(Region r) {
    return (int) Math.floor(r.height() / cellSize);
  }
  
  /**
   * Holds up to capacity regions; after invalidate the list is null, so checkAdd keeps failing and
   * isValid returns false.
   */
  public static class Bucket {
    private final int capacity;
    private LinkedList regions;

    public Bucket(Region r, int cap) {
      regions = new LinkedList();
      this.capacity = cap;
      regions.add(r);
    }

    public List getRegions() {
      return regions;
    }

    public void invalidate() {
      regions = null;
    }

    public boolean checkAdd(Region r) {
      if (regions != null && regions.size() < capacity) {
        regions.add(r);
        return true;
      }
      return false;
    }

    public boolean isValid() {
      return regions != null;
    }
  }

  /**
   * Cell coordinates compared by value, so keys built separately for the same cell find the same
   * bucket.
   */
  public static class CoordinateKey {
    public final int x;
    public final int y;

    public CoordinateKey(int x, int y) {
      this.x = x;
      this.y = y;
    }

    public int hashCode() {
      return x * 31 + y;
    }

    public boolean equals(Object o) {
      CoordinateKey c2 = (CoordinateKey) o;
      return c2.x == x && c2.y == y;
    }
  }

}
