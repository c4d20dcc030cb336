/*
 * Holds text units ordered along a horizontal baseline, tracking the largest line height as
 * thickness and the largest ascent as each unit is inserted. An estimated space width is derived
 * from the gaps between neighbouring units and cached until the unit count changes.
 * countWhitespaces and the output path use the thresholds of each pair of neighbours to turn gaps
 * into spaces. interleaves tests whether another line's units fall between this line's units, and
 * compareTo orders lines by the ypos of their first unit, highest first.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.BasePageImpl;
import com.jallavan.pdf.OutputHandler;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

/*
*   A 1 dimensional grouping of TextUnits along a horizontal baseline.
*
* */

public class HorizontalLine extends BaseLineImpl
{
    private static final Log LOG = LoggingRegistry.getLog(HorizontalLine.class);
    private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();

    /**
     * Holds the largest lineHeight of any inserted unit; it is only raised on insert and never
     * lowered.
     */
    protected float thickness;

    private float totalAscent = 0f;
    private float maxAscent = 0;
    private SpaceWidthState spaceWidthState = new SpaceWidthState();


    public HorizontalLine(TextUnitImpl tu)
    {
        super(tu);
    }


    private HorizontalLine()
    {
    }


    protected BaseLineImpl emptyInstance()
    {
        return new HorizontalLine();
    }


    public float thickness()
    {
        return thickness;
    }


    public float ascent()
    {
        return maxAscent;
    }


    public static float findVerticalDistance(HorizontalLine line1, HorizontalLine line2)
    {
        return line1.ypos() - line2.ypos();
    }


    // cached until the number of text units changes
    float getSpaceWidth()
    {
        // The cache is keyed only on the unit count, so replacing units without changing the count
        // returns the earlier width. With no units, the count matches the initial 0, and the
        // initial -1 comes back without computing.
        if (getTextUnitCnt() != spaceWidthState.cachedCount) {
            spaceWidthState.cachedCount = getTextUnitCnt();
            spaceWidthState.cachedWidth = computeSpaceWidth();
        }
        return spaceWidthState.cachedWidth;
    }


    private float computeSpaceWidth()
    {
        TextUnitImpl tu = head();
        int cnt = getTextUnitCnt();
        if (cnt == 1) return tu.getSpaceThreshold();
        TextUnitImpl lastTU;
        float gapWidth;
        // Gaps at or above three times the first unit's threshold count as wide gaps; the rest
        // count as normal spacing.
        float max = tu.getSpaceThreshold() * 3;
        int min_cnt = 0;
        float min_sum = 0;
        int max_cnt = 0;
        float max_sum = 0;
        lastTU = tu;
        for (int i = 1; i < cnt; i++) {
            TextUnitImpl curTU = lastTU;
            lastTU = (TextUnitImpl) getTextUnit(i);
            // Gaps that are not positive, or no more than a twentieth of the left unit's
            // threshold, are ignored.
            if ((gapWidth = curTU.baseline_dist(lastTU)) > 0 && gapWidth > (curTU.getSpaceThreshold() / 20f)) {
                if (gapWidth < max) {
                    min_sum += gapWidth;
                    min_cnt++;
                }
                else {
                    max_sum += gapWidth;
                    max_cnt++;
                }
            }
        }
        // Example: a threshold of 4 gives a wide limit of 12. Gaps of 3, 3 and 20 give two normal
        // gaps averaging 3 against one wide gap, so the result is 3 * 0.95 = 2.85.
        if (min_cnt > 0 && min_cnt > max_cnt && min_sum > 0) {
            float avgGap = min_sum / min_cnt;
            if (avgGap <= max) {
                return avgGap * .95f;
            }
        }
        else if (max_cnt > 2 && max_sum > 0) {
            // mostly wide gaps: use the nominal threshold
            return tu.getSpaceThreshold();
        }
        // Reached otherwise, for example with one normal and one wide gap, giving 90% of the first
        // unit's threshold.
        return tu.getSpaceThreshold() * .9f;
    }


    int countWhitespaces()
    {
        int cnt = getTextUnitCnt();
        if (cnt < 2) {
            return 0;
        }

        int wsCnt = 0;
        float spaceWidth = getSpaceWidth();
        TextUnitImpl tu = (TextUnitImpl) getTextUnit(0);
        TextUnitImpl lastTU;
        for (int i = 1; i < cnt; i++) {
            lastTU = tu;
            tu = (TextUnitImpl) getTextUnit(i);

            wsCnt += whitespaceCount(lastTU, tu, this, spaceWidth);
        }
        return wsCnt;
    }


    protected void removed(TextUnitImpl tuRemoved)
    {
        // Only the ascent total is reduced; thickness and maxAscent keep values that may have come
        // from the removed unit.
        totalAscent += -tuRemoved.getAscent();
    }


    protected boolean checkWriteChar(OutputHandler out, TextUnitImpl currentChar, TextUnitImpl nextChar, IntPair spaceCnt)
    {
        // Returns false only when the next unit has the same char code and overlaps this one by
        // more than 30% along the baseline. Otherwise whitespace for the gap is written before
        // returning true. The last unit, having no next, writes no whitespace.
        if (nextChar != null) {
            // the same char drawn twice over itself is written only once
            if (currentChar.charCode != nextChar.charCode || !(currentChar.calcBaselineOverlapPct(nextChar) > .3f))
                writeWhitespace(currentChar, nextChar, out, spaceCnt);
            else return false;
        }
        return true;
    }


    private void writeWhitespace(TextUnitImpl a, TextUnitImpl b, OutputHandler sb, IntPair spaceCnt)
    {
        // The gap thresholds come from the two units: the smaller space threshold times two thirds
        // and the larger times 1.25, so thresholds of 3 and 6 give 2 and 7.5.
        BasePageImpl.writeWhitespace(b.baseline_dist(a), Math.min(b.getSpaceThreshold(),
            a.getSpaceThreshold()) * 0.6666667f, Math.max(b.getSpaceThreshold(),
            a.getSpaceThreshold()) * 1.25f, spaceCnt.getFirst(), sb);
    }


    static int whitespaceCount(TextUnitImpl a, TextUnitImpl b, HorizontalLine horizLine, float spaceWidth)
    {
        // Follows the same threshold scheme as writeWhitespace, but measures the gap as
        // a.baseline_dist(b) rather than b.baseline_dist(a).
        return BasePageImpl.getWhitespaceCnt(a.baseline_dist(b), Math.min(a.getSpaceThreshold(),
            b.getSpaceThreshold()) * 0.6666667f, Math.max(a.getSpaceThreshold(),
            b.getSpaceThreshold()) * 1.25f, 50);
    }


    public void doInsert(TextUnitImpl textUnit)
    {
        totalAscent += textUnit.getAscent();
        // thickness and maxAscent only track maximums, so they reflect the tallest unit inserted
        // so far.
        if (textUnit.lineHeight > thickness) thickness = textUnit.lineHeight;
        if (textUnit.getAscent() > maxAscent) maxAscent = textUnit.getAscent();
        add(insertionIndex(textUnit), textUnit);
    }


    public int insertionIndex(TextUnitImpl textUnitImpl)
    {
        // Scans from the end and returns the slot after the last unit whose baseline_cmp against
        // the new unit is non-negative, so units that compare equal keep their insertion order. An
        // empty line, or a line with no such unit, gives 0.
        for (int i = list.size() - 1; i > -1; i--) {
            if (list.getItem(i).baseline_cmp(textUnitImpl) >= 0) return i + 1;
        }
        return 0;
    }


    public boolean interleaves(HorizontalLine line)
    {
        // Quick rejections: no horizontal overlap, the other line's last unit would go before all
        // of ours, or its first unit would go after all of ours.
        if (BlockLayout.calcOverlap(xpos(), endxpos(), line.xpos(), line.endxpos()) == 0) {
            return false;
        }
        if (insertionIndex(line.list.getItem(line.getTextUnitCnt() - 1)) == 0) {
            return false;
        }
        if (insertionIndex(line.head()) >= getTextUnitCnt()) {
            return false;
        }

        int cnt = line.getTextUnitCnt();
        for (int i = 0; i < cnt; i++) {
            TextUnitImpl tu = line.list.getItem(i);
            int j = insertionIndex(tu);
            // Any unit landing past our last unit ends the test with false.
            if (j >= getTextUnitCnt()) return false;

            TextUnit u = getTextUnit(j);
            // Measures the overlap fraction with the unit that would follow tu; 0.75 or more
            // counts as interleaving.
            float distAbove = BlockLayout.calcOverlapPct(tu.xpos(),
                    tu.endxpos(), u.xpos(),
                    u.endxpos());
            if (distAbove >= 0.75f) {
                return true;
            }

            if (j > 0) {
                u = getTextUnit(j-1);
                float distBelow = BlockLayout.calcOverlapPct(tu.xpos(),
                        tu.endxpos(), u.xpos(),
                        u.endxpos());
                // Otherwise the overlaps with both neighbours are added: 0.5 above and 0.3 below
                // give 0.8, which passes.
                if ((distAbove + distBelow) >= 0.75f) {
                    return true;
                }
            }
        }
        return false;
    }


    public int compareTo(Object o)
    {
        float yval = ((HorizontalLine) o).head().ypos();
        // A higher head ypos sorts first, giving descending order.
        if (head().ypos() < yval) return 1;
        if (head().ypos() > yval) return -1;
        return 0;
    }

    private static class SpaceWidthState
    {
        public int cachedCount;
        /**
         * Stays -1 until the first computation.
         */
        public float cachedWidth = -1;
    }
}
