/*
 * Block in a layout tree that holds its own text lines, kept in comparator order, plus child
 * blocks. Its extent grows by union as lines and children are added, unless a clip rectangle fixes
 * it. The first and last lines are cached as lines arrive. crop builds a pruned copy of the
 * subtree, and pipe sends the block to an OutputHandler through Collector, between startBlock and
 * endBlock calls.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class CompositeBlock implements Block {

    private static final Log LOG = LoggingRegistry.getLog(CompositeBlock.class);
    private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();
    private static final BlockList EMPTY_BLOCK = new BlockList();
    
    /**
     * Inverted sentinel extent: the first union replaces it with the added region's bounds.
     */
    private Region extent = new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE, true);
    protected Rectangle clip;
    protected final Comparator<Region> comparator;
    protected ArrayList<TextBlock> lines = new ArrayList<TextBlock>(16);
    protected BlockList children = new BlockList(16);
    /**
     * Bit 0x01 is set when a clip is given, and bit 0x02 when children are added or set.
     */
    private int flags;
    private TextBlock firstLine, lastLine;
    
    /* (non-Javadoc)
     * @see com.jallavan.pdf.layout.Block#crop(com.jallavan.pdf.layout.Region)
     */
    public Block crop(Region crop) {
        // A block lying wholly inside the crop is returned itself, uncopied.
        if (Rectangle.contains(crop, extent)) return this;
        if (Rectangle.intersects(crop, extent)) {
            // Partial overlap: a new empty block of the same subtype gets sliced lines that kept
            // at least one unit, plus recursively cropped children; every child is cast to
            // CompositeBlock.
            CompositeBlock n = createEmpty();
            for (int i = 0, icnt = lines.size(); i < icnt; i++) {
                if (Rectangle.intersects(lines.get(i).bounds(), crop)) {
                    Line l = lines.get(i).slice(crop);
                    if (l.getTextUnitCnt() > 0) n.addLine(l);
                }
            }
            for (int i = 0, icnt = children.size(); i < icnt; i++) {
                if (Rectangle.intersects(children.getChild(i).bounds(), crop)) {
                    Block m = ((CompositeBlock) children.getChild(i)).crop(crop);
                    if (m != EMPTY_BLOCK && (((CompositeBlock)m).getLineCnt() > 0 || ((CompositeBlock)m).getChildCnt() > 0)) n.addChild((CompositeBlock)m);
                }
            }
            return n;
        }
        // No overlap at all yields a fresh empty block.
        return createEmpty();
    }
    protected abstract CompositeBlock createEmpty();

    protected CompositeBlock(Line line, Comparator comparator) {
        this(comparator, null);
        addLine(line);
    }
    
    /**
     * With a clip, the extent is the clip object itself, and extendExtent leaves it unchanged from
     * then on.
     */
    protected CompositeBlock(Comparator comparator, Rectangle clip) {
        this.comparator = comparator;
        if (clip != null) {
            this.flags |= 0x01;
            this.clip = clip;
            this.extent = clip;
        }
    }
    
    protected CompositeBlock(Comparator comparator) {
        this(comparator, null);
    }
    
    /**
     * Shares the source's extent, clip and cached lines, and copies only references into the new
     * lists.
     */
    protected CompositeBlock(CompositeBlock src, boolean copyLines, boolean copyChildren) {
        this(src.comparator, src.clip);
        this.extent = src.extent;
        this.flags = src.flags;
        this.firstLine = src.firstLine;
        this.lastLine = src.lastLine;
        if (copyLines) lines.addAll(src.lines);
        if (copyChildren) children.addAll(src.children);
    }
    
    /* (non-Javadoc)
     * @see com.jallavan.pdf.layout.Block#bounds()
     */
    public Region bounds() {
        return extent;
    }
    
    public Comparator getComparator() {
        return comparator;
    }
    
    public final List<TextBlock> getLines() {
        return Collections.unmodifiableList(lines);
    }
    
    public final Line getLine(int i) {
        return lines.get(i);
    }
    
    public final Rectangle getClip() {
        return clip;
    }
    
    public final Block removeChild(int i) {
        return children.removeChild(i);
    }
    
    public final int getChildCnt() {
        return children.size();
    }
    
    public final Block getChild(int i) {
        return children.getChild(i);
    }
    
    public void collectLines(Collection c) {
        // Only the lines of leaf blocks are gathered; a block with children skips its own lines.
        if (getChildCnt() > 0) {
            for (int i = 0, icnt = getChildCnt(); i < icnt; i++)
                ((CompositeBlock)getChild(i)).collectLines(c);
        } else {
            int i = 0, icnt = lines.size();
            for (; i < icnt; i++){
                c.add(lines.get(i));
            }
        }
    }
    
    public final TextBlock getFirstLine() {
        // The cache is used only while lines exist; otherwise the first non-null result from the
        // children, taken in order, wins.
        if (lines.size() > 0 && firstLine != null) return firstLine;
        if (children.size() > 0){
            TextBlock l = null;
            for (int i = 0, icnt = children.size(); i < icnt && l == null; i++){
                l = ((CompositeBlock)children.getChild(i)).getFirstLine();
            }
            return l;
        }else{
            return null;
        }
    }
    
    public TextBlock getLastLine() {
        if (lines.size() > 0 && lastLine != null) return lastLine;
        if (children.size() > 0) {
            TextBlock l = null;
            // Children are searched from last to first.
            for (int i = children.size() - 1; i > -1 && l == null; i--){
                l = ((CompositeBlock)children.getChild(i)).getLastLine();
            }
            return l;
        }else{
            return null;
        }
    }
    
    public int getLineCnt() {
        return lines.size();
    }
    
    public int countLines() {
        if (getChildCnt() > 0) {
            int cnt = 0;
            for (int i = 0, icnt = getChildCnt(); i < icnt; i++){
                cnt += ((CompositeBlock)getChild(i)).countLines();
            }
            return cnt;
        } else {
            return getLineCnt();
        }
    }
    
    BlockList getChildren() {
        return children;
    }
    
    /**
     * Replaces the list by reference and does not widen the extent for the new children.
     */
    void setChildren(BlockList children) {
        this.children = children;
        if (children.size() > 0) {
            flags |= 0x02;
        }
    }

    public float getSpacing() {
        return 10F;
    }
    
    public void finish() {}
    
    public void addChild(Block child) {
        children.addChild(child);
        extendExtent(child.bounds());
        flags |= 0x02;
    }
    
    public void addAllChildren(BlockParent children, boolean clear) {
        // Walks from last to first, so the children are appended in reverse of the source order.
        for (int i = children.getChildCnt() -1; i > -1; i--) {
            addChild(children.getChild(i));
        }
        if (clear) children.removeAllChildren();
    }
    
    public void removeAllChildren() {
        children.clear();
    }
    
    public void clearLines() {
        lines.clear();
        lastLine = null;
        firstLine = null;
    }
    
    public Line removeLine(int i) {
        // The extent is left as it was; the cached first/last line is recomputed when removed.
        TextBlock removed = lines.remove(i);
        if (removed == firstLine || removed == lastLine) {
            firstLine = null;
            lastLine = null;
            for (TextBlock t : lines) {
                // Only comparator results of exactly -1 or 1 replace the candidate, so ties keep
                // the line met earlier in list order.
                if (firstLine == null || comparator.compare(t.bounds(), firstLine.bounds()) == -1) firstLine = t;
                if (lastLine == null || comparator.compare(t.bounds(), lastLine.bounds()) == 1) lastLine = t;
            }
        }
        return removed;
    }

    public void addLine(Line l) {
        // The line is placed in sorted position first, then widens the extent, and then updates
        // the first/last cache.
        insertSorted(lines, (TextBlock)l, comparator);
        extendExtent(l.bounds());
        if (firstLine == null || comparator.compare(l.bounds(), firstLine.bounds()) == -1) {
            firstLine = (TextBlock)l;
        }
        if (lastLine == null || comparator.compare(l.bounds(), lastLine.bounds()) == 1) {
            lastLine = (TextBlock)l;
        }
    }
    
    void addLines(CompositeBlock dend) {
        for (int i = 0, icnt = dend.getLineCnt(); i < icnt; i++){
            addLine(dend.getLine(i));
        }
    }
    
    /**
     * Inserts at consecutive positions starting at the given index, so the children keep their
     * order within op.
     */
    public void copyChildren(BlockList op, int position) {
        for (int i = 0, icnt = getChildCnt(); i < icnt; i++){
            op.add(position++, getChild(i));
        }
    }
    
    /**
     * Each line's extent is recomputed from its units and unioned into the current extent, which
     * is never reset here, so it can only grow.
     */
    void updateExtent() {
        if (isClipped()) return;
        TextBlock l;
        for (Iterator<TextBlock> i = lines.iterator(); i.hasNext();) {
            l = i.next();
            l.recomputeExtent();
            extendExtent(l.bounds());
        }
        for (Iterator i = children.iterator(); i.hasNext();) {
            extendExtent(((Block)i.next()).bounds());
        }
    }
    
    void extendExtent(Region r) {
        if (!isClipped()) extent = Rectangle.union(extent, r);
    }
    
    int getPriority() {
        // hasFlags needs every bit of 0x1002 to be set, so priority is 0 when the block is clipped
        // or carries both 0x1000 and 0x02.
        return (isClipped() || hasFlags(0x1002)) ? 0 : 1;
    }
    
    /**
     * Merging requires both blocks to be at priority 1.
     */
    boolean isMergeable(CompositeBlock c) {
        return (1 == c.getPriority() && 1 == getPriority());
    }
    
    public final boolean isLeafBlock() {
        return this instanceof LeafBlock;
    }
    
    public final boolean isClipped() {
        return clip != null;
    }
    
    public final void addFlags(int flags) {
        this.flags |= flags;
    }
    
    public final boolean hasFlags(int flags) {
        return (this.flags & flags) == flags;
    }
    
    public void pipe(OutputHandler op) {
        pipeWith(op, IntPoint.UNBOUNDED);
    }
    
    public void pipeWith(OutputHandler op, IntPoint offset) {
        op.startBlock(this);
        try {
            Collector.pipeBlock(this, op, offset);
        } finally {
            op.endBlock(this);
        }
    }
    
    private String describe(String padding) {
        StringBuilder sb = new StringBuilder(padding);
        sb.append(getClass().getName() + " (enclosed:" + isClipped() + ", t" + flags + ", bounds:" + bounds() + " ):\n");
        for (int i = 0, icnt = lines.size(); i < icnt; i++) {
            sb.append(padding).append(lines.get(i)).append('\n');
        }
        // Each level of nesting adds "    |" to the indent.
        padding = (padding + "    |");
        for (int i = 0, icnt = children.size(); i < icnt; i++) {
            sb.append(((CompositeBlock)children.getChild(i)).describe(padding));
        }
        return sb.toString();
    }
    
    public String toString() {
        return describe("");
    }
    
    public final void sortChildren(Comparator comparator) {
        children.sortChildren(comparator);
    }
    
    /**
     * Inserts before the first element that compares greater. An equal element goes right after
     * the first equal one, not after the last, so adding 3c to [3a, 3b] gives [3a, 3c, 3b].
     * Returns the index used.
     */
    private static int insertSorted(ArrayList<TextBlock> fill, TextBlock u, Comparator<Region> comparator) {
        int cnt = fill.size();
        for(int i = 0; i < cnt; i++) {
            switch (comparator.compare(fill.get(i).bounds(), u.bounds())) {
            default:
                continue;
            case 0:
                if (i+1 < cnt) {
                    fill.add(i + 1, u);
                    return i + 1;
                }
                fill.add(u);
                return cnt;
            case 1:
                fill.add(i, u);
                return i;
            }
        }
        fill.add(u);
        return fill.size() - 1;
    }
    
}
