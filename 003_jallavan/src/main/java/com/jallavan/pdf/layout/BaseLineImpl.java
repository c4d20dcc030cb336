/*
 * Holds one line of text units, with x/y extents that grow as units are added. Where each unit is
 * placed is left to subclasses through doInsert. The bounds keep covering every unit ever added
 * until recalculateBounds rebuilds them from the current list. Output walks the units in list
 * order between startLine and endLine calls, and checkWriteChar lets subclasses decide whether
 * each unit is written.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;
import com.jallavan.util.RTree;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.List;

public abstract class BaseLineImpl implements Line {
    private static final Log log;
    private static final boolean debugEnabled;
    /**
     * Units in line order; add, remove, crop and output all read and change this one list.
     */
    protected TextUnitList list;
    protected float xpos;
    protected float ypos;
    protected float endxpos;
    protected float endypos;

    protected BaseLineImpl(final TextUnitImpl initial) {
        this();
        this.add(initial);
    }

    /**
     * Sentinel extents let the first unit set the bounds; a line with no units keeps a negative
     * width.
     */
    protected BaseLineImpl() {
        this.list = new TextUnitList(32);
        this.xpos = 2.14748365E9f;
        this.ypos = 2.14748365E9f;
        this.endxpos = -2.14748365E9f;
        this.endypos = -2.14748365E9f;
    }

    /**
     * Needed after remove, which shrinks the list but not the extents.
     */
    public void recalculateBounds() {
        this.endypos = this.endxpos = -2.14748365E9f;
        this.ypos = this.xpos = 2.14748365E9f;

        for (int i = 0, len = this.list.size(); i < len; ++i) {
            this.expandBounds(this.list.getItem(i));
        }

    }

    /**
     * Keeps each unit that intersects r, in list order, and re-adds it through add so the new
     * line's bounds fit only the kept units. The result may have no units.
     */
    public BaseLineImpl crop(final Region r) {
        BaseLineImpl newLine = this.emptyInstance();
        for (int i = 0, len = this.list.size(); i < len; ++i) {
            if (RTree.intersects(r, this.list.getItem(i))) {
                newLine.add(this.list.getItem(i));
            }
        }
        return newLine;
    }

    protected abstract BaseLineImpl emptyInstance();

    public float area() {
        return this.height() * this.width();
    }

    public float width() {
        return this.endxpos - this.xpos;
    }

    public float endypos() {
        return this.endypos;
    }

    public abstract float thickness();

    public abstract float ascent();

    /**
     * Throws on an empty line; buildToStringHeader calls head and tail, so toString also fails for
     * a line with no units.
     */
    public TextUnitImpl head() {
        if (this.list.size() > 0) {
            return this.list.getItem(0);
        }
        throw new IndexOutOfBoundsException();
    }

    public TextUnitImpl tail() {
        if (this.list.size() > 0) {
            return this.list.getItem(this.list.size() - 1);
        }
        throw new IndexOutOfBoundsException();
    }

    public TextUnit getTextUnit(final int offset) {
        if (offset < this.list.size()) {
            return this.list.getItem(offset);
        }
        throw new IndexOutOfBoundsException();
    }

    public int getTextUnitCnt() {
        return this.list.size();
    }

    public List getTextUnits() {
        return this.list.asList();
    }

    public float xpos() {
        return this.xpos;
    }

    public float endxpos() {
        return this.endxpos;
    }

    public float ypos() {
        return this.ypos;
    }

    public float height() {
        return this.endypos - this.ypos;
    }

    private void expandBounds(final TextUnitImpl u) {
        this.ypos = Math.min(this.ypos, u.ypos());
        this.endypos = Math.max(this.endypos, u.endypos());
        this.xpos = Math.min(this.xpos, u.xpos());
        this.endxpos = Math.max(this.endxpos, u.endxpos());
    }

    /**
     * Bounds grow before the subclass places the unit.
     */
    public void add(final TextUnitImpl u) {
        this.expandBounds(u);
        this.doInsert(u);
    }

    public void addAll(final BaseLineImpl line) {
        for (int i = 0, l = line.list.size(); i < l; ++i) {
            this.add(line.list.getItem(i));
        }
    }

    protected abstract void doInsert(final TextUnitImpl p0);

    /**
     * Inserts at a fixed index without growing the bounds.
     */
    protected void add(final int offset, final TextUnitImpl text) {
        this.list.insert(offset, text);
    }

    /**
     * The extents are not shrunk; call recalculateBounds if they must match the remaining units.
     */
    public TextUnit remove(final int offset) {
        final TextUnitImpl removed = this.list.removeAt(offset);
        this.removed(removed);
        return removed;
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void removed(final TextUnitImpl removed) {
    }

    public float getLineBreakCnt(final BaseLineImpl l) {
        return BlockLayout.lineBreakCountFor(this, l);
    }

    @Override
    public void pipe(final OutputHandler handler) throws IOException {
        this.pipe(handler, IntPair.UNBOUNDED);
    }

    @Override
    public void pipe(final OutputHandler handler, final IntPair range) throws IOException {
        handler.startLine(this);
        try {
            // prev is the unit just before in the line, whether or not it was written, because
            // lastWritten is updated before the check.
            TextUnitImpl lastWritten = null;
            for (int i = 0, l = this.getTextUnitCnt(); i < l; ++i) {
                final TextUnitImpl prev = lastWritten;
                lastWritten = (TextUnitImpl) this.getTextUnit(i);
                if (this.checkWriteChar(handler, lastWritten, prev, range)) {
                    handler.textUnit(lastWritten);
                }
            }
        } finally {
            // Runs even if writing throws, so every startLine gets a matching endLine.
            handler.endLine(this);
        }
    }

    protected abstract boolean checkWriteChar(final OutputHandler p0, final TextUnitImpl p1, final TextUnitImpl p2, final IntPair p3) throws IOException;

    protected String buildToStringHeader() {
        return new StringBuffer().append("Line (x").append(this.head().xpos()).append(", ex").append(this.tail().endxpos()).append(", y").append(this.ypos()).append(", ey").append(this.endypos()).append(")").toString();
    }

    public String toString() {
        final StringBuffer b = new StringBuffer(this.buildToStringHeader());
        b.append(" [");
        for (int i = 0, len = this.getTextUnitCnt(); i < len; ++i) {
            // A unit without a character sequence is shown by its char code, cast to a single
            // char.
            final char[] chars = this.getTextUnit(i).getCharacterSequence();
            if (chars == null) {
                b.append((char) ((TextUnitImpl) this.getTextUnit(i)).charCode);
            } else {
                b.append(chars);
            }
        }
        b.append(']');
        return b.toString();
    }

    static {
        log = LoggingRegistry.getLog(BaseLineImpl.class);
        debugEnabled = BaseLineImpl.log.isDebugEnabled();
    }
}
