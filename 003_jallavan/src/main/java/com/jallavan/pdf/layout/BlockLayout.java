/*
 * Builds a page's reading-order text structure from content gathered while the page is drawn. add,
 * rect, line and path collect text units, rectangles and graphic lines. prepareLayout then turns
 * units into lines and lines into blocks, grouped into rectangle bands, tables, rotation layers
 * and columns, and finally sorts them into reading order. Interval trees over the rectangles and
 * rules (xRegions, yRegions) act as obstacle indexes, so nothing merges across a drawn rule or
 * box. pipe and the write methods walk the finished tree and turn geometric gaps into spaces and
 * line breaks. All content must be added before prepareLayout runs; addColumnPartition reruns the
 * layout when blocks already exist.
 */
package com.jallavan.pdf.layout;

import com.jallavan.PDF;
import com.jallavan.pdf.AbstractPage;
import com.jallavan.pdf.BasePageImpl;
import com.jallavan.pdf.OutputHandler;
import com.jallavan.pdf.FloatPoint;
import com.jallavan.pdf.Page;
import com.jallavan.pdf.VariableRotator;
import com.jallavan.util.Counter;
import com.jallavan.util.FloatList;
import com.jallavan.util.IntList;
import com.jallavan.util.IntMap;
import com.jallavan.util.IntMask;
import com.jallavan.util.IntervalTree;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.RTree;
import com.jallavan.util.ResettableIterator;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BlockLayout extends BasePageImpl implements BlockParent {
  
  private static final Log log = LoggingRegistry.getLog(BlockLayout.class);
  /**
   * Read when each instance is constructed, because the trace lists below are created only if it
   * is true then, so it must be set before the layout object exists.
   */
  protected static boolean LAYOUT_TRACE = false;

  /**
   * Runs the whole pipeline once, in a fixed order: each step relies on the state the previous one
   * leaves behind (merged rules, final rect list, x index, block tree).
   */
  public void prepareLayout() {
    // With no horizontal text units the page keeps whatever blocks it had, and nothing else is
    // prepared, not even the rule and rect indexes.
    if (outputs.size() == 0) {
      return;
    }
    
    if (LAYOUT_TRACE) {
      traceUnits.addAll(outputs);
      if (verticalUnits != null)
        traceUnits.addAll(verticalUnits);
    }
    
    // Must precede buildHorizontalIndex, because the x index is built from glines_horiz, and
    // merging afterwards would leave stale entries in it.
    mergeCloseLines();
    
    rects = removeDuplicateRects(rects);
    // Rectangles found from the page's lines are added to the drawn ones; the second dedupe pass
    // drops any that repeat a drawn rectangle within the 2-unit tolerance.
    rects.addAll(new RectangleFinder(this).findRectangles());
    // detected rectangles may duplicate existing ones; remove them
    rects = removeDuplicateRects(rects);
    // The order matters to buildYRegions: each rect claims its units and removes them before later
    // rects search, so a unit inside nested rects goes to whichever comes first in this sort.
    rects.sort(new RectImpl.AreaComparator());
    
    // Built only now, after the rect list and rules are final; findObstacle and
    // findVerticalObstacle read xRegions during block building and column detection.
    buildHorizontalIndex();

    // buildBlocks takes the units it puts in rects out of its list; outputs keeps them all for getCharacters
    TextUnitList units = new TextUnitList(outputs.size());
    units.addAll(outputs);
    // Units not claimed by any rect are left in units and become free-standing blocks inside
    // buildBlocks; vertical-writing units are grouped separately and appended afterwards.
    blocks = buildBlocks(units);
    if (verticalUnits != null)
      blocks.addChildren(groupLines(verticalUnits));
    
    // A fresh set each call; it only records which blocks have had their children examined during
    // this pass.
    removeOverlappingBlocks(blocks, new HashSet());
    
    joinLines(blocks);
    // buildRegions is a hook that returns true here, so row merging runs unless a subclass turns
    // it off.
    if (buildRegions())
      mergeRowBlocks();

    // denormalize rotated text before column detection unless most of the
    // page is rotated
    int b = 0;
    // b records that rotated layers were already put back into page coordinates, so the second
    // transform after sorting is skipped; when most text is rotated, columns and reading order are
    // computed on the normalized layers.
    if (hasRotatedText && !mostlyRotated) {
      transformBlocks(blocks, false, pageWidth, pageHeight);
      b = 1;
    }

    if (detectColumns()) {
      // One-unit-wide sentinel blocks along the left and right page edges, full page height, let
      // findColumns find the whitespace between text and the page margins.
      leftMarginBlock = new HorizontalTextBlock(tUnitEndYposComparator, 
        new RectImpl(0, 0, 1, pageHeight));
      rightMarginBlock = new HorizontalTextBlock(tUnitEndYposComparator, 
        new RectImpl(pageWidth - 1, 0, pageWidth, pageHeight));

      findColumns(blocks, new MutableTextUnit());
    }

    if (config.isElideHorizontalTextualRules())
      removeTextualRules(blocks);
    removeEmptyBlocks(blocks);

    // Rules are re-sorted by position for later consumers; mergeCloseLines left glines_horiz
    // sorted by x, not y.
    Collections.sort(glines_horiz, new GLine.GLineYPosComparator());
    Collections.sort(glines_vert, new GLine.GLineXPosComparator());
    
    // The scratch list and mask are passed through the recursion so each level reuses them instead
    // of allocating its own.
    sortReadingOrder(blocks, new BlockList(64), new IntMask(64));
    
    // see above
    if (hasRotatedText && b == 0) {
      transformBlocks(blocks, false, pageWidth, pageHeight);
    }
    
    // Runs last because Column extends TextRegion: both the region wrappers from mergeRowBlocks
    // and the columns are flattened back into their parent lists, keeping the order
    // sortReadingOrder gave them.
    unrollTextRegions(blocks);
  }
  
  /**
   * Returns this when every top-level block lies inside pattern. Otherwise it builds a new layout,
   * with this page's document, number, size and config, holding the rects fully inside pattern
   * and the graphic lines, characters and blocks that intersect it, each block cropped. A block whose crop
   * yields null is dropped. The outer loop returns at its first block that is not contained.
   */
  public Page crop(Region pattern) {
    int cnt = blocks.size();
    for (int bi = 0; bi < cnt; ++bi) {
      if (RTree.contains(pattern, blocks.getChild(bi))) continue;
      
      BlockLayout result = new BlockLayout();
      result.copyPageInfo(this);
      
      // cnt is reused for every collection below; that is harmless, since this branch always
      // returns and the outer loop never resumes.
      cnt = rects.size();
      for (int ri = 0; ri < cnt; ++ri) {
        if (RTree.contains(pattern, rects.getItem(ri))) {
          result.rects.append(rects.getItem(ri));
        }
      }
      
      cnt = glines_vert.size();
      for (int li = 0; li < cnt; ++li) {
        GLine line = (GLine) glines_vert.get(li);
        if (RTree.intersects(pattern, line)) {
          result.glines_vert.add(line);
        }
      }
      
      cnt = glines_horiz.size();
      for (int li = 0; li < cnt; ++li) {
        GLine line = (GLine) glines_horiz.get(li);
        if (RTree.intersects(pattern, line)) {
          result.glines_horiz.add(line);
        }
      }
      
      cnt = outputs.size();
      for (int ui = 0; ui < cnt; ++ui) {
        if (RTree.intersects(pattern, outputs.getItem(ui))) {
          result.outputs.append(outputs.getItem(ui));
        }
      }
      
      cnt = blocks.size();
      for (int bi2 = 0; bi2 < cnt; ++bi2) {
        BaseBlockImpl block = (BaseBlockImpl) blocks.getChild(bi2);
        if (RTree.intersects(pattern, block)) {
          block = (BaseBlockImpl) block.crop(pattern);
          if (null != block) {
            result.blocks.addChild(block);
          }
        }
      }
      
      return result;
    }
    
    return this;
  }
  
  static void transformBlocks(BlockParent blocks, boolean normalize, 
		  int pageWidth, int pageHeight) {
    int cnt = blocks.getChildCnt();
    for (int bi = 0; bi < cnt; ++bi) {
      Block block = blocks.getChild(bi);
      if (block instanceof RotationLayer) {
    	  RotationLayer rlayer = (RotationLayer) block;
    	  transformBlock(rlayer, rlayer, normalize, pageWidth, pageHeight);
       }
      else {
        transformBlocks(block, normalize, pageWidth, pageHeight);
      }
    }
  }
  
  static void transformBlock(RotationLayer rlayer, Block block, 
		  boolean normalize, int pageWidth, int pageHeight) {
    // normalize maps each unit's baseline into upright coordinates using the page size;
    // denormalize maps it back, so the two calls must be paired on the same units.
    int cnt = block.getLineCnt();
    for (int li = 0; li < cnt; ++li) {
      Line line = block.getLine(li);
      int ucnt = line.getTextUnitCnt();
      for (int ui = 0; ui < ucnt; ++ui) {
        TextUnitImpl unit = (TextUnitImpl) line.getTextUnit(ui);
        if (normalize)
          unit.baseline.normalize(unit, pageWidth, pageHeight);
        else
          unit.baseline.denormalize(unit);
      }
    }
    // Children are transformed before this block's bounds are recalculated, so every block's
    // rectangle reflects already-moved units; the enclosing layer is recalculated after each block
    // on the way up.
    cnt = block.getChildCnt();
    for (int bi = 0; bi < cnt; ++bi) {
      transformBlock(rlayer, block.getChild(bi), normalize, pageWidth, pageHeight);
    }
    ((BaseBlockImpl) block).recalculateBounds();
    rlayer.recalculateBounds();
  }
    
  private BlockList buildBlocks(TextUnitList units) {
    // With no rectangles the band step is skipped, and every unit goes straight to line and row
    // building.
    if (rects.size() == 0)
      return buildRotatedBlocks(units);
    /* group units into horizontal bands */
    YRegionIntervalTree yregions = buildYRegions(rects, units, true);
    BlockList bl = new BlockList(yregions.size() * 2);
    for (Block block : (Iterable<Block>) yregions) {
      bl.addChild(block);
    }

    bl = groupTables(bl);
    // units now holds only text that lies outside every rect, since buildYRegions removed the
    // claimed units from it.
    bl.addChildren(buildRotatedBlocks(units));
    return bl;
  }

  /**
   * Finds the most common line spacing among the given lines. If no spacing
   * can be determined, this method returns -1.
   */
  private float findLineSpacing(LineList lines) {
    lines.sort(tUnitVertComparator);
    BaseLineImpl last = null;
    BaseLineImpl line;
    if (lines.size() > 0) {
      last = lines.get(0);
    }
    
    IntMap spaceRuns = new IntMap(32);
    
    // Lines that overlap the previous one vertically still become the reference, so a row of
    // side-by-side pieces counts as one step. Example: differences 14, 14 and 22 between
    // successive rows return 14.
    for (int i = 0, cnt = lines.size(); i < cnt; ++i) {
      line = lines.get(i);
      if (
    		  doesOverlap(line.ypos(), line.endypos(), last.ypos(), last.endypos())) {
        last = line;
        continue;
      }
      else {
        int dist = Math.round(last.ypos() - line.ypos());
        // Each count is kept in a one-element array so it can be incremented in place without a
        // second map lookup.
        int[] tossYourCookies = (int[]) spaceRuns.get(dist);
        if (tossYourCookies != null)
          ++tossYourCookies[0];
        else
          spaceRuns.put(dist, new int[] { 1 });
        
        last = line;
      }
    }
    
    // Only a strictly higher count replaces the current best, so on a tie the distance met first
    // in the map's iteration order wins; with no counted gaps the result stays -1.
    int maxRollingCnt = 0, maxSpace = -1;
    for (Iterator iter = spaceRuns.entries(); iter.hasNext(); ) {
      IntMap.Entry entry = (IntMap.Entry) iter.next();
      int[] cnt = (int[]) entry.getValue();
      if (cnt[0] > maxRollingCnt) {
        maxRollingCnt = cnt[0];
        maxSpace = entry.getKey();
      }
    }
    
    return maxSpace;
  }

  private void mergeRowBlocks() {
    // Walks top-level blocks in vertical order, splitting the list at wide vertical gaps crossed
    // by a rule or rectangle; each group above such a gap is moved into tmpBlocks and the scan
    // restarts on what remains.
    blocks.sortChildren(tUnitVertComparator);

    BaseBlockImpl last = null;
    BaseLineImpl lastLine = null;
    BaseBlockImpl block = null;
    BlockList tmpBlocks = new BlockList();
    
    for (int i = 0, cnt = blocks.getChildCnt(); i < cnt; ++i) {
      last = block;
      block = (BaseBlockImpl) blocks.getChild(i);
	  
      if (last == null) continue;
      
      // lastLine keeps the most recent block that has lines, so a block without lines does not
      // hide the previous text from the gap test.
      BaseLineImpl candidate = last.getLastLine();
      if (candidate != null)
        lastLine = candidate;
      if (lastLine == null) continue;
        
      /* if blocks overlap vertically, bail */
      if (
    		  doesOverlap(
              last.ypos(), last.endypos(), block.ypos(), block.endypos())) continue;
      
      // A gap of four or more estimated line breaks counts as wide. Example: thickness 10, ascent
      // 8 and a distance of 40 give (40 - 8) / 10 + 1 = 4.2.
      if (lineBreakCount(lastLine.ypos(), block.endypos() - lastLine.height(), 
          lastLine, lastLine) >= 4) {
        boolean overlapped = false;
        // A later block that overlaps this one vertically and starts higher means the gap is not a
        // clean horizontal cut, so this pair is skipped.
        for (int ii = i + 1; ii < cnt; ++ii) {
          BaseBlockImpl block2 = (BaseBlockImpl) blocks.getChild(ii);
          if (
        		  doesOverlap(block2.ypos(), block2.endypos(), block.ypos(), block.endypos()) 
              && block2.ypos() < block.ypos()) {
            overlapped = true;
            break;
          }
        }
        if (overlapped) continue;
        
        float lastY = block.endypos(),
              firstY = last.ypos();
        // findObstacle looks across the x span both blocks share; with no rule or rect between
        // them there is nothing to split on, so the split groups are appended and the method
        // stops.
        if (null == findObstacle(
            Math.max(block.xpos(), last.xpos()), Math.min(
                block.endxpos(), last.endxpos()),
                lastY, firstY, false)) {
          blocks.addChildren(tmpBlocks);
          return;
        }
        else if (i == 1) {
          tmpBlocks.addChild(last);
          blocks.removeChild(0);
        }
        else {
          TextRegion tr = new TextRegion();
          for (int ii = i - 1; ii > -1; --ii) {
            tr.addChild(blocks.removeChild(ii));
          }
          tmpBlocks.addChild(tr);
        }
        // Restarting at -1 makes the next iteration index 0 of the shortened list; block is
        // cleared so the first block again has no predecessor.
        i = -1;
        cnt = blocks.getChildCnt();
        lastLine = null;
        block = null;
      }
    }
    
    // Reached when the scan finds no further split; groups collected in tmpBlocks are appended
    // after the remaining blocks.
    blocks.addChildren(tmpBlocks);
  }
  
  private void unrollTextRegions(BlockList list) {
    // unroll puts the region's contents into the list at index i; stepping i back re-examines that
    // index, so nested regions are flattened in the same pass.
    for (int i = 0, cnt = list.getChildCnt(); i < cnt; ++i) {
      BaseBlockImpl block = (BaseBlockImpl) list.getChild(i);
      if (block instanceof TextRegion) {
        list.removeChild(i);
        block.unroll(list, i);
        cnt = list.getChildCnt();
        --i;
        continue;
      }
      if (block.getChildCnt() > 0) {
        unrollTextRegions(block.getChildBlockList());
      }
    }
  }


  private static RectList removeDuplicateRects(RectList rects) {
    // Keeps, from any group of rects that match within 2 units, the one with the lowest index:
    // later matches are removed from both the copy and the tree, so earlier ones find no partner
    // left.
    RTree rtree = new RTree(rects.newIterator());
    
    RectList res = new RectList(rects);
    for (int i = res.size() - 1; i > -1; --i) {
      RectImpl a = res.getItem(i);
      for (Iterator iter = rtree.iterator(new RTree
          .SpatialEqualityConditional(a, 2f)); iter.hasNext();) {
        if (a != (RectImpl) iter.next()) {
          res.removeAt(i);
          rtree.remove(a);
          break;
        }
      }
    }
    
    return res;
  }
  
  /* groups bordering bounded blocks that fill their common area into
   * tables */
  private BlockList groupTables(BlockList blocks) {

    // Each pass takes the last remaining block as a seed and removes at least that block, so the
    // loop ends when the input list is empty; the result collects blocks in reverse of their input
    // order.
    BlockList tmpBlocks = new BlockList(blocks.size());
    IntList group = new IntList(blocks.size());
    IntMask stack = new IntMask(blocks.size());
    int[] lineCnt_a = new int[1];
    int last;
    
    while ((last = blocks.size() - 1) > -1) {
      collectConnectedBlocks(last, blocks, group, stack, lineCnt_a);
      
      // Tables need the feature enabled, at least the configured number of cells, and cells
      // covering most of their bounding box.
      if (config.isTableDetectionEnabled() && group.size() >= config.getMinTableCellCount() 
          && isFilledRegion(blocks, group)) {
        // Sorted so that removing by descending index does not shift the indexes still to be
        // removed.
        group.sort();
        if (lineCnt_a[0] == 0)
        {
          if (LOG_DEBUG)
            log.debug("Ignoring " + group.size() + " bounded blocks that hold"
              + " no content (" + pdfName + ", " + getPageNumber() + ")");
          for (int i = group.size() - 1; i > -1; --i) {
            blocks.removeChild(group.get(i));
          }
        }
        else {
          TableImpl tbl = new TableImpl(tUnitEndYposComparator, 
            tUnitEndYposComparator, xPosComparator);
          for (int i = group.size() - 1; i > -1; --i) {
            tbl.addChild(blocks.removeChild(group.get(i)));
          }
          tmpBlocks.addChild(tbl);
        }
      }
      else {
        // Only the seed leaves when the group is rejected; its neighbours stay and are tried again
        // later as seeds of their own groups.
        tmpBlocks.addChild(blocks.removeChild(last));
      }
    }
    
    return tmpBlocks;
  }
  
  /**
   * Collects into group the indexes of all blocks connected to the block at
   * start by shared borders; the total line count of the group is stored in
   * lineCnt_a[0].
   */
  private void collectConnectedBlocks(int start, BlockList blocks,
      IntList group, IntMask remaining, int[] lineCnt_a) {
    
    // A breadth-first search: group doubles as the queue, and the mask marks blocks already taken
    // so none is added twice.
    remaining.clear();
    int cnt = blocks.getChildCnt();
    group.clear();
    group.add(start);
    remaining.mark(start);
    lineCnt_a[0] = 0;
    BaseBlockImpl block;
    RectImpl r1;
		for (int i = 0; i < group.size(); ++i) {
      block = (BaseBlockImpl) blocks.getChild(group.get(i));
      lineCnt_a[0] += block.getTotalLineCnt();
      
      r1 = block.rect;
			// Blocks connect when their rects share a border without overlapping; every pair is
			// tested, so each group member costs a pass over all blocks.
			for (int bi = 0; bi < cnt; ++bi) {
        if (remaining.isMarked(bi)) {
          continue;
        }
        
        RectImpl r2 = ((BaseBlockImpl) blocks.getChild(bi)).rect;
        boolean shares = r1.sharesBorder(r2);
        boolean over = r1.intersectsWith(r2);
        if (shares && !over) {
          group.add(bi);
          remaining.mark(bi);
        }
      }
    }
  }

  /**
   * Compares the summed cell areas with 80% of the group's bounding box. Example: four 100x20
   * cells stacked into a 100x80 box give 8000 > 6400, true; two 50x50 cells at opposite corners of
   * a 100x100 box give 5000, false.
   */
  private boolean isFilledRegion(BlockParent blocks, IntList group) {
    RectImpl r;
    float miny = Integer.MAX_VALUE,
      minx = Integer.MAX_VALUE,
      maxx = Integer.MIN_VALUE,
      maxy = Integer.MIN_VALUE,
      area = 0;
    
    for (int i = 0, cnt = group.size(); i < cnt; ++i) {
      r = ((BaseBlockImpl) blocks.getChild(group
        .get(i))).rect;
      
      if (r.xpos() < minx)
        minx = r.xpos();
      if (r.ypos() < miny)
        miny = r.ypos();
      if (r.endxpos() > maxx)
        maxx = r.endxpos();
      if (r.endypos() > maxy)
        maxy = r.endypos();
      
      area += r.area();
    }
    
    return area > 0.8f * ((maxx - minx) * (maxy - miny));
  }

  
  private void findColumns(BlockParent blocks, MutableTextUnit region) {
    // A lone child is descended into directly, since one block cannot form columns at this level.
    if (blocks.getChildCnt() == 1) {
      findColumns((BlockParent) blocks.getChild(0), region);
      return;
    }
    
    if (blocks.getChildCnt() <= 0) return;
    
    // When the first child has this type, each child is searched on its own instead of looking for
    // gaps between siblings.
    if (((BaseBlockImpl) blocks.getChild(0)).isType(4098)) {
      for (int i = 0, cnt = blocks.getChildCnt(); i < cnt; ++i) {
        findColumns((BlockParent) blocks.getChild(i), region);
      }
      return;
    }
    
    blocks.sortChildren(tUnitEndYposComparator);
    
    IntervalTree columns = new IntervalTree();
    IntervalTree.LazySearchIterator columnIter = columns.lazy_search();
    BlockList blockList;
    ArrayList columnList = new ArrayList();
    
    /* index the blocks along the x-axis for faster searching */
    IntervalTree xblocks = new IntervalTree();
    for (int i = 0, cnt = blocks.getChildCnt(); i < cnt; ++i) {
      Block block = blocks.getChild(i);
      // Rotation layers stay out of the x index, so they never count as blocks lying between two
      // candidates.
      if (!(block instanceof RotationLayer)) {
        xblocks.add(block.xpos(), block.endxpos(), block);
      }
    }
    
    if (blocks instanceof BlockList)
      blockList = (BlockList) blocks;
    else if (blocks instanceof BaseBlockImpl)
      blockList = ((BaseBlockImpl) blocks).getChildBlockList();
    else {
      log.warn("Invalid block structure when searching for columns: "
          + blocks.getClass().getName() + " (" + pdfName + ", " 
          + pageNumber + ")");
      return;
    }
    
    // The margin sentinels go at the end of the list: the outer loop bound excludes them as tops,
    // but the inner loop reaches them as bottoms, so gaps between text and the page edges are
    // found.
    blockList.addChild(rightMarginBlock);
    blockList.addChild(leftMarginBlock);

    for (int topi = 0, cnt = blockList.getChildCnt() - 2; topi < cnt; ++topi) {
      BaseBlockImpl top = (BaseBlockImpl) blockList.getChild(topi);
      // Nested structure is resolved first, so inner blocks are already grouped before this level
      // pairs its children.
      if (top.getChildCnt() > 0) 
        findColumns((BlockParent) top, region);
      
      if (!(top instanceof RotationLayer) && !isThinBlock(top)) {
        for (int bottomi = topi + 1, cnt2 = blockList.getChildCnt(); 
             bottomi < cnt2; ++bottomi) {
          BaseBlockImpl bottom = (BaseBlockImpl) blockList.getChild(bottomi);
          if (bottom instanceof RotationLayer || isThinBlock(bottom))
            continue;
          
          // Gaps whose two blocks share more than one unit of height may start a new column gap;
          // otherwise they only extend existing gaps.
          float except = 1;
          // A pair yields a gap only when it shares some vertical range, is disjoint in x and has
          // no substantial block between; the gap spans from the left block's right edge to the
          // right block's left edge over the shared rows.
          float yoverlap = calcOverlap(
              top.ypos(), top.endypos(), bottom .ypos(), bottom.endypos());
          if (yoverlap > 0
              && !doesOverlap(
                  top.xpos(), top.endxpos(), bottom.xpos(), bottom.endxpos())
              && !hasBlockBetweenX(xblocks, top, bottom)) {
            
            BaseBlockImpl left, right;
            if (top.xpos() < bottom.xpos()) {
              left = top;
              right = bottom;
            }
            else {
              left = bottom;
              right = top;
            }
            
            float startx = left.endxpos(),
              endx = right.xpos(),
              starty = Math.min(top.endypos(), bottom.endypos()),
              endy = Math.max(top.ypos(), bottom.ypos());
            
            region.setBounds(startx, endx, endy, starty);
            if (LAYOUT_TRACE) traceColumnGaps.add(new GLine(startx, endy, 
                endx, starty));
            // left and right are passed as top and bottom, so each gap records its left-side
            // blocks as top blocks and its right-side blocks as bottom blocks.
            addColumnGaps(columns, columnIter, region, 
                left, right, xblocks, columnList, yoverlap > except);
          }
        }
        
        // Past 50,000 candidate gaps everything is discarded and the scan stops, leaving this
        // level without columns.
        if (columns.size() > 50000) {
          columns.clear();
          break;
        }
      }
    }    
    
    // The list was used as scratch by addColumnGaps; it is now refilled with the final gaps sorted
    // by x.
    columnList.clear();
    columnList.addAll(columns);
    Collections.sort(columnList, xPosComparator);
    
    // Removes the two sentinels appended earlier, which are the last two children.
    blockList.removeChild(blockList.getChildCnt() - 1);
    blockList.removeChild(blockList.getChildCnt() - 1);
    
    ColumnGapRect gap;
    // Working from the right, each gap absorbs earlier gaps that overlap it in both x and y; the
    // break relies on the x sort, since earlier entries start further left.
    for (int i2 = columnList.size() - 1; i2 > -1; --i2) {
      gap = (ColumnGapRect) columnList.get(i2);
      for (int i = i2 - 1; i > -1; --i) {
        ColumnGapRect other = (ColumnGapRect) columnList.get(i);
        if (!doesOverlap(gap.xpos(), gap.endxpos(), 
            other.xpos(), other.endxpos())) break;
        if (doesOverlap(gap.ypos(), gap.endypos(), 
            other.ypos(), other.endypos())) {
          gap.mergeGap(other);
          columnList.remove(i);
          // Removing index i below i2 moves the current gap down one place, so i2 is decremented,
          // and the inner scan resumes just left of it.
          --i2;
          i = i2;
        }
      }
      // Gaps under 72 units tall (unless they hold a column partition), or bordering only a margin
      // sentinel, cannot separate columns.
      if ((gap.height() < 72 && !isPartitioned(gap)) || gap.adjoins(leftMarginBlock, rightMarginBlock))
        columnList.remove(i2);
    }
    
    BlockList blocksLeft = new BlockList();
    BlockList blocksRight = new BlockList();
    BlockList merged = new BlockList();
    Column col;
    ColumnGapRect lastGap = null;
    // Left to right: blocks left of the gap's centre are pulled out, blocks to its right are
    // gathered only for validation; a rejected gap returns its left blocks to the end of the list
    // and drops out.
    for (int i = 0, cnt = columnList.size(); i < cnt; ++i) {
      gap = (ColumnGapRect) columnList.get(i);
      blocksRight.clear();
      blocksLeft.clear();
      moveBlocksLeftOfGap(gap, blocks, blocksLeft);
      gatherColumnBlocks(gap, columnList, blocks, blocksRight);
      if (!isColumnValid(gap, blocksLeft, blocksRight)) {
        for (int i2 = 0, cnt2 = blocksLeft.getChildCnt(); i2 < cnt2; ++i2) {
          blocks.addChild(blocksLeft.getChild(i2));
        }
        columnList.remove(i--);
        --cnt;
        continue;
      }
      else {
        // After the first gap, a column takes only blocks between the previous gap and this one;
        // any that remain left are wrapped in an outer column holding it.
        forceMergeHorizBlocks(blocksLeft);
        if (lastGap == null) {
          col = new Column(blocksLeft);
        }
        else {
          col = new Column(blocksLeft, lastGap, gap);
          if (blocksLeft.getChildCnt() > 0) {
            Column c2 = col; 
            col = new Column(blocksLeft);
            col.addChild(c2);
          }
        }
        
        // Earlier columns ending at or before this gap that overlap the new column in both axes
        // are nested inside it; the loop keeps wrapping what remains in blocksLeft until it is
        // empty.
        while (true) {
          for (int i2 = merged.size() - 1; i2 > -1; --i2) {
            Column otherCol = (Column) merged.getChild(i2);
            if (otherCol.endxpos() <= gap.xpos()
              && doesOverlap(col.xpos(), col.endxpos(), 
                  otherCol.xpos(), otherCol.endxpos())
              && doesOverlap(col.ypos(), col.endypos(), 
                  otherCol.ypos(), otherCol.endypos())) {
              col.addChild(otherCol);
              merged.removeChild(i2);
            }
          }
          merged.addChild(col);
          
          if (blocksLeft.getChildCnt() <= 0) break;
          col = new Column(blocksLeft);
        }
      }
      
      lastGap = gap;
      
      if (LAYOUT_TRACE) traceRects.add(gap);
    }
    
    // Blocks right of the last accepted gap form the final column.
    if (columnList.size() > 0) {
      blocksLeft.clear();
      moveBlocksRightOfGap(
          (ColumnGapRect) columnList.get(columnList.size() - 1), 
          blocks, blocksLeft);
      forceMergeHorizBlocks(blocksLeft);
      merged.addChild(new Column(blocksLeft));
    }
    
    // Blocks outside every column are merged among themselves and keep their place ahead of the
    // columns appended after them.
    forceMergeHorizBlocks(blocks);

    for (int i = 0, cnt = merged.size(); i < cnt; ++i) {
      blocks.addChild(merged.getChild(i));
    }
  }

  private void gatherColumnBlocks(ColumnGapRect bottomRect, 
      ArrayList columnList, 
      BlockParent blocks, BlockParent destination) {
    
    // Collects without removing, from the last index down. Example: a 200-tall gap gives
    // bottomFactor 150, so a further-right gap at least 151 tall that overlaps a block vertically
    // claims it and it is skipped.
    int rd = columnList.size();
    float top, bottom, left = bottomRect.getCenterX();
    float bottomFactor = .75f * bottomRect.height();
    BaseBlockImpl b;
    ColumnGapRect c;
    boolean ok;
    
    blockLoop:
    for (int bi = blocks.getChildCnt() - 1; bi > -1; --bi) {
      b = ((BaseBlockImpl) blocks.getChild(bi));
      if (b.xpos() < left) continue;
      
      top = b.ypos();
      bottom = b.endypos();
      if (!doesOverlap(top, bottom, bottomRect.ypos(), 
          bottomRect.endypos())) continue;
      
      for (int ci = 0; ci < rd; ++ci) {
        c = (ColumnGapRect) columnList.get(ci);
        
        /* skip blocks that belong to a tall enough gap further right */
        ok = c != bottomRect &&
            c.height() > bottomFactor &&        
            c.xpos() > bottomRect.endxpos() &&
            b.xpos() >= c.getCenterX() &&
            doesOverlap(top, bottom, c.ypos(), c.endypos());
        
        if (ok) {
          continue blockLoop;
        }
      }
      
      destination.addChild(b);
    }
  }

  private void moveBlocksRightOfGap(ColumnGapRect gap, BlockParent blocks,
      BlockParent destination) {
    // Moves blocks starting at or right of the gap centre that overlap the gap vertically; walking
    // backwards keeps unvisited indexes valid as blocks are removed.
    for (int bi = blocks.getChildCnt() - 1; bi > -1; --bi) {
      BaseBlockImpl b = (BaseBlockImpl) blocks.getChild(bi);
      float top = b.ypos();
      float bottom = b.endypos();
      if (b.xpos() >= gap.getCenterX() && doesOverlap(top, bottom, 
          gap.ypos(), gap.endypos())) {
        destination.addChild(b);
        blocks.removeChild(bi);
      }
    }
  }

  private void moveBlocksLeftOfGap(ColumnGapRect gap, BlockParent blocks,
      BlockParent destination) {
    // A block must end strictly left of the centre; one straddling the centre is moved by neither
    // this method nor moveBlocksRightOfGap.
    for (int bi = blocks.getChildCnt() - 1; bi > -1; --bi) {
      BaseBlockImpl b = (BaseBlockImpl) blocks.getChild(bi);
      float top = b.ypos();
      float bottom = b.endypos();
      if (b.endxpos() < gap.getCenterX() && doesOverlap(top, bottom, 
          gap.ypos(), gap.endypos())) {
        destination.addChild(b);
        blocks.removeChild(bi);
      }
    }
  }

  public void forceMergeHorizBlocks(BlockParent blocks) {
	BaseBlockImpl block1, block2; 
	// A layer still in page coordinates is normalized first, so the overlap and obstacle tests
	// compare upright geometry; it is denormalized again at the end.
	boolean fromRotation = 
      (blocks instanceof RotationLayer) && !((RotationLayer) blocks).isNormalized();
    if (fromRotation) {
      transformBlock((RotationLayer) blocks, (RotationLayer) blocks, true, 
          pageWidth, pageHeight);
    }
    // Each mergeable block absorbs every sibling that accepts it, overlaps it vertically and has
    // no rule or rect between them horizontally.
    for (int i1 = 0, cnt = blocks.getChildCnt(); i1 < cnt; ++i1) {
      block1 = (BaseBlockImpl) blocks.getChild(i1);
      if (block1.canMerge() == 0) continue;
      for (int i2 = 0; i2 < cnt; ++i2) {
        if (i2 == i1) continue;
        block2 = (BaseBlockImpl) blocks.getChild(i2);
        if (block2.canMerge(block1) && doesOverlap(
            block1.ypos(), block1.endypos(), block2.ypos(), block2.endypos())
            && null == findHorizontalObstacle(block1, block2)) {
          block1.addLinesFrom(block2);
          block1.joinLines();
          blocks.removeChild(i2);
          // After a removal the count shrinks, i1 moves down if the removed block came before it,
          // and i2 steps back to test the block that slid into its place.
          --cnt;
          if (i2 < i1) --i1;
          --i2;
        }
      }
    }
    if (fromRotation)
      transformBlock((RotationLayer) blocks, (RotationLayer) blocks, false, 
          pageWidth, pageHeight);
  }

  private void addColumnGaps(IntervalTree columns, 
      IntervalTree.LazySearchIterator columnIter,
      Region gap, BaseBlockImpl top, BaseBlockImpl bottom, 
      IntervalTree xblocks, ArrayList tmpColumnList, boolean foundExact) {
    // The reference unit is the top block's last unit, or the bottom block's first when the top
    // has no lines; gaps narrower than its space threshold are word spacing, not columns.
    BaseLineImpl topLine = top.getFirstLine();
    TextUnitImpl topUnit;
    if (topLine == null) {
      BaseLineImpl bottomLine = bottom.getFirstLine();
      if (bottomLine == null)
        topUnit = null;
      else
        topUnit = bottomLine.head();
    }
    else
      topUnit = topLine.tail();
    
    if (
        topUnit != null && gap.width() < topUnit.getSpaceThreshold())
      return;
    
    // The list passed in is findColumns' columnList, used here only as scratch; findColumns clears
    // and refills it afterwards.
    tmpColumnList.clear();
    
    /* add the span of this column gap into each intersecting column gap
     * that has already been added to the list */
    columnIter.reset(gap.xpos(), gap.endxpos());
    ColumnGapRect intsect;
    boolean addNew = foundExact;
    while (columnIter.hasNext()) {
      IntervalTree.Node n = columnIter.nextNode();
      intsect = (ColumnGapRect) n.getValue();
      
      // The distance from the gap's start to the lower block's bottom, measured in average line
      // thickness, must not exceed 5. Example: 500 - 460 = 40 with thickness 10 gives 4, so it is
      // accepted.
      int maxLines = 5;
      if (((intsect.getMinY() 
          - Math.max(top.endypos(), bottom.endypos()))
          / intsect.getAverageThickness()) <= maxLines
          /* make sure the intersecting column gap is at least the spacing
           * threshold wide */
          && (topUnit == null 
            || !(intsect.overlapWidth(gap.xpos(), gap.width()) < topUnit
              .getSpaceThreshold()))
          && !hasBlockBetweenY(xblocks, intsect, gap)
          && null == findObstacle(
              Math.max(intsect.xpos(), gap.xpos()), Math.min(
                  intsect.endxpos(), gap.endxpos()), 
              gap.ypos(), intsect.endypos(), true)) {
        // When the new span covers under 90% of the existing gap, a copy of the old gap is kept so
        // the narrower merged gap does not replace it. Example: 300-340 against 310-345 overlaps
        // 30 < 36.
        if (calcOverlap(intsect.xpos(), intsect.endxpos(), gap.xpos(), gap.endxpos()) 
            < .9f * intsect.width()) {
          /* keep the intersecting column gap as it was, and add in a 
           * merged one */
          tmpColumnList.add(new ColumnGapRect(intsect));
        }
        float gapMinX = intsect.xpos();
        // resetBounds narrows x to the intersection and widens y to the union; if the left edge
        // moved, the tree's low key is stale, so the node is removed and re-added later.
        intsect.resetBounds(gap.xpos(), gap.ypos(), gap.width(), gap.height(), 
            top, bottom);
        if (gapMinX != intsect.xpos()) {
          tmpColumnList.add(intsect);
          columnIter.remove();
        }
        else {
          n.setHigh(intsect.endxpos());
        }
        addNew = false;
      }
    }
    // A new gap is created only when the blocks share more than one unit of height and no existing
    // gap absorbed this span.
    if (addNew) {
      ColumnGapRect c = new ColumnGapRect(gap.xpos(), gap.ypos(), 
        gap.endxpos(), gap.endypos(), top, bottom);
      columns.add(c.xpos(), c.endxpos(), c);
    }
    
    for (int i = 0, cnt = tmpColumnList.size(); i < cnt; ++i) {
      intsect = (ColumnGapRect) tmpColumnList.get(i);
      columns.add(intsect.xpos(), intsect.endxpos(), intsect);
    }
  }

  private boolean hasBlockBetweenX(IntervalTree xblocks, 
      final Region top, final Region bottom) {
    // A block blocks the gap only if it is not thin and overlaps both the horizontal gap and the
    // shared vertical range by more than 2 units.
    final float except = 2;
    final float gapEndY = Math.min(top.endypos(), bottom.endypos()),
      gapStartY = Math.max(top.ypos(), bottom.ypos());
    final float startx, endx;
    
    if (top.xpos() < bottom.xpos()) {
      startx = top.endxpos();
      endx = bottom.xpos();
    }
    else {
      startx = bottom.endxpos();
      endx = top.xpos();
    }
    
    IntervalTree.Conditional cond = new IntervalTree.Conditional() {
      private BaseBlockImpl block;
      public boolean isTrueFor(Object obj) {
        if (top == obj || bottom == obj) return false;
        
        block = (BaseBlockImpl) obj;
        return !isThinBlock(block) 
          && AbstractPage.calcOverlap(block.xpos(), block.endxpos(), startx, endx) > except
          && AbstractPage.calcOverlap(block.ypos(), block.endypos(), gapStartY, gapEndY) > except;
      }
    };
    return null != xblocks.first_match(startx, endx, cond);
  }

  private static boolean isThinBlock(BaseBlockImpl block) {
    // Written with negations, so a NaN height or thickness also counts as thin.
    return !(block.height() > 1.5f) && !(block.getAvgLineThickness() > 1.5f);
  }

  private boolean hasBlockBetweenY(IntervalTree xblocks, 
      final Region top, final Region bottom) {
    // miny and maxy bound the vertical space between the two regions; a blocking block must lie
    // entirely inside it and overlap their common x range.
    final float miny, maxy, maxx, minx;
    
    if (top.endypos() < bottom.endypos()) {
      miny = bottom.ypos();
      maxy = top.endypos();
    }
    else {
      miny = top.ypos();
      maxy = bottom.endypos();
    }
    maxx = Math.min(top.endxpos(), bottom.endxpos());
    minx = Math.max(top.xpos(), bottom.xpos());
    
    IntervalTree.Conditional cond = new IntervalTree.Conditional() {
      private BaseBlockImpl block;
      public boolean isTrueFor(Object obj) {
        if (top == obj || bottom == obj) return false;
        
        block = (BaseBlockImpl) obj;
        return !isThinBlock(block) 
          && block.endypos() <= miny && block.ypos() >= maxy;
      }
    };

    return null != xblocks.first_match(minx, maxx, cond);
  }
  
  private void sortReadingOrder(BlockParent blocks,
      BlockList tmpBlocks, IntMask blocksRead) {
    
    // Children are ordered first: tables order their cells, columns sort their blocks, and every
    // nested child with children is handled recursively.
    for (int bi = 0, cnt = blocks.getChildCnt(); bi < cnt; ++bi) {
      BaseBlockImpl block = (BaseBlockImpl) blocks.getChild(bi);
      if (block instanceof Table || block instanceof Column) {
        if (block instanceof TableImpl)
          ((TableImpl) block).readOrderCells();
        else
          ((Column) block).sortColumnBlocks();
        for (int i = 0, cnt2 = block.getChildCnt(); i < cnt2; ++i) {
          Block b = block.getChild(i);
          if (b.getChildCnt() > 0)
            sortReadingOrder(b, tmpBlocks, blocksRead);
        }
      }
      else if (block.getChildCnt() > 0) {
        sortReadingOrder(block, tmpBlocks, blocksRead);
      }
    }
    
    if (blocks.getChildCnt() < 2) return;
    
    blocks.sortChildren(tUnitEndYposComparator);
    
    // The end-y sort is kept while each block's end is smaller than the running miny; at the first
    // block that fails this, all children are reordered greedily and the method returns.
    float miny = Integer.MAX_VALUE;
    for (int cnt = blocks.getChildCnt(), i = 0; i < cnt; ++i) {
      Block block = blocks.getChild(i);
      if (block.endypos() < miny) {
        miny = block.ypos();
        continue;
      }
      blocksRead.reset(blocks.getChildCnt());
      tmpBlocks.clear();
      
      int nextBlock;
      BaseBlockImpl last = null;
      // The mask is cleared each round, and blocks are taken one at a time from the shrinking list
      // until it is empty.
      while (blocks.getChildCnt() > 0) {
        blocksRead.clear();
        nextBlock = findNextBlock2(blocks, blocksRead, last);
        if (nextBlock != -1) {
          last = (BaseBlockImpl) blocks.removeChild(nextBlock);
          tmpBlocks.addChild(last);
        }
        else {
          log.warn("Received -1 from findNextBlock(), block read-ordering may"
            + " be compromised (" + pdfName + ", " + getPageNumber() + ')');
          for (int j = 0, cnt2 = blocks.getChildCnt(); j < cnt2; ++j) {
            tmpBlocks.addChild(blocks.getChild(j));
          }
          blocks.removeAllChildren();
          break;
        }
      }
      
      // Reordered children go back through whichever child-list API the parent offers.
      if (blocks instanceof BlockList)
        ((BlockList) blocks).addChildren(tmpBlocks);
      else if (blocks instanceof BaseBlockImpl)
        ((BaseBlockImpl) blocks).getChildBlockList().addChildren(tmpBlocks);
      else {
        if (LOG_DEBUG)
        log.debug("Unexpected block parent type: " + blocks.getClass() 
          + " (" + pdfName + ", " + getPageNumber() + ')');
        for (int i2 = 0, cnt2 = tmpBlocks.getChildCnt(); i2 < cnt2; ++i2) {
          blocks.addChild(tmpBlocks.getChild(i2));
        }
      }
      
      return;
    }
  }
  
  private int findNextBlock2(BlockParent blocks, IntMask read, 
      BaseBlockImpl last) {
    // Starts with the first remaining block and switches to any block further left that overlaps
    // the current best by more than 2 units vertically, so it returns the leftmost block of that
    // row and never -1 for a non-empty list.
    int bestI = 0;
    BaseBlockImpl best = (BaseBlockImpl) blocks.getChild(0);
    
    for (int i = 1, cnt = blocks.getChildCnt(); i < cnt; ++i) {
      Block b = blocks.getChild(i);
      if (b.xpos() < best.xpos()
          && calcOverlap(
              b.ypos(), b.endypos(), best.ypos(), best.endypos()) > 2f) {
        bestI = i;
        best = (BaseBlockImpl) b;
      }
    }
    
    return bestI;
  }

  private static final void removeOverlappingBlocks(BlockParent blocks, 
      HashSet removed) {
    
    BaseBlockImpl block, nested;
    /* go backward as blocks may be removed; restart the scan after each
     * merge */
    restart:
    while (true) {
      // Scans from the end; a merge removes a sibling and shifts indexes, so the whole scan
      // restarts.
      for (int i = blocks.getChildCnt() - 1; i > -1; --i) {
        block = (BaseBlockImpl) blocks.getChild(i);
        
        /* skip blocks that have already been examined */
        if (!removed.contains(block)) {
          if (block instanceof Table) {
            for (int j = 0, cnt2 = block.getChildCnt(); j < cnt2; ++j) {
              if (block.getChild(j).getChildCnt() > 0) {
                removeOverlappingBlocks(block.getChild(j), removed);
              }
            }
          }
          else if (block.getChildCnt() > 0) {
            removeOverlappingBlocks(block, removed);
          }
        }
        
        if (block.isType(4098)) continue;
        
        for (int i2 = blocks.getChildCnt() - 1; i2 > -1; --i2) {
          if (i2 == i) continue;
          
          nested = (BaseBlockImpl) blocks.getChild(i2);
          if (nested.isType(4098)) continue;
          
          // Rotation layers merge only with layers of exactly the same theta, and ordinary blocks
          // never merge with a layer.
          if (block instanceof RotationLayer) {
            if (!(nested instanceof RotationLayer)
                || ((RotationLayer) block).getTheta() 
                != ((RotationLayer) nested).getTheta()) 
              continue;
          }
          else if (nested instanceof RotationLayer)
            continue;
          
          if (tryMergeBlocks(block, nested)) {
            blocks.removeChild(i2);
            continue restart;
          }
        }
        
        removed.add(block);
      }
      return;
    }
  }

  private final static boolean tryMergeBlocks(BaseBlockImpl from,
      BaseBlockImpl mergee) {
  	
    // Merging needs overlap on both axes; a block that only touches another on one axis is left
    // alone.
    if (doesOverlap(
          from.ypos(), from.endypos(), mergee.ypos(), mergee.endypos())
        && doesOverlap(
            from.xpos(), from.endxpos(), mergee.xpos(), mergee.endxpos())) {
        
      // A bounded non-table block takes the other block whole, and only when its rectangle covers
      // it; it is never descended into.
      if (!(from instanceof Table) && from.isBounded()) {
        if (rectCoversRegion(mergee, from.getBoundingRectangle())) {
          from.addChild(mergee);
          return true;
        }
        return false; 
      }

      // Children are tried from the last, so the deepest accepting descendant takes the merge.
      for (int i = from.getChildCnt() - 1; i > -1; --i) {
        if (tryMergeBlocks(((BaseBlockImpl) from.getChild(i)), mergee))
          return true;
      }
        
      if (from instanceof Table 
          || mergee instanceof Table || mergee.isBounded())
        return false;
      
      // A mergee with children gives them up; a leaf joins a parent as a child, or, when both are
      // leaves, its lines move into from.
      if (mergee.getChildCnt() > 0)
        from.addChildren(mergee, false);
      else if (from.getChildCnt() > 0)
        from.addChild(mergee);
      else
        from.addLinesFrom(mergee);
      
      return true;
    }

    return false;
  }
  
  public void rect(RectImpl r) {
    // Rectangles thinner than 5 units become rules through their middle. Example: y 500 to 503 has
    // height 3 and becomes a horizontal rule at y 501.5; one 4 units or less on both sides is
    // dropped.
    r.normalize();
    float height = Math.abs(r.height());
    float width = Math.abs(r.width());
    
    if (height <= 4) {
      if (width <= 4) return;
      /* just a horizontal line; create a proper line object for it */
      float y = Math.min(r.y, r.y2) + (height / 2);
      line(new GLine(r.x, y, r.x2, y));
      return;
    }
    
    if (width <= 4) {
      float x = Math.min(r.x, r.x2) + (width / 2);
      line(new GLine(x, r.y, x, r.y2));
      return;
    }

    /* Add this rect if it can be added to the region map */
    if (rectBucketer.addRegion(r, this)) {
      if (rects.size() > 0 && rects.getItem(rects.size() - 1).expandOn(r))
        return;
      rects.append(r);
    }
    else if (LOG_DEBUG)
      log.debug("Skipping rect; could not be bucketed: " + r
          + " (" + pdfName + ')');
  }

  public void path(GeneralPath p) {
    paths.add(p);
  }

  public void line(GLine gl) {
    
    // Rules of length 4 or less are dropped; type 0 goes to the horizontal list, type 1 to the
    // vertical list, and any other type is logged as diagonal and ignored.
    if (gl.length() <= 4) return;
    switch (gl.type()) {
    case 0:
      if (rectBucketer.addLine(gl, this))
        glines_horiz.add(gl);
      else if (LOG_DEBUG)
        log.debug("Skipping line; could not be bucketed: " + gl
            + " (" + pdfName + ')');
      break;
    case 1:
      if (rectBucketer.addLine(gl, this))
        glines_vert.add(gl);
      else if (LOG_DEBUG)
        log.debug("Skipping line; could not be bucketed: " + gl
            + " (" + pdfName + ')');
      break;
    default:
      if (LOG_DEBUG)
        log.debug("Skipping line, diagonal: " + gl
          + " (" + pdfName + ')');
    }
  }

  private boolean canJoinBlock(VerticalLine v, SingleLineBlock block) {
    
    // The horizontal distance between line and block may be at most 75% of the line's width.
    // Example: width 12 allows a gap of 9.
    if (v.xpos() < block.xpos()) {
        if ((block.xpos() - v.endxpos()) > v.width() * .75f)
          return false;
      }
      else if ((v.xpos() - block.endxpos()) > v.width() * .75f)
        return false;

    // Besides being close, the two must share at least 65% vertical overlap with no rule or rect
    // between them.
    return calcOverlapPct(
           v.ypos(), v.endypos(), block.ypos(), block.endypos()) >= .65f
        && null == findHorizontalObstacle(v, block);
  }

  public void add(TextUnitImpl first) {
    // The counter stamps drawing order, which outputOrderComparator later restores within each
    // rotation range.
    first.outputOrder = outputCounter.nextInt();
    // Once a unit with nonzero theta is seen, the flag stays set for the whole page.
    if (!hasRotatedText) hasRotatedText = first.getTheta() != 0;
    // Units in a vertical-writing font bypass the horizontal pipeline and are grouped by
    // groupLines.
    if (first.getFontMapping().isHorizontal())
      outputs.append(first);
    else {
      if (verticalUnits == null)
        verticalUnits = new TextUnitList(128);
      verticalUnits.append(first);
    }
  }

  private BlockList groupLines(TextUnitList units) {
    // The returned empty list is a single static instance shared by every layout.
    if (units.size() == 0) return emptyBlockList;

    LineList lines = new LineList();
    VerticalLine line = null;
    TextUnitImpl u;
    Iterator iter = units.resettableIterator();
    
    // Units join the current line only in input order; a unit that does not continue it starts a
    // new line, so earlier lines are never revisited.
    while (iter.hasNext()) {
      u = (TextUnitImpl) iter.next();
      if (line != null && continuesLine(u, line)) {
        line.add(u);
        continue;
      }
      
      line = new VerticalLine(u);
      lines.add(line);
    }
    
    if (LAYOUT_TRACE)
      for (Iterator iter2 = lines.iterator(); iter2.hasNext();) {
        VerticalLine vline = (VerticalLine) iter2.next();
        GLine trace_line = new GLine(vline.xpos(), vline.ypos(), 
            vline.endxpos(), vline.ypos());
        traceLines.add(trace_line);
      }
    
    BlockList blocks = new BlockList();
    outer:
    for (Iterator liter = lines.iterator(); liter.hasNext();) {
      VerticalLine vline = (VerticalLine) liter.next();

      // Each vertical line joins the first block that accepts it, in block creation order,
      // otherwise it starts a new single-line block.
      for (int i = 0, cnt = blocks.getChildCnt(); i < cnt; ++i) {
        SingleLineBlock block = (SingleLineBlock) blocks.getChild(i);
        if (canJoinBlock(vline, block)) {
          block.add(vline);
          continue outer;
        }
      }
      
      SingleLineBlock block = new SingleLineBlock(xPosComparator);
      block.add(vline);
      blocks.addChild(block);
    }
    
    return blocks;
  }

  void removeLines(List unused) {
    Object o;
    // Only GLine and RectImpl entries are acted on; anything else in the list is ignored.
    for (Iterator iter = unused.iterator(); iter.hasNext();) {
      o = iter.next();
      if (o instanceof GLine) {
        switch (((GLine) o).type()) {
        case 0:
          glines_horiz.remove(o);
          break;
        case 1:
          glines_vert.remove(o);
          break;
        }
      }
      else if (o instanceof RectImpl) {
        rects.remove2((RectImpl) o);
      }
    }
  }

  /**
   * The page's text units. Unless the library is licensed with the Text feature, they come back in
   * shuffled chunks of 16.
   */
  public Collection getCharacters() {
    if (PDF.isLicensed() && PDF.hasFeature(PDF.Feature.Text))
      return new ArrayList(outputs.asList());
    // Chunks of 16 stay internally ordered; only their sequence is shuffled.
    List chunks = MiscUtilities.partition(outputs.asList(), 16);
    Collections.shuffle(chunks);
    ArrayList ret = new ArrayList(outputs.size());
    for (Iterator i = chunks.iterator(); i.hasNext();) ret.addAll((List) i.next());
    return ret;
  }

  /**
   * Adds a column boundary at x = position, or at the halves, thirds or quarters of the page width
   * for the COLUMN_POSITION sentinels. Column detection takes every whitespace gap between blocks
   * that holds a partition as a column gap. A page already laid out is laid out again.
   */
  public void addColumnPartition(int position) {
    // Example: COLUMN_POSITION_THIRDS on a 600-wide page adds partitions at 200 and 400; any other
    // value is taken as a literal x position.
    int parts = position == COLUMN_POSITION_HALVES ? 2 : position == COLUMN_POSITION_THIRDS ? 3
        : position == COLUMN_POSITION_QUARTERS ? 4 : 1;
    if (parts == 1) columnPartitions.add(position);
    for (int i = 1; i < parts; ++i) columnPartitions.add(pageWidth * i / (float) parts);
    // Partitions stay in the list across relayouts, so repeated calls accumulate.
    if (blocks.size() > 0) {
      blocks = new BlockList();
      prepareLayout();
    }
  }

  /* true if a column partition lies within the gap's x span */
  private boolean isPartitioned(Region gap) {
    for (int i = 0, cnt = columnPartitions.size(); i < cnt; ++i)
      if (columnPartitions.get(i) >= gap.xpos() && columnPartitions.get(i) <= gap.endxpos()) return true;
    return false;
  }

  public BlockList getBlockList() { return blocks; }
  public List getBlocks() { return blocks.asList(); }
  public BlockParent getTextContent() { return this; }
  
  private static void joinLines(BlockParent blocks) {
    // Only leaf blocks join their lines; parents just recurse.
    for (int i = 0, cnt = blocks.getChildCnt(); i < cnt; ++i) {
      BaseBlockImpl b = (BaseBlockImpl) blocks.getChild(i);
      if (b.getChildCnt() > 0)
        joinLines(b);
      else
        b.joinLines();
    }
  }

  private void mergeCloseLines() {
    int horizCnt = glines_horiz.size();
    if (horizCnt > 1) {
      Collections.sort(glines_horiz, new GLine.GLineXPosComparator());
      // With the list sorted by start x, a later rule starting more than 2 units past the current
      // end ends the search. Example: 100-200 at y 50 and 201-260 at y 51 become one rule 100-260.
      for (int i = 0; i < horizCnt; ++i) {
        GLine horiz = (GLine) glines_horiz.get(i);
        for (int i2 = i + 1; i2 < horizCnt; ++i2) {
          GLine other = (GLine) glines_horiz.get(i2);
          if (other.x1() - horiz.x2() > 2) break;
          if (Math.abs(horiz.ypos() - other.ypos()) <= 2) {
            if (other.x2() > horiz.x2()) horiz.setx2(other.x2());
            // Removing at i2 shifts the rest down, so i2 steps back and the count shrinks to
            // match.
            glines_horiz.remove(i2--);
            --horizCnt;
          }
          else continue;
        }
      }
    }

    int vertCnt = glines_vert.size();
    if (vertCnt > 1) {
      Collections.sort(glines_vert, new GLine.GLineYPosComparator());
      // The same pass for vertical rules: sorted by start y, a rule starting within 2 units of the
      // current end and at an x within 2 units is removed after its y1 is copied onto the kept
      // rule.
      for (int i = 0; i < vertCnt; ++i) {
        GLine vert = (GLine) glines_vert.get(i);
        for (int i2 = i + 1; i2 < vertCnt; ++i2) {
          GLine other = (GLine) glines_vert.get(i2);
          if (other.ypos() - vert.endypos() > 2f) break;
          if (Math.abs(vert.xpos() - other.xpos()) <= 2) {
            vert.sety1(other.y1());
            glines_vert.remove(i2--);
            --vertCnt;
          }
          else continue;
        }
      }
    }
  }

  /** Takes out of every block the lines that are textual rules (see isTextualRule). */
  private static void removeTextualRules(BlockParent blocks) {
    for (int i = 0, cnt = blocks.getChildCnt(); i < cnt; ++i) {
      BaseBlockImpl b = (BaseBlockImpl) blocks.getChild(i);
      if (b.getChildCnt() > 0)
        removeTextualRules(b);
      // A block's lines are replaced only when at least one line was dropped.
      ArrayList kept = new ArrayList(b.getLineCnt());
      for (int li = 0, lcnt = b.getLineCnt(); li < lcnt; ++li)
        if (!isTextualRule((BaseLineImpl) b.getLine(li))) kept.add(b.getLine(li));
      if (kept.size() < b.getLineCnt()) {
        b.removeAllLines();
        b.addAllLines(kept);
      }
    }
  }

  /** true if the line is one of the characters _ - = ~ en dash, em dash, written three or more times */
  private static boolean isTextualRule(BaseLineImpl line) {
    StringBuffer text = new StringBuffer();
    for (int i = 0, cnt = line.getTextUnitCnt(); i < cnt; ++i) {
      char[] chars = line.getTextUnit(i).getCharacterSequence();
      // Falls back to the unit's character code when it has no character sequence. Example: "---"
      // is a rule, "--" is too short and "-=-" mixes characters.
      if (chars == null) text.append((char) ((TextUnitImpl) line.getTextUnit(i)).charCode);
      else text.append(chars);
    }
    if (text.length() < 3 || "_-=~\u2013\u2014".indexOf(text.charAt(0)) < 0) return false;
    for (int i = 1; i < text.length(); ++i)
      if (text.charAt(i) != text.charAt(0)) return false;
    return true;
  }

  private void removeEmptyBlocks(BlockParent blocks) {
    // Bottom-up: children are cleaned first, so a parent emptied by the recursion is removed too;
    // blocks of this type are kept even when empty.
    for (int i = blocks.getChildCnt() - 1; i > -1; --i) {
      BaseBlockImpl b = (BaseBlockImpl) blocks.getChild(i);
      if (b.getChildCnt() > 0) {
        removeEmptyBlocks((BlockParent) b);
        if (b.getChildCnt() == 0 && !b.isType(4098)) {
          blocks.removeChild(i);
        }
      }
      else if (b.getLineCnt() == 0 && !b.isType(4098))
        blocks.removeChild(i);
    }
  }

  private boolean continuesLine(TextUnitImpl u, VerticalLine line) {
    // In vertical writing a unit's width plays the role of height, so it must match the line's
    // ascent within 12.5% of the unit's width.
    if (!overlapsHorizontally(u, line) 
        || !isApproxEqual(u.width(), line.ascent(), u.width() * .125f))
      return false;
    
    // Vertical gaps must be under thickness times charLineSpaceFactor. Example: thickness 10 and
    // the default 1.75 allow up to 17.5 units, with no rule between them.
    if (u.ypos() > line.endypos()) {
      return u.ypos() - line.endypos() 
        < (line.thickness() * (charLineSpaceFactor)) 
        && null == findVerticalObstacle(u, line, false);
    }
    
    if (u.endypos() < line.ypos())  {
      return line.ypos() - u.endypos() 
        < (line.thickness() * (charLineSpaceFactor)) 
        && null == findVerticalObstacle(u, line, false);
    }
    
    return true;
  }

  private final static boolean overlapsHorizontally(TextUnitImpl u, 
      VerticalLine line) {
    return u.xpos() <= line.endxpos() && u.endxpos() >= line.xpos();
  }

  public final static boolean isOnSameLine(Line a, Line other) {
    // The overlap percentage must exceed 0.5 of the vertical extents.
    return calcOverlapPct(a.ypos(), a.endypos(), 
        other.ypos(), other.endypos()) > .5f;
  }
    
  Region findHorizontalObstacle(Region first, Region second) {
    // The y index is built on first use from the rects and vertical rules present at that moment,
    // and never rebuilt afterwards.
    if (yRegions == null) buildVerticalIndex();
    if (yRegions.size() == 0) return null;
    
    Region left, right;
    if (first.xpos() < second.xpos()) {
      left = first;
      right = second;
    }
    else {
      left = second;
      right = first;
    }
    
    final float minx = left.endxpos(), maxx = right.xpos();
    // A rect counts if either vertical edge falls in the horizontal gap between the regions; a
    // rule counts if its x does. The search covers only the shared vertical range.
    IntervalTree.Conditional c = new IntervalTree.Conditional() {
    	    private Region other;
    	    public boolean isTrueFor(Object obj) {
    	      other = (Region) obj;
    	      if (other instanceof RectImpl) {
    	    	  return (other.xpos() >= minx && other.xpos() <= maxx)
    	    	    || (other.endxpos() >= minx && other.endxpos() <= maxx);
    	      }
    	      else {
    	    	  return other.xpos() >= minx && other.xpos() <= maxx;
    	      }
    	    }
    	  };
    
    IntervalTree.Node node = yRegions
      .first_match(Math.max(first.ypos(), second.ypos()), 
          Math.min(first.endypos(), second.endypos()), c);
    
    return node == null ? null : (Region) node.getValue();
  }

  Region findVerticalObstacle(Region first, Region second,
      boolean contains) {
    // Depends on xRegions, which only buildHorizontalIndex sets, so this runs only after
    // prepareLayout has built it.
    if (xRegions.size() == 0) return null;
    
    Region top, bottom;
    if (first.ypos() < second.ypos()) {
      top = first;
      bottom = second;
    }
    else {
      top = second;
      bottom = first;
    }
    
    // The query spans the shared x range, from the upper region's bottom to the lower region's
    // top.
    return findObstacle(
        Math.max(first.xpos(), second.xpos()), 
        Math.min(first.endxpos(), second.endxpos()), 
        top.endypos(), bottom.ypos(), contains);
  }
  
  private Region findObstacle(final float startX, final float endX, 
      final float startY, final float endY, final boolean contains) {
    
    if (xRegions.size() == 0)
      return null;
    
    IntervalTree.Conditional c = new IntervalTree.Conditional() {
    	    private Region other;
    	    public boolean isTrueFor(Object arg0) {
        
    	      other = (Region) arg0;
    	      // A rect qualifies if its top or bottom edge lies in the y range; a rule qualifies
    	      // only by its start y.
    	      if (arg0 instanceof RectImpl) {
    	        if (!((other.ypos() >= startY 
    	            && other.ypos() <= endY) 
    	          || (other.endypos() >= startY 
    	              && other.endypos() <= endY)))
    	          return false;
    	      }
    	      else if (!(
    	         other.ypos() >= startY 
           	      && other.ypos() <= endY))
    	        return false;
    	      
    	      // With contains the region must span the whole x range, for instance a rule running
    	      // across a gap; otherwise an x overlap above 0.1 is enough.
    	      if (contains)
    	        return other.xpos() <= startX && other.endxpos() >= endX;

    	      return AbstractPage.calcOverlap(startX, endX,
    	          other.xpos(), other.endxpos()) > .1f;
    	    }
    	  };
    
    IntervalTree.Node n = xRegions
      .first_match(startX, endX, c);
    return n == null ? null : (Region) n.getValue();
  }

  private void buildHorizontalIndex() {
    // Indexes rects and horizontal rules by their x spans; vertical rules are not included.
    xRegions = new IntervalTree();
    int cnt = rects.size();
    Region r;
    for (int i = 0; i < cnt; ++i) {
      r = rects.getItem(i);
      xRegions.add(r.xpos(), r.endxpos(), r);
    }
    cnt = glines_horiz.size();
    Region g;
    for (int i = 0; i < cnt; ++i) {
      g = (Region) glines_horiz.get(i);
      xRegions.add(g.xpos(), g.endxpos(), g);
    }
  }
  private void buildVerticalIndex() {
    // Indexes rects and vertical rules by their y spans, for horizontal obstacle searches.
    yRegions = new IntervalTree();
    int cnt = rects.size();
    Region r;
    for (int i = 0; i < cnt; ++i) {
      r = rects.getItem(i);
      yRegions.add(r.ypos(), r.endypos(), r);
    }
    cnt = glines_vert.size();
    Region g;
    for (int i = 0; i < cnt; ++i) {
      g = (Region) glines_vert.get(i);
      yRegions.add(g.ypos(), g.endypos(), g);
    }
  }
  
  private final void writePage(OutputHandler handler, IntPair range) throws IOException {
    handler.startPage(this);
    writeBlocks(blocks, handler, range);
    handler.endPage(this);
  }
  
  public final void pipe(OutputHandler handler) throws IOException {
    // The unbounded range puts no cap on the line breaks writeLineBreak emits.
    writePage(handler, IntPair.UNBOUNDED);
  }
  
  /* writes the blocks, separating consecutive blocks with whitespace */
  static void writeBlocks(BlockParent blocks, OutputHandler handler, 
      IntPair range) throws IOException {
    BaseBlockImpl before = null, block = null;
    
    // wsState tracks what was last written between table-like blocks, so a row does not get
    // repeated separators: 1 after a line break, 2 after spaces; it is never reset within this
    // call.
    int wsState = 0;
    for (int cnt = blocks.getChildCnt(), i = 0; i < cnt; ++i) {
      before = block;
      block = (BaseBlockImpl) blocks.getChild(i);
      if (before != null) {
        // A single-line block on either side, or a next block whose first line starts past the
        // previous block's last line, gets a blank line.
        if (before instanceof SingleLineBlock 
            || block instanceof SingleLineBlock)
          /* just a line; write a line break */
          handler.linebreaks(2);
        else if (!(block instanceof RotationLayer) 
            && !(before instanceof RotationLayer) 
            && block.getFirstLine() != null
            && before.getLastLine() != null
            && block.getFirstLine().ypos() > before.getLastLine().endypos()) {
          handler.linebreaks(2);
        }
        else if (before.isType(4098) && block.isType(4098)) {
          if (block.xpos() > before.xpos() 
                && TableImpl.isOnSameTableRow(before, block)) {
            if (before.getFirstLine() != null && block.getFirstLine() != null) {
              // A single-line cell to the right on the same row is padded by its horizontal
              // distance; when writeWhitespace returns 0, a line break is written instead.
              if (block.getTotalLineCnt() == 1) {
                HorizontalLine tline = (HorizontalLine) block.getFirstLine();
                wsState = writeWhitespace(tline.xpos()
                  - before.getFirstLine().endxpos(), tline.getSpaceWidth(), 
                  tline.getSpaceWidth(), 50, handler);
                if (wsState == 0) {
                  wsState = 1;
                  handler.linebreaks(1);
                }
              }
              else {
                wsState = 1;
                handler.linebreaks(1);
              }
            }
            else if (wsState == 0) {
              wsState = 2;
              handler.spaces(2);
            }
          }
          else if (block.getFirstLine() == null) {
            if (wsState == 0) {
              wsState = 1;
              handler.linebreaks(1);
            }
          }
          else {
            wsState = 1;
            handler.linebreaks(1);
          }
        }
        else if (writeBlockBreak(before, block, handler, range) == 0 
            && before.getLineCnt() == 1) {
          HorizontalLine tline = (HorizontalLine) before.getFirstLine();
          writeWhitespace(block.xpos() - before.endxpos(), 
                  tline.getSpaceWidth(), tline.getSpaceWidth(), 50, handler);
        }
      }
      
      block.pipe(handler, range);
    }
  }
  
  public static void writeBlock(BaseBlockImpl block, 
      OutputHandler handler, IntPair range) 
      throws IOException {
    // Child blocks are written first, then this block's own lines.
    writeBlocks(block, handler, range);
    BaseLineImpl before = null, line = null;
    Object debug = null;

    boolean hvert = block instanceof HorizontalTextBlock;
    for (int cnt = block.getLineCnt(), i = 0; i < cnt; ++i) {
      before = line;
      line = (BaseLineImpl) block.getLine(i);
      
      if (before != null) {
        // Horizontal blocks measure line breaks by y, or by the layer's own origin when rotated;
        // vertical-writing blocks compare x positions.
        if (hvert) {
          if (block instanceof RotationLayer) {
            float beforeVal = before.head()
              .getLinebreakOrigin((RotationLayer) block);
            float lineVal = line.head()
              .getLinebreakOrigin((RotationLayer) block);
            writeLineBreak(beforeVal, lineVal, before, line, 
              handler, range, true);
          }
          else {
            float beforeVal = before.ypos();
            float lineVal = line.ypos();
            writeLineBreak(beforeVal, lineVal, before, line, handler,
              range, true);
          }
        }
        else {
          writeLineBreak(line.xpos(), before.xpos(), before, line, 
            handler, range, true);
        }
      }

      // Non-rotated horizontal lines are indented by their offset from the block's left edge, in
      // space widths.
      if (hvert && !(block instanceof RotationLayer)) {
        writeWhitespace(line.xpos() - block.xpos(), 
            ((HorizontalLine) line).getSpaceWidth(),
            ((HorizontalLine) line).getSpaceWidth(), 50, handler);
      }

      line.pipe(handler, range);
    }
  }

  static int writeBlockBreak(BaseBlockImpl before, 
      BaseBlockImpl block, OutputHandler handler, 
      IntPair range) throws IOException {
    
    float beforeVal = 0, blockVal = 0;
    BaseLineImpl lastLine = before.getLastLine();
    BaseLineImpl firstLine = block.getFirstLine();
    
    // A break is measured only when both blocks have lines; every other case, including layers of
    // different theta or a layer next to an ordinary block, falls through to two line breaks.
    if (lastLine != null 
        && firstLine != null ) {
      if (before instanceof RotationLayer) {
        if (block instanceof RotationLayer) {
          RotationLayer bf = (RotationLayer) before,
            bl = (RotationLayer) block;
          
          if (bf.getTheta() == bl.getTheta() 
              && lastLine.getTextUnitCnt() > 0
              && firstLine.getTextUnitCnt() > 0) {
            
            beforeVal = lastLine.head().getLinebreakOrigin(bf);
            blockVal = firstLine.head().getLinebreakOrigin(bl);
            
            /* text within the same rotation may be flipped; swap the
             * origins if the layer's rotation axis is not sane */ 
            if (!bf.isRotationAxisSane()) {
              float t = beforeVal;
              beforeVal = blockVal;
              blockVal = t;
            }
            
            return writeLineBreak(beforeVal, blockVal, 
                lastLine, firstLine, handler, range, true);
          }
        }
      }
      else if (!(block instanceof RotationLayer)) {
        beforeVal = before.ypos();
        // Compares the previous block's top with the next block's first-line position; a break is
        // forced for bounded or rotated blocks, or when the two do not overlap vertically.
        blockVal = blockBottom(block);
        return writeLineBreak(beforeVal, blockVal, lastLine, firstLine,
            handler, range, 
            before.isBounded() || block.isBounded()
            || block.isRotationLayer() || before.isRotationLayer() ||
            !doesOverlap(before.ypos(), 
                before.endypos(), block.ypos(), block.endypos()));
      }
    }
    
    handler.linebreaks(2);
    
    return 2;
  }
  
  private static float blockBottom(BaseBlockImpl block) {
    // Unbounded, non-table blocks use their first line's position, falling back to the block's end
    // without lines; bounded blocks and tables use their end.
    if (!block.isBounded() && !(block instanceof Table)) {
      Line line = block.getFirstLine();
      return line == null ? block.endypos() : line.ypos();
    }
    return block.endypos();
  }
  
  /* group units into horizontal bands */
  private YRegionIntervalTree buildYRegions(RectList rects, 
      TextUnitList units, boolean keepEmpty) {
    
    // All units are indexed by their y span; rects then claim units in rect order, each claimed
    // unit being removed from both the index and the caller's list.
    YRegionIntervalTree ytree = new YRegionIntervalTree();
    for (int ui = 0, cnt = units.size(); ui < cnt; ++ui) {
      ytree.add(units.getItem(ui));
    }
    
    TextUnitList tmpUnits = new TextUnitList(64);
    
    IntervalTree.LazySearchIterator iter = ytree.lazy_search();
    YRegionIntervalTree bandTree = new YRegionIntervalTree();
    RectImpl r;
    
    for (int ri = 0, cnt = rects.size(); ri < cnt; ++ri) {
      tmpUnits.clear();
      r = rects.getItem(ri);
      iter.reset(r.ypos(), r.endypos());
      while (iter.hasNext()) {
        TextUnitImpl unit = (TextUnitImpl) iter.next();
        if (unitInRect(unit, r)) {
          tmpUnits.append(unit);
          units.remove(unit);
          iter.remove();
        }
      }
      // A rect's units are laid out as their own rows inside its band, so text in a box never
      // merges with text outside it.
      if (tmpUnits.size() > 0) {
        BaseBlockImpl band = new HorizontalTextBlock(tUnitEndYposComparator, r);
        band.setChildBlockList(buildRotatedBlocks(tmpUnits));
        bandTree.add(band);
      }
      else if (keepEmpty) {
        bandTree.add(new HorizontalTextBlock(tUnitEndYposComparator, r));
      }
    }
    
    return bandTree;
  }
  
  private final static boolean rectCoversRegion(Region bounded, 
      RectImpl other) {
    // The rect's area must exceed 80% of the region's, and their intersection must exceed 70% of
    // it. Example: a 10x10 unit fully inside a 12x12 rect gives 144 > 80 and 100 > 70, so it is
    // covered.
    return other.area() > bounded.area() * .8f 
      && calcOverlap(other.x, other.endxpos(), bounded.xpos(), 
          bounded.endxpos()) 
        * calcOverlap(other.y, other.endypos(), bounded.ypos(), 
            bounded.endypos())
          > bounded.area() * .7f;
  }
  
  private final static boolean unitInRect(TextUnitImpl unit, RectImpl r) {
    // Otherwise the unit must start at or right of the rect's left edge, have over 40% of its
    // width inside, and lie fully inside vertically. Example: a unit 195-205 in a rect ending at
    // 200 has 5 / 10 = 0.5 inside.
    return rectCoversRegion(unit, r)
    /* if unit is within the bounds of the rectangle */
      || unit.xpos() >= r.xpos()
      /* must have more than .4f*char width of the unit in the 
       * rectangle */
      && calcOverlap(unit.xpos(), unit.endxpos(), r.x, r.endxpos()) /
        unit.width() > .4f
      && unit.endypos() <= r.endypos() 
      && unit.ypos() >= r.ypos();
  }
  
  private LineList buildLines(Iterator units, SegmentationRules rules) {
    LineList lines = new LineList();
    TextUnitImpl unit;
    HorizontalLine line = null;
    // Units are consumed in iterator order; the rules decide only whether a unit extends the
    // current line, so a rejected unit always starts a new one.
    while (units.hasNext()) {
      unit = (TextUnitImpl) units.next();
      if (line == null) {
        line = new HorizontalLine(unit);
        continue;
      }
      
      if (rules.acceptsUnit(unit, line))
        line.add(unit);
      else {
        lines.add(line);
        line = new HorizontalLine(unit);
      }
    }
    
    lines.add(line);
    
    if(LAYOUT_TRACE)
      for (int ei = 0, cnt = lines.size(); ei < cnt; ++ei) {
        Line eline = lines.get(ei);
        GLine trace_line = new GLine(eline.xpos(), eline.ypos(), 
            eline.endxpos(), eline.ypos());
        traceLines.add(trace_line);
      }

    return lines;
  }
  
  private BlockList buildRotatedBlocks(TextUnitList units) {
    if (units.size() == 0) return emptyBlockList;
    
    // Without rotated text all units are handled as one upright range in drawing order.
    if (!hasRotatedText) {
      units.sort(outputOrderComparator);
      return buildBlockRows(units.resettableIterator(), standardRules, 0);
    }
    
    ArrayList abNodes = new ArrayList();
    units.sort(rotationComparator);
    int prior = -1;
    float last = Integer.MIN_VALUE;
    TextUnitImpl unit;
    
    // A new range starts when a unit's theta exceeds the current range's theta by more than 5.
    // Example: thetas 0, 0, 3, 90, 92 give ranges [0, 3) at 0 and [3, 5) at 90.
    for (int ci = 0, cnt = units.size(); ci < cnt; ++ci) {
      unit = units.getItem(ci);
      if (unit.getTheta() > last) {
        if (prior > -1) 
          abNodes.add(new Range(prior, ci, 
              units.getItem(prior).getTheta()));
        prior = ci;
        last = unit.getTheta() + 5;
      }
    }
    abNodes.add(new Range(prior, units.size(), 
        units.getItem(prior).getTheta()));
    
    Range ab;
    BlockList rows, blocks = new BlockList();
    /* go down the list in order to build the layouts at the end first */
    for (int ri = abNodes.size() - 1; ri > -1; --ri) {
      ab = (Range) abNodes.get(ri);

      /* mostlyRotated is set once a rotated range holds > 75% of the units */ 
      if (!mostlyRotated && Math.abs(ab.theta) > 2.5f)
        mostlyRotated = ab.end - ab.start > .75f * units.size();
      
      // Each range is re-sorted into drawing order before lines are built; theta is truncated to
      // an int for the layer.
      units.sortRange(ab.start, ab.end, outputOrderComparator);
      float theta = units.getItem(ab.start).getTheta();
      rows = buildBlockRows(units.iterator(ab.start, ab.end), standardRules, 
          (int) theta);
      blocks.addChildren(rows);
    }
    
    return blocks;
  }

  private BlockList buildBlockRows(ResettableIterator units,
      SegmentationRules rules, int theta) 
  {
    RotationLayer.TranslationPoint minPt = null;
    // Rotated units get their baselines normalized so lines and blocks are built in upright
    // coordinates; they stay normalized until prepareLayout's transformBlocks puts them back.
    if (theta != 0) {
      minPt = RotationLayer.TranslationPoint.fromMinCorner(units);
      units.reset();
      while (units.hasNext()) {
        final TextUnitImpl unit = (TextUnitImpl) units.next();
        unit.getBaseline().normalize(unit, pageWidth, pageHeight);
      }
      units.reset();
    }
    
    LineList lines = buildLines(units, rules);
    
    if (lines.size() == 1) {
      BlockList block_ret = new BlockList(1);
      HorizontalTextBlock block;
      if (theta == 0)
        block = new HorizontalTextBlock(
            (HorizontalLine) lines.get(0), tUnitEndYposComparator);
      else {
        block = new RotationLayer(
            tUnitEndYposComparator, theta, minPt, 
            variableRotationRules.rotator);
        block.add((HorizontalLine) lines.get(0));
      }
      block_ret.addChild(block);
      return block_ret;
    }
    
    if (theta == 0) {
      // The spacing field is set before any block is grown, because isAlignedWithBlock reads it
      // during acceptsBlock; rotated rows leave it at -1.
      verticalSpacing = findLineSpacing(lines);
    } else 
      /* verticalSpacing is only set for horizontal text */
      verticalSpacing = -1;
    
    BlockList rowBlocks = new BlockList();
    
    HorizontalLine hline;
    float topMax, bottomMin;
    
    IntervalTree yregions = new IntervalTree();
    IntervalTree.LazySearchIterator tree_iter = yregions.lazy_search(false);
    
    outer:
    for (int li = 0, lcnt = lines.size(); li < lcnt; ++li) {
      hline = (HorizontalLine)lines.get(li);
      float f1 = hline.thickness * 2.5f;
      topMax = hline.ypos() - f1;
      bottomMin = hline.endypos() + f1;
      
      /* Merge this line with the first prior y interval that the line is 
         in / abuts */
      tree_iter.reset(topMax, bottomMin);
      HorizontalTextBlock block;
      IntervalTree.Node n;
      float curHeight;
      while (tree_iter.hasNext()) {
        n = tree_iter.nextNode();
        
        block = (HorizontalTextBlock) n.getValue();
        // A line joins the first unbounded block within the window that the rules accept; a block
        // that grew is re-keyed in the tree.
        if (block.isBounded()) continue;
        
        if (!rules.acceptsBlock(hline, block)) continue;
        
        curHeight = block.height();
        block.add(hline);
        
        // block size changed with the above add()
        if (block.height() > curHeight) {
          tree_iter.remove();
          yregions.add(block.ypos(), block.endypos(), block);
        }
        
        continue outer;
      }
      
      if (theta == 0)
        block = new HorizontalTextBlock(hline, tUnitEndYposComparator);
      else {
        block = new RotationLayer(
            tUnitEndYposComparator, theta, minPt, 
            variableRotationRules.rotator);
        block.add(hline);
      }
      
      yregions.add(block.ypos(), block.endypos(), block);
    }
    
    // Blocks are emitted in tree order, not in the order they were created.
    tree_iter.reset(Integer.MIN_VALUE, Integer.MAX_VALUE);
    while (tree_iter.hasNext()) {
      rowBlocks.addChild((Block) tree_iter.next());
    }
    return rowBlocks;
  }
  
  private class Range {
    /**
     * A half-open range of indexes into the units list after it is sorted by rotation.
     */
    public final int start, end;
    /* the apparent theta of this range of TextUnitImpl objects */
    public final float theta;
    public Range(int start, int end, float theta) {
      this.start = start;
      this.end = end;
      this.theta = theta;
    }
  }
  
  abstract static class SegmentationRules {
    public abstract boolean acceptsUnit(TextUnitImpl unit, HorizontalLine line);

    /**
     * The base rule accepts only blocks without child blocks; subclasses add their own geometric
     * tests.
     */
    public boolean acceptsBlock(HorizontalLine line, HorizontalTextBlock block) {
      return block.getChildCnt() == 0;
    }
  }

  private class VariableRotationSegmentationRules 
    extends SegmentationRules 
  {
    /**
     * The rotator is shared with every RotationLayer built here, and the four points are scratch
     * fields overwritten by each call.
     */
    private final VariableRotator rotator = new VariableRotator();
    
    private final FloatPoint 
      pointA = new FloatPoint(),
      pointB = new FloatPoint(),
      pointC = new FloatPoint(),
      pointD = new FloatPoint();
    
    public boolean acceptsUnit(TextUnitImpl unit, HorizontalLine line) {
      // Unit and line must overlap by over 50% in rotated y, with line height matching thickness
      // within 12.5%, then pass a gap check in rotated coordinates.
      if (!overlapsLineRotated(unit, line)) return false;
      
      if (!isApproxEqual(unit.lineHeight(), 
          line.thickness(), unit.lineHeight() * .125f))
        return false;
      
      // compare the rotated positions of the unit's baseline and the line
      pointA.set(unit.getBaseline().x1(), unit.getBaseline().y1());
      rotator.rotate(pointA, pageWidth, pageHeight);
      
      pointD.set(line.xpos(), line.endypos());
      rotator.rotate(pointD, pageWidth, pageHeight);
      
      // The rotated gap above or below must stay under the unit's space threshold times
      // charLineSpaceFactor.
      if (pointA.ypos() > pointD.ypos()) {
        return pointA.ypos() - pointD.ypos()
          < unit.getSpaceThreshold() 
              * (charLineSpaceFactor);
      }
      
      pointB.set(unit.getBaseline().x1(), unit.getBaseline().y2());
      rotator.rotate(pointB, pageWidth, pageHeight);
      pointC.set(line.xpos(), line.ypos());
      rotator.rotate(pointC, pageWidth, pageHeight);
      
      if (pointB.ypos() < pointC.ypos())  
        return pointC.ypos() - pointB.ypos()
          < unit.getSpaceThreshold() * (charLineSpaceFactor);
      
      
      return true;
    }
    
    public boolean acceptsBlock(HorizontalLine line, HorizontalTextBlock block) {
      
      if (!super.acceptsBlock(line, block)) return false;
      
      // Heights must agree within 0.5, and the rotated x spans must overlap by at least 65%.
      if (!isApproxEqualValue(line.height(), block.getAvgLineThickness()))
        return false;
      
      pointA.set(block.xpos(), block.ypos());
      rotator.rotate(pointA, pageWidth, pageHeight);
      pointB.set(block.endxpos(), block.ypos());
      rotator.rotate(pointB, pageWidth, pageHeight);
      pointC.set(line.xpos(), line.ypos());
      rotator.rotate(pointC, pageWidth, pageHeight);
      pointD.set(line.endxpos(), line.ypos());
      rotator.rotate(pointD, pageWidth, pageHeight);
      
      if (calcOverlapPct(pointC.xpos(), pointD.xpos(), 
          pointA.xpos(), pointB.xpos()) < .65f) return false;
      
      // The estimated break count to the block's first or last line may be at most 2 in either
      // direction.
      if (pointC.ypos() > pointA.ypos())
        return Math.abs(lineBreakCount(pointC.ypos(), pointA.ypos(), 
          line, block.getFirstLine())) <= 2;
      
      HorizontalLine lastLine = (HorizontalLine) block.getLastLine();
      
      pointB.set(lastLine.xpos(), lastLine.ypos());
      rotator.rotate(pointB, pageWidth, pageHeight);
      
      return Math.abs(lineBreakCount(pointB.ypos(), pointC.ypos(), 
          lastLine, line)) <= 2;
    }
    
    public boolean overlapsLineRotated(TextUnitImpl unit, HorizontalLine line)
    {
      pointA.set(unit.getBaseline().x1(), unit.getBaseline().y1());
      rotator.rotate(pointA, pageWidth, pageHeight);
      pointC.set(line.xpos(), line.ypos());
      rotator.rotate(pointC, pageWidth, pageHeight);
      // Compares rotated y spans, using the unrotated height of each.
      return calcOverlapPct(
             pointA.ypos(), pointA.ypos() + unit.height(), 
             pointC.ypos(), pointC.ypos() + line.height()) > .5f;
    }
  }
  
  private static boolean isApproxEqualValue(float a, float b) {
    // A tolerance of 0.5 units, passed to isEqual.
    return isEqual(a, b, .5f);
  }
  
  /**
   * Counts rows, text units and whitespaces over lines sorted vertically. Lines overlapping each
   * other vertically by more than half belong to one row, and a row's counts are added when the
   * next row starts or the lines end.
   */
  private LineMetrics computeLineMetrics(ArrayList lines, ArrayList tmpLine, ColumnGapRect vgap, boolean rowIsHoriz) {
    float minX = Integer.MAX_VALUE,
      maxX = Integer.MIN_VALUE;
    HorizontalLine h;

    for (int hi = 0, hcnt = lines.size(); hi < hcnt; ++hi) {
      h = (HorizontalLine) lines.get(hi);
      if (h.xpos() < minX) minX = h.xpos();
      if (h.endxpos() > maxX) maxX = h.endxpos();
    }
    
    float whitespaceCnt = 0,
      textUnitsInRow = 0,
      stackedLineBreakHeight = 0,
      rowCnt = 0;
    HorizontalLine line = null;
    HorizontalLine last;
    tmpLine.clear();
    
    // The loop runs one step past the end with a null line, so the last row's counts are flushed
    // by the same code.
    for (int li = 0, cnt = lines.size(); li <= cnt; ++li) {
      last = line;
      line = li < cnt ? (HorizontalLine) lines.get(li) : null;
      if (last == null) {
        ++rowCnt;
        tmpLine.add(line);
        continue;
      }
      
      // Each extra line on the same row counts as one whitespace between pieces.
      if (li != cnt && isOnSameLine(last, line)) {
        /* on the same line */
        ++whitespaceCnt;
      }
      else {
        /* on a different line */
        Collections.sort(tmpLine, xPosComparator);
        HorizontalLine lastUnit = null;
        for (int i3 = 0, cnt2 = tmpLine.size(); i3 < cnt2; ++i3) {
          HorizontalLine last2 = lastUnit;
          lastUnit = (HorizontalLine) tmpLine.get(i3);
          whitespaceCnt += lastUnit.countWhitespaces();
          textUnitsInRow += lastUnit.getTextUnitCnt();
          if (last2 != null) {
            whitespaceCnt += HorizontalLine.whitespaceCount(last2.tail(), 
                lastUnit.head(), last2, last2.getSpaceWidth());
          }
        }
        tmpLine.clear();
        
        if (li < cnt) {
          // Break counts between consecutive rows are summed into the stacked total.
          stackedLineBreakHeight += lineBreakCountFor(last, line);
          ++rowCnt;
        }
      }
      
      tmpLine.add(line);
    }
    
    return new LineMetrics
    (
          textUnitsInRow, 
          whitespaceCnt,  
          stackedLineBreakHeight, 
          rowCnt);
  }
  
  private boolean isValidColumnMetrics(LineMetrics metrics) {
      // Needs at least 4 rows, an average of 10 units and 0.5 whitespaces per row. Example: 5 rows
      // with 60 units and 3 spaces give 12 and 0.6, which passes.
      if (metrics.lineCount < 4) {
        return false;
      }
      
      if (metrics.textUnitTotal / metrics.lineCount < 10) {
        return false;
      }
  
      if (metrics.spacingTotal / metrics.lineCount < .5f) {
        return false;
      }
      
      return true;
  }
  
  private int countLines(BlockList blocks) {
    int lines = 0;
    for (int i = 0, cnt = blocks.size(); i < cnt; ++i) {
      // Counts lines in nested blocks as well, through getTotalLineCnt.
      lines += ((BaseBlockImpl) blocks.getChild(i)).getTotalLineCnt();
    }
    return lines;
  }
  
  private void collectThicknesses(BaseBlockImpl block, FloatList thicknesses) 
  {
    // Only leaf blocks contribute thicknesses; parents recurse.
    if (block.getChildCnt() > 0) {
      for (int i = 0, cnt1 = block.getChildCnt(); i < cnt1; ++i) {
        collectThicknesses(((BaseBlockImpl) block.getChild(i)), 
            thicknesses);
      }
      return;
    } 
    for (int i = 0, cnt2 = block.getLineCnt(); i < cnt2; ++i) {
      thicknesses.add(((BaseLineImpl) block.getLine(i)).thickness());
    }
  }
  
  private float medianThickness(BlockList left, BlockList right) {
    FloatList thicknesses = new FloatList(128);
    for (int i = 0, cnt = left.getChildCnt(); i < cnt; ++i) {
      collectThicknesses((BaseBlockImpl) left.getChild(i), thicknesses);
    }
    for (int i = 0, cnt = right.getChildCnt(); i < cnt; ++i) {
      collectThicknesses((BaseBlockImpl) right.getChild(i), thicknesses);
    }
    
    thicknesses.sort();
    
    float measure;
    int cnt = thicknesses.size();
    // The median of all leaf line thicknesses on both sides. Example: 8, 10, 12, 14 give (10 + 12)
    // / 2 = 11.
    if (cnt % 2 == 1)
      measure = thicknesses.get(cnt / 2);
    else {
      int i = cnt / 2;
      measure = (thicknesses.get(i) + thicknesses.get(i - 1)) / 2f;
    }
    
    return measure;
  }
  
  /**
   * A gap is accepted only with lines on both sides and with each side passing
   * isValidColumnMetrics (or, instead of the metrics, a column partition in the gap). A side whose
   * text sits only in tables or single-line blocks yields no lines and skips that check. When both
   * sides contain such blocks, the right side is not examined further.
   */
  public boolean isColumnValid(ColumnGapRect vgap, BlockList left, BlockList right) {
    
    if (countLines(left) == 0 || countLines(right) == 0) {
      return false;
    }
    if (isPartitioned(vgap)) return true;
    // reject column gaps narrower than a quarter of the median line thickness
    if (vgap.width() < medianThickness(left, right) / 4f) {
      return false;
    }
    
    ArrayList onLineLeft = new ArrayList(32);
    ArrayList onLineRight = new ArrayList(32);
    ArrayList tmpLine = new ArrayList(16);
    
    // Tables and single-line blocks contribute no lines and only set the returned flag.
    boolean tables = ColumnGapRect.collectLines(left, onLineLeft);
    LineMetrics metrics;
    if (onLineLeft.size() > 0) {
      Collections.sort(onLineLeft, tUnitVertComparator);
      metrics = computeLineMetrics(onLineLeft, tmpLine, vgap, true);
      
      if (!isValidColumnMetrics(metrics)) {
        return false;
      }
    }
    
    if (ColumnGapRect.collectLines(right, onLineRight) && tables)
      return true;
    
    if (onLineRight.size() > 0) {
      Collections.sort(onLineRight, tUnitVertComparator);
      metrics = computeLineMetrics(onLineRight, tmpLine, vgap, false);
      
      if (!isValidColumnMetrics(metrics)) {
        return false;
      }
    }
    
    return true;
  }

  public int getChildCnt() {
    // The page itself acts as the block parent by delegating reads and removals to its block list.
    return blocks.getChildCnt();
  }

  public Block getChild(int i) {
    return blocks.getChild(i);
  }

  public Block removeChild(int i) {
    return blocks.removeChild(i);
  }

  public void addChild(Block block) {
    // Additions and sorting through the page are refused and throw; callers work on getBlockList
    // instead.
    throw new UnsupportedOperationException("Page implementation does not support addition to block hierarchy.");
  }

  public void sortChildren(Comparator comparator) {
    throw new UnsupportedOperationException("Page implementation does not support sorting of member blocks.");
  }

  public void removeAllChildren() {
    blocks.removeAllChildren();
  }
  
  /**
   * Public so code outside this class can use the same vertical orderings.
   */
  public final Comparator tUnitEndYposComparator = new Comparators.YPosExtentComparator();
  public final Comparator tUnitVertComparator = new Comparators.YPosComparator();
  private final Comparator xPosComparator = new Comparators.XPosComparator();
  private final Comparator rotationComparator = new TextUnitImpl.RotationComparator();
  private final static BlockList emptyBlockList = new BlockList(0);
  private final Comparator outputOrderComparator = new TextUnitImpl.OutputOrderComparator();
  /**
   * Read once when the class loads, so changing the log level later has no effect here.
   */
  protected static boolean LOG_DEBUG = log.isDebugEnabled();
  private final Counter outputCounter = new Counter(0L);
  private HashSet underlineRects;
  
  /**
   * Taken from an overridable method during construction; an override runs before the subclass's
   * own fields are set, so it must return a constant.
   */
  private final float charLineSpaceFactor = getCharLineSpaceFactor();
  
  private final SegmentationRules standardRules = new StandardSegmentationRules();
  private class StandardSegmentationRules 
    extends SegmentationRules {
    
    public final boolean acceptsUnit(TextUnitImpl unit, HorizontalLine line) {
      if (!overlapsLine(unit, line)) return false;
      
      if (!isApproxEqual(unit.getAscent(), 
          line.height(), unit.getAscent() * .125f))
        return false;
      
      if (unit.xpos() > line.endxpos()) {
        return unit.xpos() - line.endxpos()
          < unit.getSpaceThreshold() * (charLineSpaceFactor)
          && null == findHorizontalObstacle(unit, line);
      }
      
      if (unit.endxpos() < line.xpos())  
        return line.xpos() - unit.endxpos()
          < unit.getSpaceThreshold() * (charLineSpaceFactor)
          &&  null == findHorizontalObstacle(unit, line);
      
      return true;
    }
    
    public final boolean overlapsLine(TextUnitImpl unit, HorizontalLine line) {
      /* .5f represents percentage overlap */
      return calcOverlapPct(unit.ypos(), 
          unit.endypos(), line.ypos(), line.endypos()) > .5f;
    }
    
    public final boolean acceptsBlock(HorizontalLine line, HorizontalTextBlock block) {
      return super.acceptsBlock(line, block)
        && isApproxEqualValue(line.height(), block.getAvgLineThickness())
        && calcOverlapPct(
          line.xpos(), line.endxpos(), block.xpos(), block.endxpos()) >= .65f
        && isAlignedWithBlock(line, block)
        && null == findVerticalObstacle(line, block, false);
    }
    
    private boolean isAlignedWithBlock(BaseLineImpl unit, BaseBlockImpl block) 
    {
      /* without a known line spacing, limit the line break count instead */
      if (verticalSpacing == -1) {
        if (unit.ypos() > block.endypos()) {
          return Math.abs(lineBreakCountFor(unit, block
            .getFirstLine())) <= 2;
        }
        if (unit.endypos() < block.ypos()) {
          return Math.abs(lineBreakCountFor(block.getLastLine(), unit)) 
            <= 2;
        }
        return true;
      }

      if (unit.ypos() > block.endypos()) {
        return unit.ypos() - verticalSpacing
          <= block.endypos();
      }
      
      if (unit.endypos() < block.ypos()) {
        return unit.endypos() + verticalSpacing 
          >= block.ypos();
      }
      
      return true;
    }
  }
  
  private final VariableRotationSegmentationRules variableRotationRules 
    = new VariableRotationSegmentationRules();
  
  protected TextUnitList outputs = new TextUnitList(512);
  private TextUnitList verticalUnits;
  /**
   * -1 means no spacing is known, and isAlignedWithBlock then falls back to counting line breaks.
   */
  private float verticalSpacing = -1;
  private boolean hasRotatedText = false;
  private boolean mostlyRotated = false;
  
  protected ArrayList paths = new ArrayList();
  private RegionIndex rectBucketer = new RegionIndex();
  protected RectList rects = new RectList();
  protected ArrayList glines_vert = new ArrayList(),
          glines_horiz = new ArrayList();
  
  protected BlockList blocks = new BlockList();
  private final FloatList columnPartitions = new FloatList(4);
  /**
   * yRegions stays null until the first horizontal obstacle search; xRegions stays null until
   * prepareLayout builds it.
   */
  private IntervalTree yRegions, xRegions;
  
  ArrayList traceColumnGaps = LAYOUT_TRACE ? new ArrayList() : null;
  ArrayList traceLines = LAYOUT_TRACE ? new ArrayList() : null;
  TextUnitList traceUnits = LAYOUT_TRACE ? new TextUnitList() : null;
  ArrayList traceRects = LAYOUT_TRACE ? new ArrayList() : null;

  private BaseBlockImpl leftMarginBlock, rightMarginBlock;
  
  protected float getCharLineSpaceFactor() {
    return 1.75f;
  }
  
  protected boolean detectColumns() {
    return true;
  }
  
  protected boolean buildRegions() {
    return true;
  }

  public boolean isUnderlined(TextUnitImpl unit) {
    // Passes both obstacle indexes and the cached borders of bounded rects.
    return unit.isUnderlined(xRegions, yRegions, getUnderlineRects());
  }

  /* collects the borders of all bordered rectangles on the page */
  private Set getUnderlineRects() {
    if (underlineRects == null) {
      // Built once from the rects present at the first call and cached afterwards.
      underlineRects = new HashSet();
      for (int i = 0, cnt = rects.size(); i < cnt; ++i) {
        if (rects.getItem(i) instanceof BoundedRect) {
          BoundedRect r = (BoundedRect) rects.getItem(i);
          underlineRects.add(r.getTop());
          underlineRects.add(r.getLeft());
          underlineRects.add(r.getBottom());
          underlineRects.add(r.getRight());
        }
      }
    }
    return underlineRects;
  }

  static int writeLineBreak(float beforeVal, float lineVal, BaseLineImpl before,
      BaseLineImpl line, OutputHandler handler, IntPair range, boolean force)
      throws IOException {
    // Equal positions without force mean the same line, so a single space is written and 0
    // returned.
    if (beforeVal == lineVal && !force) {
      handler.spaces(1);
      return 0;
    }
    // The estimate is capped at range.getSecond() and then truncated by the int cast, so 1.33 writes one
    // break. With force, anything below 1, negative estimates included, is raised to 1.
    float cnt = Math.min(lineBreakCount(beforeVal, lineVal, before, line), range.getSecond());
    if (force) {
      cnt = Math.max(1, cnt);
    }
    handler.linebreaks((int) cnt);
    return (int) cnt;
  }

  public static int writeLineBreaks(BaseBlockImpl before, BaseBlockImpl block,
      OutputHandler handler) throws IOException {
    // The unbounded range leaves the break count uncapped.
    return writeBlockBreak(before, block, handler, IntPair.UNBOUNDED);
  }

  static float lineBreakCount(float beforeVal, float lineVal, BaseLineImpl before,
      BaseLineImpl line) {
    // Example: positions 700 and 672, ascents 8 and 9, line height 10 give (700 - 672 - 8) / 10 +
    // 1 = 3; a non-positive height gives 0.
    if (beforeVal == lineVal) {
      return 0;
    }
    float height = effectiveLineHeight(before, line);
    if (height <= 0) {
      if (LOG_DEBUG)
        log.debug("Zero line height encountered; coords " + beforeVal + " & "
          + lineVal);
      return 0;
    }
    return (beforeVal - lineVal - Math.min(before.ascent(), line.ascent())) / height + 1;
  }

  /* uses the smaller thickness unless the larger one is at least four
   * times bigger */
  private static float effectiveLineHeight(BaseLineImpl before, BaseLineImpl line) {
    // Example: 10 and 35 use 10, since 40 > 35; 10 and 45 use 45.
    float thickness = before.thickness();
    float thickness2 = line.thickness();
    if (thickness == thickness2) {
      return thickness;
    }
    float min = Math.min(thickness, thickness2);
    float max = Math.max(thickness, thickness2);
    return min * 4 > max ? min : max;
  }

  static float lineBreakCountFor(BaseLineImpl before, BaseLineImpl line) {
    // Measures between the lines' y positions.
    return lineBreakCount(before.ypos(), line.ypos(), before, line);
  }
  
  private static class YRegionIntervalTree extends IntervalTree {
    
    private Region curRegion;
    
    private YRegionIntervalTree() {
      super();
    }
    
    public boolean add(Object obj) {
      // Keys each added region by its y span; add always reports success.
      Region r = (Region) obj;
      curRegion = r;
      super.add(curRegion.ypos(), curRegion.endypos(), curRegion);
      return true;
    }
  }
  
  private static class ColumnGapRect extends RectImpl {
    /**
     * topBlocks holds the blocks left of the gap and bottomBlocks those right of it, as
     * findColumns passes them; the thickness sums feed getAverageThickness.
     */
    private final HashSet topBlocks = new HashSet(), bottomBlocks = new HashSet();
    private float topHeight, bottomHeight, minY;
    private float topThickness = 0, bottomThickness = 0,
            cachedThickness = -1;
    
    
    public ColumnGapRect(float x1, float y1, float x2, float y2, 
        BaseBlockImpl topBlock, BaseBlockImpl bottomBlock) {
        
      // Starts with one block on each side, taking its own bounds from the whitespace rectangle
      // between them.
      super(x1, y1, x2, y2);
      
      topBlocks.add(topBlock);
      bottomBlocks.add(bottomBlock);
      
      topHeight = topBlock.height();
      bottomHeight = bottomBlock.height();
      minY = Math.min(topBlock.ypos(), bottomBlock.ypos());
      
      topThickness += topBlock.getAvgLineThickness();
      bottomThickness += bottomBlock.getAvgLineThickness();
    }
     
    /* true if this gap only borders the given margin block */
    public boolean adjoins(BaseBlockImpl left, BaseBlockImpl right) {
      // True when the left edge meets the left margin sentinel as its only left neighbour, or the
      // right edge meets the right sentinel as its only right neighbour.
      return (x == left.endxpos && topBlocks.size() == 1 
        && topBlocks.contains(left))
        || (endxpos() == right.xpos && bottomBlocks.size() == 1 
            && bottomBlocks.contains(right));
    }
    
    public ColumnGapRect(ColumnGapRect other) {
      // A copy whose block sets are separate, so later changes to either gap do not affect the
      // other.
      super(other.x, other.y, other.x2, other.y2);
      topBlocks.addAll(other.topBlocks);
      bottomBlocks.addAll(other.bottomBlocks);
      topHeight = other.topHeight;
      bottomHeight = other.bottomHeight;
      minY = other.minY;
      
      cachedThickness = other.cachedThickness;
      topThickness = other.topThickness;
      bottomThickness = other.bottomThickness;
    }
    
    public void mergeGap(ColumnGapRect other) {
      // Combines bounds, both block sets and thickness sums, and clears the cached average so it
      // is recomputed.
      unionBounds(xpos(), ypos(), width(), height(), other.x, other.y, 
    		  other.width(), other.height());
      topBlocks.addAll(other.topBlocks);
      bottomBlocks.addAll(other.bottomBlocks);
      topHeight += other.topHeight;
      bottomHeight += other.bottomHeight;
      minY = Math.min(minY, other.minY);
      cachedThickness = -1;
      
      topThickness += other.topThickness;
      bottomThickness += other.bottomThickness;
    }
    
    public void resetBounds(float x1, float y1, float width, float height,
        BaseBlockImpl topBlock, BaseBlockImpl bottomBlock) {
      // Takes the intersection in x and the union in y with the new span, then records the new
      // pair's blocks and thicknesses.
      unionBounds(xpos(), ypos(), width(), height(), x1, y1, width, height);
      topBlocks.add(topBlock);
      bottomBlocks.add(bottomBlock);
      topHeight = topBlock.height();
      bottomHeight = bottomBlock.height();
      minY = Math.min(minY, Math.min(topBlock.ypos(), bottomBlock.ypos()));
      cachedThickness = -1;
      
      topThickness += topBlock.getAvgLineThickness();
      bottomThickness += bottomBlock.getAvgLineThickness();
    }
    
    /* sets the bounds to the horizontal intersection and the vertical
     * union of the two spans */
    private void unionBounds(float thisX, float thisY, float thisWidth, float thisHeight, float otherX, float otherY, float otherWidth, float otherHeight) {
      x = Math.max(thisX, otherX);
      y = Math.min(thisY, otherY);
      x2 = Math.min(thisX + thisWidth, otherX + otherWidth);
      y2 = Math.max(thisY + thisHeight, otherY + otherHeight);
    }
    
    public float overlapWidth(float spanFrom, float spanWidth) {
      // Negative when the span and the gap do not overlap.
      return Math.min(spanFrom + spanWidth, x2) - Math.max(spanFrom, x);
    }
    
    public float getMinY() {
      return minY;
    }
    
    public float getCenterX() {
      return x + width() / 2;
    }
    
    public float getAverageThickness() {
      // -1 marks the cache as unset. Example: thicknesses 10 and 12 with one block each side
      // average 11.
      if (cachedThickness == -1) 
        return cachedThickness = 
          (topThickness + bottomThickness) / (topBlocks.size() + bottomBlocks.size());
      
      return cachedThickness;
    }
    
    static boolean collectLines(BlockList blocks, List dest) {
      BaseBlockImpl block;
      boolean hasTables = false;
      // Lines are gathered depth-first; the flag reports any table or single-line block found at
      // any depth.
      for (int i = 0, cnt = blocks.getChildCnt(); i < cnt; ++i) {
        block = (BaseBlockImpl) blocks.getChild(i);
        if (block instanceof Table || block instanceof SingleLineBlock) {
          hasTables = true;
        }
        else if (block.getChildCnt() > 0) {
          hasTables = collectLines(block.getChildBlockList(), dest) || hasTables;
        }
        else {
          block.getAllLines(dest);
        }
      }
      return hasTables;
    }
    
    static void moveBetweenGaps(ColumnGapRect left, ColumnGapRect right, 
        BlockParent source, BlockParent destination, boolean remove) {
      
      int si = source.getChildCnt() - 1;
      BaseBlockImpl block;
      for (; si > -1; --si) {
        block = (BaseBlockImpl) source.getChild(si);
        // A block must lie between the two gaps' centres and overlap both gaps vertically to move.
        if (block.xpos() >= left.getCenterX() && block.endxpos() <= right.getCenterX()
            && AbstractPage.doesOverlap(block.ypos(), block.endypos(), 
                left.ypos(), left.endypos())
            && AbstractPage.doesOverlap(block.ypos(), block.endypos(), 
                right.ypos(), right.endypos())) {
          destination.addChild(block);
          if (remove) source.removeChild(si);
        }
      }
    }
  }
  
  /**
   * A TextRegion, so it refuses merges and is flattened by unrollTextRegions at the end of
   * prepareLayout.
   */
  private class Column extends TextRegion {

    public Column(BlockParent initialContent) {
      super();
      addChildren(initialContent, true);
    }
    
    public Column(BlockParent initialContent, ColumnGapRect left,
        ColumnGapRect right) {
      super();
      
      // Takes only the blocks between the two gaps, removing them from initialContent.
      ColumnGapRect.moveBetweenGaps(left, right, initialContent, this, true);
    }
    
    /* sorts vertically, then orders each run of vertically overlapping
     * blocks by x position */
    public void sortColumnBlocks() {
      childBlocks.sortChildren(tUnitVertComparator);
      
      float minY = 0, maxY = 0;
      BaseBlockImpl last = null, block;
      int start = 0;
      // Runs are tracked by the union of their y spans; stepping ci back lets the block that ended
      // a run start the next one.
      for (int ci = 0, cnt = getChildCnt(); ci < cnt; ++ci) {
        if (last == null) {
          last = (BaseBlockImpl) getChild(ci);
          start = ci;
          minY = last.ypos();
          maxY = last.endypos();
        }
        else {
          block = (BaseBlockImpl) getChild(ci);
          if (!AbstractPage.doesOverlap(minY, maxY, block.ypos(), block.endypos())) {
            if (ci > start + 1)
              childBlocks.sortChildren(start, ci, xPosComparator);
            last = null;
            --ci;
          }
          else {
            minY = Math.min(minY, block.ypos());
            maxY = Math.max(maxY, block.endypos());
          }
        }
      }
      
      // The final run is sorted from its start to the end of the list.
      if (start < getChildCnt() - 1)
        childBlocks.sortChildren(start, xPosComparator);
    }
  }
  
  private class TextRegion extends BaseBlockImpl {
    public TextRegion() {
      super(BlockLayout.this.tUnitEndYposComparator);
    }
    /**
     * Both merge checks refuse, so forceMergeHorizBlocks skips regions and nothing merges into
     * them.
     */
    public int canMerge() {
      return 0;
    }
    public boolean canMerge(BaseBlockImpl other) {
      return false;
    }
    public void addChild(Block b) {
      super.addChild(b);
    }
    protected BaseBlockImpl emptyInstance() {
      return new TextRegion();
    }
  }
  
  private static class LineMetrics {
    public final float textUnitTotal; 
    public final float spacingTotal; 
    /**
     * In computeLineMetrics, spacingTotal receives the whitespace count, gapTotal the summed
     * breaks between rows and lineCount the row count.
     */
    public final float gapTotal;
    public final float lineCount;
    public LineMetrics(float textUnitTotal, float spacingTotal,
        float gapTotal, float lineCount) {
      this.textUnitTotal = textUnitTotal;
      this.spacingTotal = spacingTotal;
      this.gapTotal = gapTotal;
      this.lineCount = lineCount;
    }
  }
}
