/*
 * Represents a row of positioned text units kept in the order decided by their compareOrder. It
 * tracks running maxima of the units' lineHeight, ascent and descent, which getSpacing, getWidth
 * and getPadding return. When the row is written, each unit after the first is preceded by
 * whitespace chosen from its gap to the previous unit and from the row's typical word spacing.
 * That spacing is estimated from the sorted gaps and the median unit width, and is cached until
 * the unit count changes. overlaps and adjoins test whether another row's units line up
 * horizontally with this row's units.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.BasePageImpl;
import com.jallavan.pdf.OutputHandler;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.Arrays;

public class TextUnitRow extends AbstractLine
{

    private static final Log LOG2;
    private static final boolean DEBUG_ENABLED2;
    /**
     * Running sum of the inserted units' ascents; onRemove subtracts them again.
     */
    private float           totalWidth;
    private SpacingCache    cache;
    protected float         maxGap;
    private float           maxWidth;
    private float           maxHeight;

    public TextUnitRow(PositionedTextUnit unit)
    {
        super(unit);
        totalWidth = 0.0F;
        cache = new SpacingCache();
        maxWidth = 0.0F;
        maxHeight = 0.0F;
    }

    /**
     * Used only by createEmpty, so the row starts with no unit.
     */
    private TextUnitRow()
    {
        totalWidth = 0.0F;
        cache = new SpacingCache();
        maxWidth = 0.0F;
        maxHeight = 0.0F;
    }

    @Override
    protected AbstractLine createEmpty()
    {
        return new TextUnitRow();
    }

    @Override
    public float getSpacing()
    {
        return maxGap;
    }

    @Override
    public float getWidth()
    {
        return maxWidth;
    }

    @Override
    public float getPadding()
    {
        return maxHeight;
    }

    boolean canMerge(TextUnitRow other)
    {
        // The other row must share a line with this row and with every sub-line; a single mismatch
        // rejects it.
        if (!BlockLayout.isOnSameLine((Line)this, (Line)other))
            return false;
        if (subLines != null)
        {
            int size = subLines.size();
            for (int i = 0; i < size; i++)
                if (!BlockLayout.isOnSameLine(other, (Line)subLines.get(i)))
                    return false;

        }
        return true;
    }

    float getTypicalSpacing()
    {
        // The cache is keyed only on the unit count, so a change that keeps the count reuses the
        // old value. An empty row matches the initial count of 0 and gets -1.
        if (getTextUnitCnt() != cache.count)
        {
            cache.count = getTextUnitCnt();
            cache.spacing = computeSpacing();
        }
        return cache.spacing;
    }

    double[] gapSizes()
    {
        int textUnitCnt = getTextUnitCnt();
        if (textUnitCnt < 2)
            return new double[0];
        // A row of n units yields n-1 gaps in row order.
        double gaps[] = new double[textUnitCnt - 1];
        PositionedTextUnit previous = getFirstUnit();
        for (int i = 1; i < textUnitCnt; i++)
        {
            PositionedTextUnit before = previous;
            previous = (PositionedTextUnit)getTextUnit(i);
            gaps[i - 1] = before.gapTo(previous);
        }

        return gaps;
    }

    double[] unitWidths()
    {
        double widths[] = new double[getTextUnitCnt()];
        for (int i = 0; i < widths.length; i++)
            widths[i] = getTextUnit(i).bounds().width();

        return widths;
    }

    double median(double array[])
    {
        // This sorts the caller's array in place. For an even length it takes the upper middle
        // value, so [1,3,5,7] gives 5. An empty array throws.
        Arrays.sort(array);
        return array[array.length / 2];
    }

    // Estimates the gap size that separates words, from the sorted gaps and a typical unit width.
    double estimateGap(double widths[], double base)
    {
        // The first loop starts at index 1 and skips runs of equal values, so the smallest gap is
        // never chosen. A single gap (a two-unit row) leaves firstGap at -1, and the method
        // returns Double.MAX_VALUE, which becomes infinity when cast to float.
        int firstGap = -1;
        int firstNonNegative = -1;
        for (int k = 1; k < widths.length; k++)
            if (widths[k] != widths[k - 1] && !(widths[k] < 0.0D))
            {
                if (widths[k] >= 0.0D && firstNonNegative == -1)
                    firstNonNegative = k;
                if (widths[k] > 0.0D && firstGap == -1)
                {
                    firstGap = k;
                    break;
                }
            }

        double result = 1.7976931348623157E+308D;
        if (firstGap == -1)
            return result;
        double med = widths[firstNonNegative + (widths.length - firstNonNegative) / 2];
        // A gap is taken if it exceeds the median of the non-negative tail by more than 10% of the
        // typical unit width.
        double threshold = base * 0.10000000000000001D;
        for (int k = firstGap; k < widths.length; k++)
            if (widths[k] - med > threshold)
            {
                result = widths[k];
                break;
            }

        int k = firstNonNegative;
        do
        {
            if (k >= widths.length)
                break;
            // A jump of at least double over the previous gap (or the one two back) also counts,
            // provided the gap is larger than about a fifth of the unit width. The minimum double
            // value avoids dividing by zero. For example, sorted gaps [0.5,0.5,0.6,3.0,3.2] with
            // base 5 give no hit in the first loop (median 3.0), and here 3.0/0.6 = 5, so 3.0 is
            // returned.
            if (widths[k] / Math.max(widths[k - 1], 4.9E-324D) >= 2D || k > 1 && widths[k] / Math.max(widths[k - 2], 4.9E-324D) >= 2D)
                if (widths[k] * 4.9000000000000004D > base)
                    return Math.min(result, widths[k]);
            k++;
        } while (true);
        return result;
    }

    private float computeSpacing()
    {
        if (getTextUnitCnt() < 2)
            return getFirstUnit().getSpacing();
        double gaps[] = gapSizes();
        Arrays.sort(gaps);
        double width = median(unitWidths());
        return (float)estimateGap(gaps, width);
    }

    @Override
    protected void onRemove(PositionedTextUnit unit)
    {
        totalWidth -= unit.getAscent();
    }

    @Override
    protected boolean writeUnit(OutputHandler handler, PositionedTextUnit unit, PositionedTextUnit before, IntPair state)
    {
        if (before != null)
            writeSpace(unit, before, handler, state);
        return true;
    }

    private void writeSpace(PositionedTextUnit unit, PositionedTextUnit before, OutputHandler handler, IntPair state)
    {
        float chars = before.gapTo(unit);
        // A flagged unit gets the smallest positive float in place of the estimate.
        float typical = unit.isFlagged() ? 1.401298E-45F : getTypicalSpacing();
        // For example, spacings 2 and 4 give a threshold of 5.
        float threshold = Math.max(before.getSpacing(), unit.getSpacing()) * 1.25F;
        BasePageImpl.writeWhitespace(chars, typical, threshold, state.getFirst(), handler);
    }

    @Override
    public void insertUnit(PositionedTextUnit unit)
    {
        totalWidth += unit.getAscent();
        if (unit.lineHeight > maxGap)
            maxGap = unit.lineHeight;
        if (unit.getAscent() > maxWidth)
            maxWidth = unit.getAscent();
        if (unit.getDescent() > maxHeight)
            maxHeight = unit.getDescent();
        // The maxima are updated before the unit is placed at the index found by expandBounds.
        insert(expandBounds(unit), unit);
    }

    public int expandBounds(PositionedTextUnit target)
    {
        // Scans backwards and returns the slot after the last unit whose compareOrder against the
        // target is non-negative. Equal units therefore keep the target behind them, and 0 means
        // the target goes first.
        for (int i = units.size() - 1; i > -1; i--)
            if (units.get(i).compareOrder(target) >= 0)
                return i + 1;

        return 0;
    }

    public boolean overlaps(TextUnitRow other, float threshold)
    {
        // The quick rejections are: no horizontal overlap, the other row lying entirely before
        // this row's order, or lying entirely after it.
        if (BlockLayout.calcOverlap(boundingBox.xpos(), boundingBox.endxpos(), other.bounds().xpos(), other.bounds().endxpos()) == 0.0F)
            return false;
        if (expandBounds(other.units.get(other.getTextUnitCnt() - 1)) == 0)
            return false;
        if (expandBounds(other.getFirstUnit()) >= getTextUnitCnt())
            return false;
        int textUnitCnt = other.getTextUnitCnt();
        for (int i = 0; i < textUnitCnt; i++)
        {
            PositionedTextUnit n = other.units.get(i);
            int index = expandBounds(n);
            // The scan stops at the first unit of the other row that would land past this row's
            // end.
            if (index >= getTextUnitCnt())
                return false;
            PositionedTextUnit textUnit = (PositionedTextUnit)getTextUnit(index);
            float base = BlockLayout.calcOverlapPct(n.xpos(), n.endxpos(), textUnit.xpos(), textUnit.endxpos());
            // Each unit is compared with both the unit at its insertion slot and the one before
            // it, and any percentage at or above the threshold is enough.
            if (base >= threshold)
                return true;
            if (index > 0)
            {
                textUnit = (PositionedTextUnit)getTextUnit(index - 1);
                base = BlockLayout.calcOverlapPct(n.xpos(), n.endxpos(), textUnit.xpos(), textUnit.endxpos());
                if (base >= threshold)
                    return true;
            }
        }

        return false;
    }

    public boolean adjoins(TextUnitRow other)
    {
        // Requires an overlap of at least 85% between some pair of units.
        return overlaps(other, 0.85F);
    }

    static 
    {
        LOG2 = LoggingRegistry.getLog(TextUnitRow.class);
        DEBUG_ENABLED2 = LOG2.isDebugEnabled();
    }

    private static class SpacingCache
    {

        public int count;
        public float spacing;

        private SpacingCache()
        {
            spacing = -1F;
        }

    }

}
