/*
 * Holds an ordered run of positioned text units as one line, with a bounding box that grows as
 * units are added. Subclasses set the order by implementing insertUnit, which add calls after
 * widening the bounds. Through writeUnit they also decide what is emitted between units when pipe
 * streams the line to an OutputHandler. absorb merges another line's units while remembering that
 * line, and restrictTo builds a line of the same type from only the units meeting a region.
 * Removing a unit leaves the bounds as they were until recomputeBounds rebuilds them.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractLine implements Line {

    private static final Log LOG = LoggingRegistry.getLog(AbstractLine.class);
    private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();
    
    /**
     * Units in the order the subclass's insertUnit chose; pipe, toString and the index accessors
     * all read this order.
     */
    protected ArrayList<PositionedTextUnit> units = new ArrayList(32);
    
    /**
     * Starting box of extreme values, which expandBounds widens by union with each added unit's
     * bounds; recomputeBounds restarts from the same values.
     */
    Region boundingBox = new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE, 
            -Integer.MAX_VALUE, -Integer.MAX_VALUE, true);
    
    protected ArrayList<AbstractLine> subLines; // lines absorbed into this one
    
    /**
     * Adds the first unit through add, so the subclass's insertUnit runs during construction,
     * before any subclass field initialisers have run.
     */
    protected AbstractLine(PositionedTextUnit unit) {
        add(unit);
    }
    
    protected AbstractLine() { }
    
    public Region bounds() {
        return boundingBox;
    }

    // The Region members of Line, read from the bounds.
    public float xpos() { return boundingBox.xpos(); }
    public float endxpos() { return boundingBox.endxpos(); }
    public float ypos() { return boundingBox.ypos(); }
    public float endypos() { return boundingBox.endypos(); }
    public float width() { return boundingBox.width(); }
    public float height() { return boundingBox.height(); }
    public float area() { return boundingBox.area(); }

    /**
     * Recalculates the bounds on this line based on the TextUnits
     * currently in the Line. 
     */
    public void recomputeBounds() {
        // Resetting first means units removed since the last rebuild stop counting, since remove
        // itself never shrinks the bounds.
        boundingBox = new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE,
                -Integer.MAX_VALUE, -Integer.MAX_VALUE, true);
        for (int i = 0, n = units.size(); i < n; i++) 
            expandBounds(units.get(i));
    }
    
    public AbstractLine restrictTo(Region r) {
        // Builds a line of the same subclass through createEmpty and re-adds each unit
        // intersecting r, so the result gets its own ordering and bounds; absorbed sub-lines are
        // not carried over.
        AbstractLine l = createEmpty();
        for (int i = 0, n = units.size(); i < n; i++) 
            if (Rectangle.intersects(r, units.get(i))) l.add(units.get(i));       
        return l;
    }
    
    protected abstract AbstractLine createEmpty();
    
    public abstract float getSpacing();
    
    public abstract float getWidth();
    
    public abstract float getPadding();
    
    public PositionedTextUnit getFirstUnit() {
        if (units.size() > 0) return units.get(0);
        // An empty line throws here, so describe, and with it toString, throw on an empty line
        // too.
        throw new IndexOutOfBoundsException();
    }
    
    public PositionedTextUnit getLastUnit() {
        if (units.size() > 0) return units.get(units.size() - 1);
        throw new IndexOutOfBoundsException();
    }

    public TextUnit getTextUnit(int idx) {
        if (idx < units.size()) return units.get(idx);
        throw new IndexOutOfBoundsException();
    }

    public int getTextUnitCnt() {
        return units.size();
    }
    
    public List<TextUnit> getTextUnits() {
        // A read-only view over units, so it reflects later adds and removes.
        return Collections.unmodifiableList(units);
    }
    
    private void expandBounds(PositionedTextUnit tu) {
        final Region b = boundingBox;
        boundingBox = Rectangle.union(b, tu.bounds());
    }
    
    public void add(PositionedTextUnit unit) {
        expandBounds(unit);
        insertUnit(unit);
    }
    
    public void absorb(AbstractLine in) {
        // The absorbed line is kept in subLines, and its units go through add one by one, so this
        // line's insertUnit re-orders them; in keeps its own units.
        if (subLines == null) subLines = new ArrayList();
        subLines.add(in);
        for (int i = 0, n = in.units.size(); i < n; i++)
            add(in.units.get(i));
    }
    
    protected abstract void insertUnit(PositionedTextUnit unit);
    
    protected void insert(int idx, PositionedTextUnit x) {
        units.add(idx, x);
    }
    
    public TextUnit remove(int idx) {
        // Removal does not touch the bounds; onRemove is the subclass hook and receives the
        // removed unit.
        final PositionedTextUnit rem = units.remove(idx);
        onRemove(rem); 
        return rem;
    }
    
    protected void onRemove(PositionedTextUnit rem) { }

    public void pipe(OutputHandler oh) {
        pipe(oh, IntPair.UNBOUNDED);
    }
    
    public void pipe(OutputHandler oh, IntPair opts) {
        oh.startLine(this);
        try {
            PositionedTextUnit prev = null, unit = null;
            // Each unit is passed with its predecessor (null for the first) so writeUnit can emit
            // separators; textUnit is only called when writeUnit returns true.
            for (int i = 0, n = getTextUnitCnt(); i < n; i++) {
                prev = unit;
                unit = (PositionedTextUnit) getTextUnit(i);
                if (writeUnit(oh, unit, prev, opts)) oh.textUnit(unit);
            }
        }
        finally {
            // Runs even if writing throws, so every startLine is matched by an endLine.
            oh.endLine(this);
        }
    }
    
    /**
     * Writes the aspects of the TextUnit that depend upon a progression of TextUnits,
     * such as the space between the previous unit and the current one.
     * 
     * @param oh OutputHandler which we are writing to.
     * @param unit Current unit that needs to be written.
     * @param prevUnit The previous unit rendered in this line, or null.
     * @param opts Options for writing the line.
     * @return boolean - true if the caller should continue to write the TextUnit, false otherwise.
     */
    protected abstract boolean writeUnit(OutputHandler oh, PositionedTextUnit unit, 
            PositionedTextUnit prevUnit, IntPair opts);

    protected String describe() {
        return "Line (x" + getFirstUnit().xpos() + ", ex" 
        + getLastUnit().endxpos() + ", y" + boundingBox.ypos() 
        + ", ey" + boundingBox.endypos() + ")";
    }
    
    public String toString() {
        final StringBuilder sb =  new StringBuilder(describe());       
        sb.append(" [");
        for (int i = 0, n = getTextUnitCnt(); i < n; i++) {
            final char[] a = getTextUnit(i).getCharacterSequence();
            // Units without a character sequence print their charCode as a single char.
            if (a == null)
                sb.append((char) ((PositionedTextUnit)getTextUnit(i)).charCode);
            else
                sb.append(a);
        }
        return sb.append(']').toString();
    }
    
    
}
