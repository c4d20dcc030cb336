/*
 * Line of glyphs whose extent is the union of the glyph bounds. Subclasses decide what adding or
 * removing a glyph does through the onUnitAdded and onUnitRemoved hooks, and which glyphs pipeWith
 * sends out through shouldEmit. slice copies the intersecting glyphs into a createEmpty instance.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TextBlock implements Line {

    private static final Log LOG = LoggingRegistry.getLog(TextBlock.class);
    private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();
    
    protected ArrayList<TextGlyph> units = new ArrayList<TextGlyph>(32);
    /**
     * Inverted sentinel, so the first glyph's bounds become the extent.
     */
    Region extent = new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE, true);
    /**
     * Created only when the first sub-line is added.
     */
    protected ArrayList<TextBlock> subLines;
    
    protected TextBlock(TextGlyph unit) {
        addUnit(unit);
    }
    
    protected TextBlock() {}
    
    /* (non-Javadoc)
     * @see com.jallavan.pdf.layout.Bounded#bounds()
     */
    public Region bounds() {
        return extent;
    }
    
    public void recomputeExtent() {
        // Starting again from the sentinel lets the extent shrink after removals; a line with no
        // units keeps the sentinel.
        extent = new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE, true);
        for (int i = 0, icnt = units.size(); i < icnt; i++) {
            extendExtent(units.get(i));
        }
    }

    public TextBlock slice(Region slice) {
        TextBlock l = createEmpty();
        for (int i = 0, icnt = units.size(); i < icnt; i++){
            // The intersection test is inclusive, so glyphs touching the slice edge are kept; the
            // result may have no units.
            if (Rectangle.intersects(slice, units.get(i))) {
                l.addUnit(units.get(i));
            }
        }
        return l;
    }
    protected abstract TextBlock createEmpty();
    
    public abstract float getSpaceBefore();
    
    public abstract float getSpaceAfter();
    
    /**
     * An empty line throws instead of returning null.
     */
    public TextGlyph getFirstUnit() {
        if (units.size() > 0) return units.get(0);
        throw new IndexOutOfBoundsException();
    }

    public TextGlyph getLastUnit() {
        if (units.size() > 0) return units.get(units.size() - 1);
        throw new IndexOutOfBoundsException();
    }
    
    /* (non-Javadoc)
     * @see com.jallavan.pdf.layout.Line#getTextUnit(int)
     */
    public TextUnit getTextUnit(int i) {
        // A negative index is rejected by ArrayList.get, which also throws
        // IndexOutOfBoundsException.
        if (i < units.size()) return units.get(i);
        throw new IndexOutOfBoundsException();
    }
    
    /* (non-Javadoc)
     * @see com.jallavan.pdf.layout.Line#getTextUnitCnt()
     */
    public int getTextUnitCnt() {
        return units.size();
    }
    
    public List<TextUnit> getTextUnits() {
        return Collections.unmodifiableList(units);
    }
    
    private void extendExtent(TextGlyph gu) {
        extent = Rectangle.union(extent, gu.bounds());
    }

    public void addUnit(TextGlyph gu) {
        // Widens the extent and then calls the hook; this method does not append to units itself.
        extendExtent(gu);
        onUnitAdded(gu);
    }
    
    public void addSubLine(TextBlock msl) {
        if (subLines == null) subLines = new ArrayList<TextBlock>();
        subLines.add(msl);
        // Each sub-line glyph goes through addUnit, so the extent and onUnitAdded see it as well.
        for (int i = 0, icnt = msl.units.size(); i < icnt; i++){
            addUnit(msl.units.get(i));
        }
    }
    
    protected abstract void onUnitAdded(TextGlyph gu);
    
    protected void insertUnit(int index, TextGlyph unit) {
        units.add(index, unit);
    }
    
    /* (non-Javadoc)
     * @see com.jallavan.pdf.layout.Line#remove(int)
     */
    public TextUnit remove(int index) {
        // The extent is not shrunk here; call recomputeExtent to bring it up to date.
        TextUnit removed = units.remove(index);
        onUnitRemoved((TextGlyph)removed);
        return removed;
    }
    
    protected void onUnitRemoved(TextGlyph glyph) {}
    
    public void pipe(OutputHandler op) {
        pipeWith(op, IntPoint.UNBOUNDED);
    }
    
    public void pipeWith(OutputHandler op, IntPoint offset) {
        op.startLine(this);
        try {
            // For the first glyph the previous one passed to shouldEmit is null.
            TextGlyph cu = null, p = null;
            for (int i = 0, icnt = getTextUnitCnt(); i < icnt; i++){
                p = cu;
                cu = (TextGlyph)getTextUnit(i);
                if (shouldEmit(op, cu, p, offset)) op.textUnit(cu);
            }
        } finally {
            op.endLine(this);
        }
    }
    
    protected abstract boolean shouldEmit(OutputHandler op, TextGlyph cu, TextGlyph p, IntPoint offset);
    
    protected String describe() {
        // Calls getFirstUnit and getLastUnit, so describing, and thus toString, throws on a line
        // with no units.
        return "Line (x" + getFirstUnit().xpos() + ", ex" + getLastUnit().endxpos() + ", y" + extent.ypos() + ", ey" + extent.endypos() + ")";
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder(describe());
        sb.append(" [");
        for (int i = 0, icnt = getTextUnitCnt(); i < icnt; i++) {
            char[] chseq = getTextUnit(i).getCharacterSequence();
            // Without a character sequence, the 16-bit char code is appended as a single char.
            if (chseq == null) sb.append((char)((TextGlyph)getTextUnit(i)).charCode);
            else sb.append(chseq);
        }
        return sb.append(']').toString();
    }
}
