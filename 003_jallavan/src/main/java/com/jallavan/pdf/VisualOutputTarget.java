/*
 * Turns the text of a PDF page into plain text laid out in fixed-width columns, so that words keep
 * roughly their horizontal positions. startPage rebuilds the page's block list into a single
 * HorizontalTextBlock: horizontal lines are sorted, lines on the same baseline are merged, and
 * rotated text units are added to the line they overlap most or grouped into new lines. The event
 * methods startLine, textUnit, spaces and linebreaks record words per line and the width of each
 * unit. endPage turns each line into a row of character cells sized by the median unit width,
 * widens rows where words collide, and writes the rows to an OutputTarget. Per-page state is reset
 * in startPage.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.layout.BaseBlockImpl;
import com.jallavan.pdf.layout.BaseLineImpl;
import com.jallavan.pdf.layout.Block;
import com.jallavan.pdf.layout.BlockLayout;
import com.jallavan.pdf.layout.BlockList;
import com.jallavan.pdf.layout.HorizontalLine;
import com.jallavan.pdf.layout.HorizontalTextBlock;
import com.jallavan.pdf.layout.Line;
import com.jallavan.pdf.layout.LineList;
import com.jallavan.pdf.layout.TextUnit;
import com.jallavan.pdf.layout.TextUnitImpl;
import com.jallavan.util.FloatList;
import com.jallavan.util.IntMap;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;

public class VisualOutputTarget extends OutputHandler {
    /**
     * Logger for this class; the class object is looked up by name once and then cached in
     * cachedClass.
     */
    private static Log log = LoggingRegistry.getLog(VisualOutputTarget.cachedClass == null ? (VisualOutputTarget.cachedClass = classForName("com.jallavan.pdf.VisualOutputTarget")) : VisualOutputTarget.cachedClass);
    /**
     * A collision found during layout: the word starting at column in row touched cells already in
     * use, so endPage inserts one extra cell there. visible chooses whether that cell holds the
     * sentinel or null.
     */
    private static class ForcedSpace implements Comparable {
        public final ArrayList row;
        public final int column;
        public final float xpos;
        public final boolean visible;
        public ForcedSpace(final ArrayList row, final int column, final float xpos, final boolean visible) {
            this.row = row;
            this.column = column;
            this.xpos = xpos;
            this.visible = visible;
        }
        /**
         * Orders by descending column, so column 9 sorts before column 5.
         */
        public int compareTo(final Object o) {
            final int i = ((ForcedSpace)o).column;
            if (column < i)
                return 1;
            else if (column > i)
                return -1;
            return 0;
        }
    }
    /**
     * Units that make up one word on a VLine, with its x range; startColumn and endColumn are
     * assigned by VLine.layout.
     */
    private class Word {
        private ArrayList units = new ArrayList(16);
        private float startXpos;
        private float endXpos;
        private final float ypos;
        public int startColumn;
        public int endColumn;
        /**
         * Set by spaces() to the space count that followed this word, and left at -1 when none
         * followed; needsSpace reads it as the gap in columns.
         */
        public int lineIndex = -1;
        private String text;
        public Word(final TextUnit u) {
            addUnit(u);
            startXpos = u.xpos();
            ypos = u.ypos();
        }
        public void setLineIndex(final int i) { lineIndex = i; }
        public int getLineIndex() { return lineIndex; }
        public void addUnit(final TextUnit u) {
            units.add(u);
            endXpos = u.endxpos();
        }
        public int getUnitCount() { return units.size(); }
        public float getStartXpos() { return startXpos; }
        /**
         * Sends the word's units to handler in the order they were added.
         */
        public void emit(final VisualOutputTarget target, final OutputTarget handler) {
            for (int count = units.size(), v = 0; v < count; v++)
                handler.textUnit((TextUnit)units.get(v));
        }
        public String getText() {
            if (text != null)
                return text;
            // The text is built in the outer instance's shared buffer, which is cleared first, and
            // is cached once built.
            getBuffer(VisualOutputTarget.this).delete(0, Integer.MAX_VALUE);
            for (int count = units.size(), v = 0; v < count; v++) {
                final TextUnit u = (TextUnit)units.get(v);
                if (u.getCharacterSequence() == null) {
                    // A unit without a character sequence contributes its char code as a single
                    // char.
                    getBuffer(VisualOutputTarget.this).append((char)u.getCharCode());
                }
                else {
                    getBuffer(VisualOutputTarget.this).append(u.getCharacterSequence());
                }
            }
            return text = getBuffer(VisualOutputTarget.this).toString();
        }
        public String toString() {
            return new StringBuffer().append("Word(").append(getText()).append(")(").append(startXpos).append(":").append(endXpos).append(")").toString();
        }
    }
    /**
     * One laid-out text line: its words in order and how many output rows it spans.
     */
    private static class VLine {
        private final float xpos;
        private final float endXpos;
        private int rowCount;
        private ArrayList words = new ArrayList(32);
        public VLine(final Line line) {
            super();
            xpos = line.xpos();
            endXpos = line.endxpos();
        }
        public String toString() {
            final StringBuffer b = new StringBuffer("VisualOutputTarget$VLine: ");
            int v = 0;
            for (int count = words.size(); v < count; v++) {
                b.append(words.get(v).toString());
            }
            return b.toString();
        }
        public void addSpace(final Space s) {
        }
        public void addWord(final Word w) { words.add(w); }
        /**
         * Holds the last linebreaks count; endPage adds rowCount - 1 blank rows after this line.
         */
        public void setRowCount(final int i) { rowCount = i; }
        public int getRowCount() { return rowCount; }
        /**
         * A space cell is wanted only when both words exist, the gap is at most two columns, both
         * texts are non-empty, and the pair is not digit followed by digit.
         */
        private boolean needsSpace(final Word lastWord, final Word curWord) {
            if (lastWord == null || curWord == null)
                return false;
            int spaceColumns = lastWord.getLineIndex();
            if (spaceColumns == -1)
                spaceColumns = curWord.startColumn - lastWord.endColumn;
            if (spaceColumns > 2)
                return false;
            final String last = lastWord.getText();
            final String current = curWord.getText();
            return last.length() > 0 && current.length() > 0 && (!Character.isDigit(last.charAt(last.length() - 1)) || !Character.isDigit(current.charAt(0)));
        }
        /**
         * Places each word in row, one cell per unit starting at floor(startX / avgCharWidth); for
         * example, width 5 and x 52 with 4 units fill columns 10 to 13. Words with a negative x
         * are skipped, and cells beyond the row's end are not written.
         */
        public void layout(final ArrayList row, final float avgCharWidth, final ArrayList specialSpaces) {
            Word lastWord = null;
            Word word = null;
            for (int count = words.size(), w = 0; w < count; w++) {
                lastWord = word;
                word = (Word)words.get(w);
                if (word.getStartXpos() < 0f)
                    continue;
                word.startColumn = (int)Math.floor(word.getStartXpos() / avgCharWidth);
                word.endColumn = word.startColumn + word.getUnitCount() - 1;
                final boolean needsSpace = needsSpace(lastWord, word);
                // If the word's first cell or the cell before it is taken, the word still
                // overwrites its cells and is recorded as a ForcedSpace. Otherwise, when
                // needsSpace holds, the cells between the two words are set to the sentinel
                // instead of staying null.
                if (row.get(word.startColumn) != null || word.startColumn > 0 && row.get(word.startColumn - 1) != null) {
                    specialSpaces.add(new ForcedSpace(row, word.startColumn, word.getStartXpos(), needsSpace));
                }
                else if (needsSpace)
                    for (int col = lastWord.endColumn + 1; col < word.startColumn && col < row.size(); col++)
                        row.set(col, getSentinel());
                for (int col = word.startColumn; col <= word.endColumn && col < row.size(); col++)
                    row.set(col, word);
                for (int col = word.endColumn + 1, count2 = row.size(); col < count2 && row.get(col) == null; col++)
                    row.set(col, null);
            }
        }
    }
    /**
     * A run of spaces reported by spaces(): its start x, the count, and the x of the next unit
     * once textUnit sees it.
     */
    private static class Space {
        private int count;
        private float xpos;
        private float endXpos;
        public Space(final float xpos, final int count) {
            super();
            this.xpos = xpos;
            this.count = count;
        }
        public void setEndXpos(final float pos) { endXpos = pos; }
    }
    /**
     * Marks a cell that counts as space when written but is not null.
     */
    private static final Object sentinel = new Object();
    private final OutputTarget output;
    private final ArrayList vLines = new ArrayList(128);
    private final ArrayList blockLines = new ArrayList(128);
    private VLine currentLine;
    private Word currentWord;
    private TextUnit lastUnit;
    private Space pendingSpace;
    private float blockXpos;
    private float blockEndXpos;
    /**
     * Widths of every unit on the page with a positive width; endPage takes their median as the
     * column width.
     */
    private FloatList unitWidths = new FloatList(512);
    private ArrayList forcedSpaces = new ArrayList(128);
    /**
     * Maps a column to an IdentityHashMap from row to ForcedSpace. Rows are keyed by identity
     * because ArrayList equality compares contents, and two rows with equal cells would otherwise
     * share an entry.
     */
    private IntMap spaceMap = new IntMap(512);
    /**
     * Output grid in order: one ArrayList of cells per VLine, where a cell is null, the sentinel
     * or a Word, with null entries after a line for its blank rows.
     */
    private ArrayList rows = new ArrayList(32);
    private final StringBuffer buffer = new StringBuffer();
    public VisualOutputTarget(final Writer textOut) {
        super();
        output = new OutputTarget(textOut);
    }
    public VisualOutputTarget(final StringBuffer appendTarget) { output = new OutputTarget(appendTarget); }
    public void endPage(final Page p) {
        output.linebreaks(1);
        rows.ensureCapacity((int)(vLines.size() * 1.5));
        float avgCharWidth = 0f;
        // The column width is the median unit width: the only width when there is one, otherwise
        // the middle of the sorted list. With no units, the method returns after the line break
        // without calling output.endPage.
        switch (unitWidths.size()) {
            case 0: {
                return;
            }
            case 1: {
                avgCharWidth = unitWidths.get(0);
                break;
            }
            default: {
                unitWidths.sort();
                avgCharWidth = unitWidths.get(unitWidths.size() / 2);
                break;
            }
        }
        // A floor of 3 keeps the column count bounded when units are very narrow.
        avgCharWidth = Math.max(avgCharWidth, 3f);
        // The row length covers the last block's right edge plus 20%; for example, end x 500 and
        // width 5 give 100 * 1.2 = 120 cells. Each row is a copy of this all-null list.
        final ArrayList emptyRow = new ArrayList(Arrays.asList(new Object[(int)(Math.ceil(blockEndXpos / avgCharWidth) * 1.2)]));
        for (int count = vLines.size(), c = 0; c < count; c++) {
            final ArrayList row = new ArrayList(emptyRow);
            final VLine line = (VLine)vLines.get(c);
            line.layout(row, avgCharWidth, forcedSpaces);
            rows.add(row);
            for (int v = 1; v < line.getRowCount(); v++)
                rows.add(null);
        }
        // Sorted from highest to lowest column. For several ForcedSpaces in one row at one column,
        // the later put into spacesByRow replaces the earlier one.
        Collections.sort(forcedSpaces);
        spaceMap.clear();
        for (int count = forcedSpaces.size(), n = 0; n < count; n++) {
            final ForcedSpace s = (ForcedSpace)forcedSpaces.get(n);
            IdentityHashMap spacesByRow = (IdentityHashMap)spaceMap.get(s.column);
            if (spacesByRow == null)
                spaceMap.put(s.column, spacesByRow = new IdentityHashMap());
            spacesByRow.put(s.row, s);
        }
        final int[] columns = new int[spaceMap.size()];
        int keyIndex = 0;
        for (final IntMap.IntMapKeyIterator i = spaceMap.keys(); i.hasNext(); keyIndex++)
            columns[keyIndex] = ((IntMap.Entry)i.next()).getKey();
        Arrays.sort(columns);
        // Columns are handled from right to left, so inserting a cell never shifts a column still
        // to be handled. The row holding the ForcedSpace gets the new cell at that column. Other
        // rows get a null inserted at their first empty cell at or after it, if there is one, so
        // text to the right stays aligned with the widened row.
        for (int n2 = columns.length - 1; n2 > -1; n2--) {
            final int col = columns[n2];
            final IdentityHashMap spacesByRow2 = (IdentityHashMap)spaceMap.get(col);
            for (int count2 = rows.size(), r = 0; r < count2; r++) {
                final ArrayList row = (ArrayList)rows.get(r);
                if (row == null)
                    continue;
                final ForcedSpace s = (ForcedSpace)spacesByRow2.remove(row);
                if (s != null)
                    row.add(s.column, s.visible ? getSentinel() : null);
                else
                    for (int x = col, count3 = row.size(); x < count3; x++)
                        if (row.get(x) == null) {
                            row.add(x, null);
                            break;
                        }
            }
        }
        Word lastWord = null;
        // Output starts one column left of the block's start column and never below 0; for
        // example, block x 52 and width 5 give column 9.
        final int startColumn = (int)Math.max(0f, Math.floor(blockXpos / avgCharWidth) - 1f);
        for (int count2 = rows.size(), r = 0; r < count2; r++) {
            final ArrayList row = (ArrayList)rows.get(r);
            // Null entries are the extra blank rows added for rowCount.
            if (row == null)
                output.linebreaks(1);
            else {
                int spaceRun = 0;
                for (int count3 = row.size(), col2 = startColumn; col2 < count3; col2++) {
                    // Null and sentinel cells both lengthen the pending space run.
                    if (row.get(col2) == getSentinel())
                        spaceRun++;
                    else {
                        final Word word = (Word)row.get(col2);
                        if (word == null) {
                            spaceRun++;
                        }
                        else {
                            // Later cells of the same word are skipped; lastWord also carries over
                            // from the previous row.
                            if (word == lastWord)
                                continue;
                            // At least one space precedes each word, including the first word in a
                            // row, whose run also counts the empty cells from startColumn.
                            output.spaces(Math.max(spaceRun, 1));
                            spaceRun = 0;
                            word.emit(this, output);
                        }
                        lastWord = word;
                    }
                }
                output.linebreaks(1);
            }
        }
        output.endPage(p);
    }
    /**
     * Only the last block's x range is kept; endPage uses it for the row length and the first
     * output column.
     */
    public void startBlock(final Block b) {
        blockXpos = b.xpos();
        blockEndXpos = b.endxpos();
    }
    /**
     * Closes a pending space at this unit's x, then extends the current word or starts a new one
     * on currentLine; startLine must have set currentLine first.
     */
    public void textUnit(final TextUnit u) {
        if (pendingSpace != null) {
            pendingSpace.setEndXpos(u.xpos());
            pendingSpace = null;
        }
        if (currentWord == null) {
            currentWord = new Word(u);
            currentLine.addWord(currentWord);
        }
        else
            currentWord.addUnit(u);
        lastUnit = u;
        if (u.width() > 0f)
            unitWidths.add(u.width());
    }
    /**
     * Ends the current word so the next unit starts a new one, and is ignored before the first
     * startLine. lastUnit must already be set, because its end x marks where the space begins.
     */
    public void spaces(final int v) {
        if (currentLine != null) {
            pendingSpace = new Space(lastUnit.endxpos(), v);
            currentLine.addSpace(pendingSpace);
            if (currentWord != null) {
                currentWord.setLineIndex(v);
                currentWord = null;
            }
        }
    }
    /**
     * Only the count from the last call on a line is kept.
     */
    public void linebreaks(final int n) {
        if (currentLine != null)
            currentLine.setRowCount(n);
    }
    /**
     * Each line starts a new VLine, and no word carries over from the previous line.
     */
    public void startLine(final Line l) {
        vLines.add(currentLine = new VLine(l));
        currentWord = null;
    }
    public void endLine(final Line l) {
    }
    public void startPage(final Page p) {
        // All per-page state is cleared before the page's blocks are rebuilt.
        vLines.clear();
        blockLines.clear();
        currentLine = null;
        currentWord = null;
        lastUnit = null;
        pendingSpace = null;
        unitWidths.clear();
        rows.clear();
        forcedSpaces.clear();
        final BlockLayout layout = (BlockLayout)p;
        final BlockList blocks = layout.getBlockList();
        // At least one block is needed, since the new block copies the first block's ordering
        // spec.
        if (blocks.size() > 0) {
            for (int count = blocks.size(), n = 0; n < count; n++)
                ((BaseBlockImpl)blocks.getChild(n)).getAllLines(blockLines);
            final ArrayList rotatedUnits = new ArrayList();
            // Lines whose first unit has a non-zero theta are taken out, and their units are set
            // aside to be placed after the horizontal lines.
            for (int a = blockLines.size() - 1; a > -1; a--) {
                final BaseLineImpl line = (BaseLineImpl)blockLines.get(a);
                if (line.head().getTheta() != 0f) {
                    for (int c = line.getTextUnitCnt(), u = 0; u < c; u++)
                        rotatedUnits.add(line.getTextUnit(u));
                    blockLines.remove(a);
                }
            }
            Collections.sort(blockLines, layout.tUnitEndYposComparator);
            HorizontalLine lastLine = null;
            HorizontalLine l = null;
            // Walking from the end, l accumulates lines: each earlier line that lies on the same
            // line as the accumulated one and does not interleave with it is merged in and
            // removed.
            for (int d = blockLines.size() - 1; d > -1; d--) {
                lastLine = l;
                l = (HorizontalLine)blockLines.get(d);
                if (lastLine != null && BlockLayout.isOnSameLine(lastLine, l) && !lastLine.interleaves(l)) {
                    lastLine.addAll(l);
                    blockLines.remove(d);
                    l = lastLine;
                }
            }
            // All remaining lines go into one HorizontalTextBlock, which replaces every block of
            // the page.
            final HorizontalTextBlock gap = new HorizontalTextBlock(((BaseBlockImpl)blocks.getChild(0)).getOrderingSpec());
            for (int count2 = blockLines.size(), f = 0; f < count2; f++)
                gap.add((Line)blockLines.get(f));
            blocks.clear();
            blocks.addChild(gap);
            // Rotated units that overlap a line vertically join the line with the largest overlap
            // and are removed from the list.
            for (int n2 = rotatedUnits.size() - 1; n2 > -1; n2--)
                if (this.placeUnit((TextUnitImpl)rotatedUnits.get(n2), gap))
                    rotatedUnits.remove(n2);
            final LineList temp = new LineList();
            // Units still left join the first new line whose y range overlaps theirs, or else
            // start a new HorizontalLine; these lines follow the horizontal ones in the block.
            for (int count3 = rotatedUnits.size(), x = 0; x < count3; x++) {
                final TextUnitImpl u2 = (TextUnitImpl)rotatedUnits.get(x);
                final int count4 = temp.size();
                int y = 0;
                for (; y < count4; y++) {
                    final HorizontalLine l2 = (HorizontalLine)temp.get(y);
                    if (AbstractPage.doesOverlap(u2.ypos(), u2.endypos(), l2.ypos(), l2.endypos())) {
                        l2.add(u2);
                        break;
                    }
                }
                if (y == count4)
                    temp.add(new HorizontalLine(u2));
            }
            for (int count5 = temp.size(), n3 = 0; n3 < count5; n3++)
                gap.add((Line)temp.get(n3));
        }
    }
    /**
     * Adds u to the line of b with the largest positive vertical overlap, with ties going to the
     * earlier line; the scan stops at the first line whose end y is less than u's start y. Without
     * a match it tries each child block in turn, and it reports whether the unit was placed.
     */
    private boolean placeUnit(final TextUnitImpl u, final BaseBlockImpl b) {
        Line winner = null;
        float winningOverlap = 0f;
        for (int count = b.getLineCnt(), l = 0; l < count; l++) {
            final Line line = b.getLine(l);
            if (line.endypos() < u.ypos())
                break;
            final float overlap = AbstractPage.calcOverlap(u.ypos(), u.endypos(), line.ypos(), line.endypos());
            if (overlap > winningOverlap) {
                winner = line;
                winningOverlap = overlap;
            }
        }
        if (winner != null) {
            ((BaseLineImpl)winner).add(u);
            return true;
        }
        for (int count2 = b.getChildCnt(), l2 = 0; l2 < count2; l2++)
            if (this.placeUnit(u, (BaseBlockImpl)b.getChild(l2)))
                return true;
        return false;
    }
    /**
     * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError with the
     * original exception as its cause.
     */
    static Class classForName(String pString) {
        try {
            return Class.forName(pString);
        }
        catch (ClassNotFoundException x) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
        }
    }
    static Object getSentinel() {
        return sentinel;
    }
    static StringBuffer getBuffer(VisualOutputTarget obj) {
        return obj.buffer;
    }
    static Class cachedClass;
}
