/*
 * Holds a rectangular layout block that owns a sorted list of lines and a list of child blocks.
 * Its x/y extents grow to cover both, unless a fixed bounding rectangle was given. Lines are
 * inserted in the order set by the block's comparator, and cached first and last lines make the
 * two ends cheap to read. When a block has children, line queries descend into them instead of
 * reading its own list. Type flags are ORed into one int, and the parent bit is set whenever a
 * child is added. Cropping, merge checks, output piping and debug printing all walk this same tree
 * of lines and child blocks.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;
import com.jallavan.pdf.OutputTarget;
import com.jallavan.util.RTree;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public abstract class BaseBlockImpl implements Block {
   private static final Log log;
   private static final boolean debugEnabled;
   private static final BlockList emptyBlocks = new BlockList();
   public static final int TYPE_BOUNDED = 1;
   public static final int TYPE_PARENT = 2;
   /**
    * 4098 is 4096 | 2, so isType(TYPE_TABLE_CELL) is true only when the TYPE_PARENT bit is also
    * set.
    */
   public static final int TYPE_TABLE_CELL = 4098;
   public static final int TYPE_HIDDEN = 8192;
   /**
    * Extents start at a large positive minimum and a large negative maximum so that the first
    * expandBounds call replaces them. An unbounded block with no content therefore reports a
    * negative width and height.
    */
   protected float xpos;
   protected float endxpos;
   protected float ypos;
   protected float endypos;
   /**
    * Non-null only for bounded blocks; when set, the extents are copied from it and expandBounds
    * leaves them alone.
    */
   protected RectImpl rect;
   protected final Comparator orderingSpec;
   private int type;
   protected LineList lines;
   protected BlockList childBlocks;
   /**
    * Cached ends of this block's own line list under orderingSpec, kept current by add and
    * removeLine; the getters fall back to children when the own list is empty.
    */
   private BaseLineImpl firstLine;
   private BaseLineImpl lastLine;

   /**
    * Returns this block unchanged when the region contains it, and a fresh empty block when the
    * two don't meet. Otherwise it builds a new block from emptyInstance that holds only the
    * cropped lines and cropped children that still have content. A child lying wholly inside the
    * region comes back as the same object from its own crop.
    */
   public Block crop(Region region) {
      if(RTree.contains(region, this)) {
         return this;
      } else if(RTree.intersects(region, this)) {
         BaseBlockImpl mySelf = this.emptyInstance();
         int lineCnt = this.lines.size();

         for(int lineIdx = 0; lineIdx < lineCnt; ++lineIdx) {
            if(RTree.intersects(this.lines.get(lineIdx), region)) {
               Line cropped = this.lines.get(lineIdx).crop(region);
               // Lines left with no text units are dropped, so the cropped block never holds an
               // empty line.
               if(cropped.getTextUnitCnt() > 0) {
                  mySelf.add(cropped);
               }
            }
         }

         int childCnt = this.childBlocks.size();

         for(int childIdx = 0; childIdx < childCnt; ++childIdx) {
            if(RTree.intersects(this.childBlocks.getChild(childIdx), region)) {
               Block croppedChild = ((BaseBlockImpl)this.childBlocks.getChild(childIdx)).crop(region);
               // Skipping empty cropped children also keeps the TYPE_PARENT flag off mySelf when
               // none of its children survive.
               if(((BaseBlockImpl)croppedChild).getLineCnt() > 0 || ((BaseBlockImpl)croppedChild).getChildCnt() > 0) {
                  mySelf.addChild((BaseBlockImpl)croppedChild);
               }
            }
         }

         return mySelf;
      } else {
         return this.emptyInstance();
      }
   }

   /**
    * Subclasses return a new block of their own kind with no lines or children; crop builds every
    * result it creates from this.
    */
   protected abstract BaseBlockImpl emptyInstance();

   protected BaseBlockImpl(Line line, Comparator orderingSpec) {
      this(orderingSpec, (RectImpl)null);
      this.add(line);
   }

   /**
    * With a rectangle, the block is marked TYPE_BOUNDED and its extents are copied from rect and
    * then never grow. Without one, it starts with sentinel extents and type 0.
    */
   protected BaseBlockImpl(Comparator orderingSpec, RectImpl rect) {
      this.xpos = 2.14748365E9F;
      this.endxpos = -2.14748365E9F;
      this.ypos = 2.14748365E9F;
      this.endypos = -2.14748365E9F;
      this.lines = new LineList(16);
      this.childBlocks = new BlockList(16);
      this.orderingSpec = orderingSpec;
      if(rect != null) {
         this.type = 1;
         this.xpos = rect.x;
         this.endxpos = rect.x2;
         this.ypos = rect.y;
         this.endypos = rect.y2;
         this.rect = rect;
      }

   }

   protected BaseBlockImpl(Comparator orderingSpec) {
      this(orderingSpec, (RectImpl)null);
   }

   /**
    * Copies geometry, type and the cached first and last line into new line and child lists, which
    * are filled only when asked. With copyLines false, getFirstLine and getLastLine ignore the
    * copied cache, because they use it only when the own list is non-empty.
    */
   protected BaseBlockImpl(BaseBlockImpl source, boolean copyLines, boolean copyChildren) {
      // Passing source.rect makes the copy bounded exactly when the source is.
      this(source.orderingSpec, source.rect);
      this.xpos = source.xpos;
      this.endxpos = source.endxpos;
      this.ypos = source.ypos;
      this.endypos = source.endypos;
      this.type = source.type;
      this.firstLine = source.firstLine;
      this.lastLine = source.lastLine;
      if(copyLines) {
         this.lines.addAll(source.lines);
      }

      if(copyChildren) {
         this.childBlocks.addChildren(source.childBlocks);
      }

   }

   public Comparator getOrderingSpec() {
      return this.orderingSpec;
   }

   public final LineList getLineList() {
      return this.lines;
   }

   public final List getLines() {
      return this.lines.asList();
   }

   public final Line getLine(int index) {
      return (Line)this.lines.get(index);
   }

   public final RectImpl getBoundingRectangle() {
      return this.rect;
   }

   public final Block removeChild(int index) {
      return this.childBlocks.removeChild(index);
   }

   public final int getChildCnt() {
      return this.childBlocks.size();
   }

   public final Block getChild(int index) {
      return this.childBlocks.getChild(index);
   }

   /**
    * Collects leaf lines only: a block with children adds its children's lines recursively, in
    * child order, and skips its own list.
    */
   public void getAllLines(Collection target) {
      int cnt;
      if(this.getChildCnt() > 0) {
         cnt = this.getChildCnt();

         for(int i = 0; i < cnt; ++i) {
            ((BaseBlockImpl)this.getChild(i)).getAllLines(target);
         }
      } else {
         cnt = this.lines.size();

         for(int i = 0; i < cnt; ++i) {
            target.add(this.lines.get(i));
         }
      }

   }

   /**
    * Uses the cache when this block has lines of its own. Otherwise it searches children front to
    * back, depth first, and returns the first line found, or null when no child yields one.
    */
   public final BaseLineImpl getFirstLine() {
      if(this.lines.size() > 0 && this.firstLine != null) {
         return this.firstLine;
      } else {
         if(this.childBlocks.size() > 0) {
            BaseLineImpl first = null;

            for(int i = 0; i < this.childBlocks.size() && first == null; ++i) {
               first = ((BaseBlockImpl)this.childBlocks.getChild(i)).getFirstLine();
            }

            return first;
         } else {
            return null;
         }
      }
   }

   /**
    * Mirror of getFirstLine: the children are searched from the last one backwards.
    */
   public BaseLineImpl getLastLine() {
      if(this.lines.size() > 0 && this.lastLine != null) {
         return this.lastLine;
      } else {
         if(this.childBlocks.size() > 0) {
            BaseLineImpl last = null;

            for(int i = this.childBlocks.size() - 1; i > -1 && last == null; --i) {
               last = ((BaseBlockImpl)this.childBlocks.getChild(i)).getLastLine();
            }

            return last;
         } else {
            return null;
         }
      }
   }

   public int getLineCnt() {
      return this.lines.size();
   }

   /**
    * Follows the same leaf rule as getAllLines, so a parent's own lines are not counted. For a
    * block with two leaf children of 3 and 4 lines, the total is 7.
    */
   public int getTotalLineCnt() {
      if(this.getChildCnt() > 0) {
         int total = 0;
         int childCnt = this.getChildCnt();

         for(int i = 0; i < childCnt; ++i) {
            total += ((BaseBlockImpl)this.getChild(i)).getTotalLineCnt();
         }

         return total;
      } else {
         return this.getLineCnt();
      }
   }

   BlockList getChildBlockList() {
      return this.childBlocks;
   }

   /**
    * Replaces the list without recomputing bounds; the parent flag is set for a non-empty list but
    * never cleared.
    */
   void setChildBlockList(BlockList childBlocks) {
      this.childBlocks = childBlocks;
      if(childBlocks.size() > 0) {
         this.type |= 2;
      }

   }

   /**
    * Default values; the space width reuses the sentinel used for unset extents.
    */
   public float getSpaceWidth() {
      return 2.14748365E9F;
   }

   public float getAvgLineThickness() {
      return 10.0F;
   }

   public void joinLines() {
   }

   /**
    * Grows the bounds to cover the child, unless this block is bounded, and sets TYPE_PARENT.
    */
   public void addChild(Block child) {
      this.childBlocks.addChild(child);
      this.expandBounds(child);
      this.type |= 2;
   }

   /**
    * Walks the parent's children from last to first, so they are appended here in reverse order.
    * Clearing the parent afterwards changes the bounds of neither block.
    */
   public void addChildren(BlockParent parent, boolean removeFromParent) {
      for(int i = parent.getChildCnt() - 1; i > -1; --i) {
         this.addChild(parent.getChild(i));
      }

      if(removeFromParent) {
         parent.removeAllChildren();
      }

   }

   /**
    * Bounds and the parent flag stay as they were.
    */
   public void removeAllChildren() {
      this.childBlocks.clear();
   }

   /**
    * The cached first and last lines are reset here. removeLine leaves the bounds as they were.
    */
   public void removeAllLines() {
      this.lines.clear();
      this.lastLine = null;
      this.firstLine = null;
   }

   /**
    * When the removed line was a cached end, the new end is read by position, since add keeps the
    * list sorted under orderingSpec.
    */
   public Line removeLine(int index) {
      Line removed = this.lines.remove(index);
      if(removed == this.firstLine) {
         this.firstLine = this.lines.size() > 0 ? this.lines.get(0) : null;
      }

      if(removed == this.lastLine) {
         this.lastLine = this.lines.size() > 0 ? this.lines.get(this.lines.size() - 1) : null;
      }

      return removed;
   }

   /**
    * Inserts in sorted position, grows the bounds, then updates the cached ends. Only a compare
    * result of exactly -1 or 1 moves a cached end, so a line equal to the current first or last
    * leaves the cache as it is.
    */
   public void add(Line line) {
      insertLineSorted(this.lines, (BaseLineImpl)line, this.orderingSpec);
      this.expandBounds(line);
      if(this.firstLine == null || this.orderingSpec.compare(line, this.firstLine) == -1) {
         this.firstLine = (BaseLineImpl)line;
      }

      if(this.lastLine == null || this.orderingSpec.compare(line, this.lastLine) == 1) {
         this.lastLine = (BaseLineImpl)line;
      }

   }

   /**
    * Goes through add one line at a time, so each line is re-sorted under this block's ordering
    * and the bounds grow.
    */
   void addLinesFrom(BaseBlockImpl block) {
      int lineCnt = block.getLineCnt();

      for(int i = 0; i < lineCnt; ++i) {
         this.add(block.getLine(i));
      }

   }

   public void addAllLines(List lineList) {
      int size = lineList.size();

      for(int i = 0; i < size; ++i) {
         this.add((Line)lineList.get(i));
      }

   }

   /**
    * Inserts this block's children into target starting at offset, keeping their order; this
    * block's own child list is untouched. For offset 2 and three children, they land at indexes 2,
    * 3 and 4.
    */
   public void unroll(BlockList target, int offset) {
      int insertAt = offset;
      int childCnt = this.getChildCnt();

      for(int i = 0; i < childCnt; ++i) {
         target.addChild(insertAt++, this.getChild(i));
      }

   }

   /**
    * For unbounded blocks, resets the extents to the sentinels, recomputes each line's bounds and
    * folds them in, then folds in the children as they stand. Children are not recalculated, and
    * bounded blocks keep their rect.
    */
   void recalculateBounds() {
      if(!this.isBounded()) {
         this.ypos = this.xpos = 2.14748365E9F;
         this.endypos = this.endxpos = -2.14748365E9F;
         int lineCnt = this.getLineCnt();

         BaseLineImpl line;
         for(int i = 0; i < lineCnt; ++i) {
            line = (BaseLineImpl)this.getLine(i);
            line.recalculateBounds();
            this.expandBounds(line);
         }

         int childCnt = this.getChildCnt();

         for(int i = 0; i < childCnt; ++i) {
            this.expandBounds(this.getChild(i));
         }
      }

   }

   /**
    * Does nothing for bounded blocks, so a fixed rectangle is never widened by its content.
    */
   void expandBounds(Region region) {
      if(!this.isBounded()) {
         this.xpos = Math.min(this.xpos, region.xpos());
         this.endxpos = Math.max(this.endxpos, region.endxpos());
         this.ypos = Math.min(this.ypos, region.ypos());
         this.endypos = Math.max(this.endypos, region.ypos() + region.height());
      }

   }

   /**
    * Returns 1 only for an unbounded block that lacks the table-cell bits, and 0 otherwise; the
    * two-block form needs both blocks to return 1.
    */
   int canMerge() {
      return !this.isBounded() && !this.isType(4098)?1:0;
   }

   boolean canMerge(BaseBlockImpl other) {
      return 1 == other.canMerge() && 1 == this.canMerge();
   }

   public final boolean isRotationLayer() {
      return this instanceof RotationLayer;
   }

   public final boolean isBounded() {
      return this.rect != null;
   }

   public final void addType(int typeFlags) {
      this.type |= typeFlags;
   }

   /**
    * True only when every bit of typeFlags is set; for TYPE_TABLE_CELL, both 4096 and 2 must be
    * present.
    */
   public final boolean isType(int typeFlags) {
      return (this.type & typeFlags) == typeFlags;
   }

   public final int getType() {
      return this.type;
   }

   public final float xpos() {
      return this.xpos;
   }

   public final float endxpos() {
      return this.endxpos;
   }

   public final float ypos() {
      return this.ypos;
   }

   public final float endypos() {
      return this.endypos;
   }

   public float area() {
      return this.height() * this.width();
   }

   public final float height() {
      return this.endypos - this.ypos;
   }

   public final float width() {
      return this.endxpos - this.xpos;
   }

   public void pipe(OutputHandler handler) throws IOException {
      this.pipe(handler, IntPair.UNBOUNDED);
   }

   /**
    * endBlock runs in finally so the handler always gets a closing call to match startBlock, even
    * when writing throws.
    */
   public void pipe(OutputHandler handler, IntPair range) throws IOException {
      handler.startBlock(this);

      try {
         BlockLayout.writeBlock(this, handler, range);
      } finally {
         handler.endBlock(this);
      }

   }

   /**
    * Renders the block through an OutputTarget into a buffer and returns the text.
    */
   public String _getOutput() throws IOException {
      StringBuffer out = new StringBuffer(256);
      this.pipe(new OutputTarget(out));
      return out.toString();
   }

   /**
    * Each child is rendered with the indent extended by four spaces and a bar, so nesting depth
    * shows as repeated "    |" prefixes.
    */
   private String buildString(String indent) {
      StringBuffer sb = new StringBuffer(indent);
      sb.append(this.getClass().getName()).append(" (bounded:").append(this.isBounded()).append(", t").append(this.type).append(", x").append(this.xpos()).append(", ex").append(this.endxpos()).append(", y").append(this.ypos()).append(", ey").append(this.endypos()).append(" ):\n");
      int lineCnt = this.lines.size();

      for(int i = 0; i < lineCnt; ++i) {
         sb.append(indent);
         sb.append(this.lines.get(i));
         sb.append('\n');
      }

      String childIndent = new StringBuffer().append(indent).append("    |").toString();
      int childCnt = this.childBlocks.size();

      for(int i = 0; i < childCnt; ++i) {
         sb.append(((BaseBlockImpl)this.childBlocks.getChild(i)).buildString(childIndent));
      }

      return sb.toString();
   }

   public String toString() {
      return this.buildString("");
   }

   /**
    * Writes indent spaces and a bar before the text and after every newline in it, then a dashed
    * rule. Children are printed recursively, 5 spaces further in, between two more rules.
    */
   public static void printBlock(BaseBlockImpl block, int indent, StringBuffer out) {
      String text = block.toString();

      int cnt;
      for(cnt = 0; cnt < indent; ++cnt) {
         out.append(' ');
      }

      out.append('|');
      cnt = text.length();

      for(int i = 0; i < cnt; ++i) {
         out.append(text.charAt(i));
         if(text.charAt(i) == '\n') {
            for(int j = 0; j < indent; ++j) {
               out.append(' ');
            }

            out.append('|');
         }
      }

      if(block.getChildCnt() == 0) {
         out.append("---------\n");
      } else {
         out.append("---------\n");
         cnt = block.getChildCnt();

         for(int i = 0; i < cnt; ++i) {
            printBlock((BaseBlockImpl)block.getChild(i), indent + 5, out);
         }

         out.append("---------\n");
      }

   }

   /**
    * Reorders only the children; lines keep their orderingSpec order.
    */
   public final void sortChildren(Comparator comparator) {
      this.childBlocks.sortChildren(comparator);
   }

   // Inserts the line at its position under the given ordering and returns the index it was placed at.
   private static int insertLineSorted(LineList list, BaseLineImpl line, Comparator comparator) {
      int size = list.size();

      // Walks from the front. A result of 1, meaning the existing line sorts after the new one,
      // inserts the new line before it. A result of 0 inserts it right after the first equal line,
      // and any other result moves on. With keys [1,3,5] and a new key 4, the compares give -1,
      // -1, 1, so the line goes at index 2.
      for(int i = 0; i < size; ++i) {
         switch(comparator.compare(list.get(i), line)) {
         case 0:
            // Both branches place the line at index i + 1; the append branch covers the case where
            // the equal line is the last one.
            if(i + 1 < size) {
               list.add(i + 1, line);
               return i + 1;
            }

            list.add(line);
            return size;
         case 1:
            list.add(i, line);
            return i;
         }
      }

      // Reached when no line sorts after the new one, including when the list is empty, so the
      // line is appended.
      list.add(line);
      return list.size() - 1;
   }

   static {
      log = LoggingRegistry.getLog(BaseBlockImpl.class);
      debugEnabled = log.isDebugEnabled();
   }
}
