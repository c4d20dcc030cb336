/*
 * Rebuilds a page's text as fixed-width rows that keep words near their horizontal positions.
 * startPage gathers every line from the page's blocks, takes rotated lines out, merges rows that
 * onSameLine pairs and that do not overlap, replaces the page's blocks with a single LineBlock and
 * can place rotated glyphs back into rows. As the page is walked, startLine, textUnit, spaces and
 * linebreaks build VisualLines of VisualWords and a list of glyph widths. endPage picks a column
 * width from those widths, writes each word into a row of slots, opens extra columns where words
 * collide, and prints the rows to an OutputTarget with at least one space before each word.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.layout.AbstractLine;
import com.jallavan.pdf.layout.Block;
import com.jallavan.pdf.layout.BlockList;
import com.jallavan.pdf.layout.Comparators;
import com.jallavan.pdf.layout.LayoutBlock;
import com.jallavan.pdf.layout.Line;
import com.jallavan.pdf.layout.LineBlock;
import com.jallavan.pdf.layout.PageImpl;
import com.jallavan.pdf.layout.PositionedTextUnit;
import com.jallavan.pdf.layout.TextUnit;
import com.jallavan.pdf.layout.TextUnitRow;
import com.jallavan.util.FloatList;
import com.jallavan.util.IntHashMap;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;

public class VisualOutputTarget extends OutputHandler {
    private static Log LOG = LoggingRegistry.getLog(VisualOutputTarget.class);
    /**
     * Sentinel for a slot that prints as a space but holds no word; endPage compares against it
     * with ==.
     */
    private static final Object SPACER = new Object();
    private final OutputTarget out;
    /**
     * One VisualLine per startLine call on the current page, in call order.
     */
    private final ArrayList visualLines = new ArrayList(128);
    /**
     * Working list for the lines gathered from the page's blocks in startPage.
     */
    private final ArrayList lineObjects = new ArrayList(128);
    private VisualLine currentLine;
    private VisualWord currentWord;
    private TextUnit lastUnit;
    private SpaceRun pendingSpace;
    private float blockLeft;
    private float blockRight;
    /**
     * Positive widths of the text units seen on this page; endPage derives the column width from
     * them.
     */
    private FloatList widthHistogram = new FloatList(512);
    /**
     * Divides the measured width, so 2 halves the column width and spreads words over more
     * columns.
     */
    private float spacingScale = 1.0F;
    private boolean includingRotatedChars = true;
    /**
     * When set, endPage skips the columns left of the last block's left edge, less one.
     */
    private boolean marginTrimmed = false;
    /**
     * Collisions recorded by layoutWords and resolved in endPage by inserting slots.
     */
    private ArrayList pendingInserts = new ArrayList(128);
    /**
     * Maps a column index to the rows, by identity, that need a slot opened there.
     */
    private IntHashMap positionMap = new IntHashMap(512);
    /**
     * One entry per output row; a null entry prints as an empty line.
     */
    private ArrayList columns = new ArrayList(32);
    private final StringBuilder scratch = new StringBuilder();

    public VisualOutputTarget(Appendable appendable) {
        this.out = new OutputTarget(appendable);
    }

    public void setSpacingScale(float spacingScale) {
        this.spacingScale = spacingScale;
    }

    public float getSpacingScale() {
        return this.spacingScale;
    }

    public boolean isIncludingRotatedChars() {
        return this.includingRotatedChars;
    }

    public void setIncludingRotatedChars(boolean includingRotatedChars) {
        this.includingRotatedChars = includingRotatedChars;
    }

    public void setMarginTrimmed(boolean marginTrimmed) {
        this.marginTrimmed = marginTrimmed;
    }

    public boolean isMarginTrimmed() {
        return this.marginTrimmed;
    }

    @Override
    public void endPage(Page page) {
        this.out.linebreaks(1);

        this.columns.ensureCapacity((int) (1.5D * this.visualLines.size()));

        // Column width is derived from the observed glyph widths, never below 3.
        float inverseScale = 1.0F / this.spacingScale;
        float columnWidth;
        // With no measured widths, this returns after the first linebreak and out.endPage,
        // writing nothing else.
        switch (this.widthHistogram.size()) {
            case 1:
                columnWidth = inverseScale * this.widthHistogram.get(0);
                columnWidth = Math.max(columnWidth, 3.0F);
                break;

            case 0:
                this.out.endPage(page);
                return;

            default:
                this.widthHistogram.sort();

                float width;
                // When all widths lie within 0.5 of each other the largest is taken, else the
                // element at size/2: sorted {4, 5, 6, 9} spans 5, so 6 is used, which with
                // spacingScale 1 gives a column width of 6.
                if (this.widthHistogram.get(this.widthHistogram.size() - 1) - this.widthHistogram.get(0) < 0.5) {
                    width = this.widthHistogram.get(this.widthHistogram.size() - 1);
                } else {
                    width = this.widthHistogram.get(this.widthHistogram.size() / 2);
                }

                columnWidth = inverseScale * width;
                columnWidth = Math.max(columnWidth, 3.0F);
                break;
        }

        // Every row starts as a copy of this all-null template, sized 1.2 times the columns needed
        // to reach blockRight: blockRight 600 and width 6 give 120 slots. blockRight comes from
        // the last startBlock call.
        ArrayList template = new ArrayList(Arrays.asList(new Object[(int) (Math.ceil(this.blockRight / columnWidth) * 1.2D)]));
        int i = this.visualLines.size();
        for (int j = 0; j < i; j++) {
            ArrayList row = new ArrayList(template);
            VisualLine line = (VisualLine) this.visualLines.get(j);
            line.layoutWords(row, columnWidth, this.pendingInserts);
            this.columns.add(row);
            // A line closed by linebreaks(n) adds n − 1 null rows, which print as blank lines; a
            // count of 0 or 1 adds none.
            for (int k = 1; k < line.getSpaceCount(); k++) {
                this.columns.add(null);
            }
        }

        // Sorted by descending index and then grouped, so each column index maps rows to their
        // insert. An IdentityHashMap is used because two rows with equal contents are still
        // distinct lists.
        Collections.sort(this.pendingInserts);
        this.positionMap.clear();
        int j = 0;
        int size = this.pendingInserts.size();
        while (j < size) {
            PendingInsert insert = (PendingInsert) this.pendingInserts.get(j);
            IdentityHashMap insertsBySlots = (IdentityHashMap) this.positionMap.get(insert.index);
            if (insertsBySlots == null) {
                insertsBySlots = new IdentityHashMap();
                this.positionMap.put(insert.index, insertsBySlots);
            }
            // A later insert for the same row and index replaces the earlier one.
            insertsBySlots.put(insert.slots, insert);
            j++;
        }

        int[] positions = new int[this.positionMap.size()];
        j = 0;
        IntHashMap.EntryIterator entries = this.positionMap.entryIterator();
        while (entries.hasNext())
            positions[(j++)] = ((IntHashMap.Entry) entries.next()).getKey();

        // Sorted ascending and walked from the end below: adding a slot shifts every slot to its
        // right, so handling higher positions first leaves lower positions where layoutWords
        // recorded them.
        Arrays.sort(positions);
        // Open a column at every contested position, from the rightmost one down.
        for (j = positions.length - 1; j > -1; j--) {
            int position = positions[j];
            IdentityHashMap insertsBySlots = (IdentityHashMap) this.positionMap.get(position);
            int rowCount = this.columns.size();
            for (int cnt = 0; cnt < rowCount; cnt++) {
                ArrayList row = (ArrayList) this.columns.get(cnt);
                if (row == null) continue;
                // A row holding an insert at this position gets a new slot there, SPACER when the
                // words were joined, which moves the colliding word one column right. Every other
                // row gets a null at its first empty slot from position onward, so later columns
                // stay aligned with the shifted row; a row with no empty slot there is left
                // unchanged.
                PendingInsert insert = (PendingInsert) insertsBySlots.remove(row);
                if (insert == null) {
                    for (int k = position; k < row.size(); k++)
                        if (row.get(k) == null) {
                            row.add(k, null);
                            break;
                        }
                } else {
                    row.add(insert.index, insert.spaceBefore ? SPACER : null);
                }
            }
        }

        VisualWord previousWord = null;
        int firstColumn = 0;

        if (this.marginTrimmed)
            firstColumn = (int) Math.max(0.0D, Math.floor(this.blockLeft / columnWidth) - 1.0D);
        int rowCount = this.columns.size();
        for (j = 0; j < rowCount; j++) {
            ArrayList row = (ArrayList) this.columns.get(j);
            if (row == null) {
                this.out.linebreaks(1);
            } else {
                int pendingSpaces = 0;
                int slotCount = row.size();
                for (int m = firstColumn; m < slotCount; m++) {
                    // Empty slots and SPACERs both add to the gap before the next word.
                    if (row.get(m) == SPACER) {
                        pendingSpaces++;
                    } else {
                        VisualWord word = (VisualWord) row.get(m);
                        if (word == null) {
                            pendingSpaces++;
                        } else {
                            // A word fills one slot per unit, so its later slots are skipped; an
                            // empty slot in between resets previousWord.
                            if (word == previousWord) continue;
                            // At least one space comes before every word, including the first word
                            // of a row; three empty slots before a word give three spaces.
                            this.out.spaces(Math.max(pendingSpaces, 1));
                            pendingSpaces = 0;
                            word.emit(this, this.out);
                        }
                        previousWord = word;
                    }
                }
                this.out.linebreaks(1);
            }
        }
        this.out.endPage(page);
    }

    @Override
    public void startBlock(Block block) {
        // Only the last block started before endPage sets the row length and the margin trim.
        this.blockLeft = block.bounds().xpos();
        this.blockRight = block.bounds().endxpos();
    }

    @Override
    public void textUnit(TextUnit unit) {
        // This unit's left edge closes the gap opened by the last spaces call.
        if (this.pendingSpace != null) {
            this.pendingSpace.setEndX(unit.bounds().xpos());
            this.pendingSpace = null;
        }
        // Units join the open word until spaces or startLine closes it; startLine must have run
        // first, since a new word is added to currentLine.
        if (this.currentWord == null) {
            this.currentWord = new VisualWord(unit);
            this.currentLine.addWord(this.currentWord);
        } else {
            this.currentWord.addUnit(unit);
        }
        this.lastUnit = unit;
        // Zero-width units stay out of the width list, so they cannot pull the column width down.
        if (unit.bounds().width() > 0.0F) {
            this.widthHistogram.add(unit.bounds().width());
        }
    }

    @Override
    public void spaces(int count) {
        if (this.currentLine != null) {
            // The gap starts at the right edge of the last unit, so a text unit must have arrived
            // since startPage.
            this.pendingSpace = new SpaceRun(this.lastUnit.bounds().endxpos(), count);
            this.currentLine.addSpace(this.pendingSpace);
            // The recorded count closes the word for joinsWords to read later, and the next unit
            // starts a new word.
            if (this.currentWord != null) {
                this.currentWord.setSpacesAfter(count);
                this.currentWord = null;
            }
        }
    }

    @Override
    public void linebreaks(int count) {
        if (this.currentLine != null) {
            // endPage turns this count into count − 1 blank rows after the line.
            this.currentLine.setSpaceCount(count);
        }
    }

    @Override
    public void startLine(Line line) {
        this.currentLine = new VisualLine(line);
        this.visualLines.add(this.currentLine);
        // Clearing the word here keeps a word from spanning two lines.
        this.currentWord = null;
    }

    @Override
    public void endLine(Line line) {
    }

    @Override
    public void startPage(Page page) {
        this.visualLines.clear();
        this.lineObjects.clear();
        this.currentLine = null;
        this.currentWord = null;
        this.lastUnit = null;
        this.pendingSpace = null;
        this.widthHistogram.clear();
        this.columns.clear();
        this.pendingInserts.clear();
        // The page must be a PageImpl; its block list is rewritten below, so later readers of the
        // page see the merged layout.
        BlockList blocks = ((PageImpl) page).getBlockList();
        if (blocks.size() > 0) {
            int size = blocks.size();
            for (int i = 0; i < size; i++) {
                ((LayoutBlock) blocks.getChild(i)).collectLines(this.lineObjects);
            }
            // Rotated lines are taken out and their text units kept aside.
            ArrayList rotatedUnits = new ArrayList();
            // Walked backwards so that remove(i) does not shift entries still to be visited; any
            // nonzero theta counts as rotated.
            for (int i = this.lineObjects.size() - 1; i > -1; i--) {
                AbstractLine line = (AbstractLine) this.lineObjects.get(i);
                if (line.getOrientation().getTheta() != 0.0F) {
                    int textUnitCnt = line.getTextUnitCnt();
                    for (int k = 0; k < textUnitCnt; k++) {
                        rotatedUnits.add(line.getTextUnit(k));
                    }
                    this.lineObjects.remove(i);
                }
            }
            Collections.sort(this.lineObjects, Comparators.YPOS);
            TextUnitRow row = null;
            // Walking from the end, each row is tested against the row after it; on a merge this
            // row is folded into that one, which is kept as the accumulator, so a run of mergeable
            // rows ends as a single row.
            for (int i = this.lineObjects.size() - 1; i > -1; i--) {
                TextUnitRow previous = row;
                row = (TextUnitRow) this.lineObjects.get(i);
                if (previous != null && PageImpl.onSameLine(previous, row) && !previous.overlaps(row)) {
                    previous.merge(row);
                    this.lineObjects.remove(i);
                    row = previous;
                }
            }
            // The new block takes the config of the first original block, and the original blocks
            // are then dropped from the list.
            LineBlock merged = new LineBlock(((LayoutBlock) blocks.getChild(0)).getConfig());
            int lineCount = this.lineObjects.size();
            for (int i = 0; i < lineCount; i++) {
                merged.addLine((Line) this.lineObjects.get(i));
            }
            blocks.clear();
            blocks.addChild(merged);
            // Units that a horizontal line accepts are added to it. The rest are grouped into new
            // rows by vertical overlap, first matching row wins, and added after the other lines.
            if (this.includingRotatedChars) {
                // Backwards again, so removing placed units keeps the indices of the rest.
                for (int i = rotatedUnits.size() - 1; i > -1; i--) {
                    if (placeUnit((PositionedTextUnit) rotatedUnits.get(i), merged)) {
                        rotatedUnits.remove(i);
                    }
                }
                ArrayList rotatedRows = new ArrayList();
                int unitCount = rotatedUnits.size();
                for (int i = 0; i < unitCount; i++) {
                    PositionedTextUnit unit = (PositionedTextUnit) rotatedUnits.get(i);
                    int rowCount = rotatedRows.size();
                    int k = 0;
                    for (; k < rowCount; k++) {
                        TextUnitRow candidate = (TextUnitRow) rotatedRows.get(k);
                        // Only y ranges are compared, so units at different x positions can end up
                        // in one row.
                        if (BasePage.intervalsOverlap(unit.ypos(), unit.endypos(), candidate.bounds().ypos(), candidate.bounds().endypos())) {
                            candidate.add(unit);
                            break;
                        }
                    }
                    // k reaches rowCount only when no existing row took the unit.
                    if (k == rowCount) {
                        rotatedRows.add(new TextUnitRow(unit));
                    }
                }
                int rowCount = rotatedRows.size();
                for (int i = 0; i < rowCount; i++) {
                    merged.addLine((Line) rotatedRows.get(i));
                }
            }
        }
    }

    // Adds the unit to the line it overlaps most, searching child blocks when none fits.
    private boolean placeUnit(PositionedTextUnit unit, LayoutBlock block) {
        Line bestLine = null;
        float bestOverlap = 0.0F;
        int lineCnt = block.getLineCnt();
        for (int i = 0; i < lineCnt; i++) {
            Line line = block.getLine(i);
            // Scanning stops at the first line whose endypos is less than the unit's ypos; lines
            // after it are not tested.
            if (line.bounds().endypos() < unit.ypos()) {
                break;
            }
            float overlap = BasePage.intervalGap(unit.ypos(), unit.endypos(), line.bounds().ypos(), line.bounds().endypos());
            // bestOverlap starts at 0, so a line is chosen only when intervalGap is strictly
            // positive, and on a tie the earlier line wins.
            if (overlap > bestOverlap) {
                bestOverlap = overlap;
                bestLine = line;
            }
        }
        if (bestLine != null) {
            ((AbstractLine) bestLine).add(unit);
            return true;
        }
        // With no line chosen at this level, child blocks are tried depth-first and the first that
        // takes the unit ends the search.
        int childCnt = block.getChildCnt();
        for (int i = 0; i < childCnt; i++) {
            if (placeUnit(unit, (LayoutBlock) block.getChild(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consecutive units of one line with no spaces call between them; when laid out, each unit
     * takes one column.
     */
    private class VisualWord {
        private ArrayList<TextUnit> units = new ArrayList<>(16);
        private float left;
        private float right;
        private final float baseline;
        public int startColumn;
        public int endColumn;
        /**
         * -1 means no spaces call closed the word, as for the last word of a line.
         */
        public int spacesAfter = -1;
        private String text;

        public VisualWord(TextUnit unit) {
            addUnit(unit);
            this.left = unit.bounds().xpos();
            this.baseline = unit.bounds().ypos();
        }

        public void setSpacesAfter(int spacesAfter) {
            this.spacesAfter = spacesAfter;
        }

        public int getSpacesAfter() {
            return this.spacesAfter;
        }

        public void addUnit(TextUnit unit) {
            this.units.add(unit);
            // right follows the last unit added, not the widest one.
            this.right = unit.bounds().endxpos();
        }

        public int getUnitCount() {
            return this.units.size();
        }

        public float getLeft() {
            return this.left;
        }

        public void emit(VisualOutputTarget output, OutputTarget target) {
            int i = this.units.size();
            for (int j = 0; j < i; j++) {
                target.textUnit(this.units.get(j));
            }
        }

        /**
         * Built once and cached, so units added after the first call are not in it; scratch is
         * shared by every word of this handler. A unit without a character sequence adds its char
         * code as one char.
         */
        public String getText() {
            if (this.text != null) {
                return this.text;
            }
            VisualOutputTarget.this.scratch.delete(0, 2147483647);
            int i = this.units.size();
            for (int j = 0; j < i; j++) {
                TextUnit unit = this.units.get(j);
                if (unit.getCharacterSequence() == null)
                    VisualOutputTarget.this.scratch.append((char) unit.getCharCode());
                else {
                    VisualOutputTarget.this.scratch.append(unit.getCharacterSequence());
                }
            }
            this.text = VisualOutputTarget.this.scratch.toString();
            return this.text;
        }

        @Override
        public String toString() {
            return "Word(" + getText() + ")(" + this.left + ":" + this.right + ";" + this.startColumn + ":" + this.endColumn + ";" + this.spacesAfter + ")";
        }
    }

    private static class PendingInsert implements Comparable {
        public final ArrayList slots;
        public final int index;
        public final float x;
        /**
         * Chooses the new slot's content: SPACER when joinsWords kept the gap, null otherwise.
         */
        public final boolean spaceBefore;

        public PendingInsert(ArrayList slots, int index, float x, boolean spaceBefore) {
            this.slots = slots;
            this.index = index;
            this.x = x;
            this.spaceBefore = spaceBefore;
        }

        // Orders by descending index.
        public int compareTo(Object other) {
            int i = ((PendingInsert) other).index;
            if (this.index < i)
                return 1;
            if (this.index > i)
                return -1;
            return 0;
        }
    }

    /**
     * Horizontal gap from the last unit's right edge (x) to the next unit's left edge (endX), with
     * the count passed to spaces.
     */
    private static class SpaceRun {
        private int spaceCount;
        private float x;
        private float endX;

        public SpaceRun(float x, int spaceCount) {
            this.x = x;
            this.spaceCount = spaceCount;
        }

        public void setEndX(float endX) {
            this.endX = endX;
        }
    }

    private static class VisualLine {
        private final float left;
        private final float right;
        /**
         * Count from the last linebreaks call for this line; 0 when none came.
         */
        private int spaceCount;
        private ArrayList words = new ArrayList(32);

        public VisualLine(Line line) {
            this.left = line.bounds().xpos();
            this.right = line.bounds().endxpos();
        }

        public void addSpace(VisualOutputTarget.SpaceRun space) {
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("VisualOutputTarget$VLine: ");
            int i = this.words.size();
            for (int j = 0; j < i; j++) {
                builder.append(this.words.get(j).toString());
            }
            return builder.toString();
        }

        public void addWord(VisualOutputTarget.VisualWord word) {
            this.words.add(word);
        }

        public void setSpaceCount(int spaceCount) {
            this.spaceCount = spaceCount;
        }

        public int getSpaceCount() {
            return this.spaceCount;
        }

        // Whether the gap between two words should be kept as spacing when they are laid out.
        private boolean joinsWords(VisualOutputTarget.VisualWord first, VisualOutputTarget.VisualWord second) {
            if ((first == null) || (second == null))
                return false;
            // spacesAfter 0 or 1 keeps the gap and more than 2 drops it; exactly 2, or the -1 of
            // an unclosed word, goes on to the digit test below.
            int spacesAfter = first.getSpacesAfter();
            if (spacesAfter == -1) {
                int gap = second.startColumn - first.endColumn;
            }
            else if (spacesAfter < 2) {
                return true;
            } else {
                if (spacesAfter > 2)
                    return false;
            }
            // Both texts must be non-empty, and a gap between digits is dropped: "12" then "34"
            // gives false, "a" then "b" gives true.
            String firstText = first.getText();
            String secondText = second.getText();
            return (firstText.length() > 0) && (secondText.length() > 0) && (
                            (!Character.isDigit(firstText.charAt(firstText.length() - 1))) || (!Character.isDigit(secondText.charAt(0)))
            );
        }

        /**
         * Fills slots with this line's words from left to right, one column per unit, and records
         * collisions in inserts for endPage to resolve.
         */
        public void layoutWords(ArrayList slots, float columnWidth, ArrayList inserts) {
            VisualOutputTarget.VisualWord word = null;
            int i = this.words.size();
            for (int j = 0; j < i; j++) {
                VisualOutputTarget.VisualWord previous = word;
                word = (VisualOutputTarget.VisualWord) this.words.get(j);
                // A word with a negative left edge is skipped, yet still becomes previous for the
                // next word.
                if (!(word.getLeft() < 0.0F)) {
                    // Start columns strictly increase within a line: left 13 with width 6 gives
                    // column 2, but a previous start of 2 forces 3.
                    word.startColumn = Math.max((int) Math.floor(word.getLeft() / columnWidth), previous == null ? 0 : previous.startColumn + 1);

                    float f = word.startColumn * columnWidth;
                    // When intervalGap between the start column's span and the first unit's
                    // x-range is below half a column width, the word moves one column right; with
                    // width 6 and column 2 the span is 12 to 18.
                    if (BasePage.intervalGap(f, f + columnWidth, word.getLeft(), ((TextUnit) word.units.get(0)).bounds().rx()) < columnWidth / 2.0F)
                    {
                        word.startColumn++;
                    }
                    // Five units starting at column 4 end at column 8.
                    word.endColumn = (word.startColumn + word.getUnitCount() - 1);

                    // joinsWords returns false for a null previous, so previous.endColumn below is
                    // read only when a previous word exists.
                    boolean joined = joinsWords(previous, word);
                    int k;
                    // A taken start slot, or a taken slot just left of it, means the word would
                    // touch another, so the gap is left for endPage to open instead of being
                    // filled here. startColumn must be below slots.size() for this read.
                    if ((slots.get(word.startColumn) != null) || ((word.startColumn > 0) && (slots.get(word.startColumn - 1) != null))) {
                        inserts.add(new VisualOutputTarget.PendingInsert(slots, word.startColumn, word.getLeft(), joined));
                    } else if (joined) {
                        // SPACERs fill the columns between the two words so that endPage prints
                        // them as spaces.
                        for (k = previous.endColumn + 1; (k < word.startColumn) && (k < slots.size()); k++)
                            slots.set(k, VisualOutputTarget.SPACER);
                    }

                    // Columns past the end of the row are not written.
                    for (k = word.startColumn; (k <= word.endColumn) && (k < slots.size()); k++) {
                        slots.set(k, word);
                    }

                    // Clears the occupied run just after the word, such as the tail of an earlier,
                    // longer word it overwrote: a previous word at 3..8 and this one at 4..5 leave
                    // slots 6..8 empty.
                    k = word.endColumn + 1;
                    int m = slots.size();
                    while ((k < m) && (slots.get(k) != null))
                        slots.set(k++, null);
                }
            }
        }
    }
}
