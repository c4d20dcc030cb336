/*
 * Holds a line of CharUnits ordered by their start positions, tracks the widest unit and the
 * largest size and extent, and on output writes whitespace between consecutive units. Whether a
 * gap counts as a space is judged against a threshold derived from the line's own sorted gaps and
 * median unit width, cached until the unit count changes. The alignment checks place another
 * line's units into this line's order with indexFor and compare horizontal overlap with their
 * neighbours.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;
import com.jallavan.pdf.BasePageImpl;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.Arrays;

/**
 * A line of TextUnits that decides where spaces belong from the gaps
 * between its units.
 */
public class SpacedLine extends AbstractTextLine {

    private static final Log log = LoggingRegistry.getLog(SpacedLine.class);
    private static final boolean debugEnabled = log.isDebugEnabled();

    /**
     * Running sum of unit sizes, kept in step by addUnit and onRemove.
     */
    private float totalLength = 0;
    private SpacingCache spacingCache = new SpacingCache();
    /**
     * Largest totalLength among the units added to this line.
     */
    protected float maxLength;
    private float maxUnitSpacing = 0;
    private float maxExtent = 0;

    public SpacedLine(CharUnit first) { super(first); }
    
    private SpacedLine() { }
    
    @Override
    protected AbstractTextLine newEmpty() { return new SpacedLine(); }
   
	@Override
	public float getMaxWidth() { return maxLength; }
	@Override
	public float getMaxSize() { return maxUnitSpacing; }
	@Override
	public float getMaxExtent() { return maxExtent; }

    /**
     * True if the given line is compatible with this line and with every
     * line already merged into it.
     */
    boolean canMergeWith(SpacedLine unit) {
        if (!BlockLayout.isOnSameLine(this, unit)) return false;
        if (subLines != null) {
            for (int i = 0, s = subLines.size(); i < s; i++) {
                if (!BlockLayout.isOnSameLine(unit, (Line)subLines.get(i)))
                    return false;
            }
        }
        return true;
    }
    
    /**
     * Threshold keyed only by unit count; value starts at -1.
     */
    private static class SpacingCache {
        public int count;
        public float value = -1;
    }
    
    float cachedSpacing() {
        // Any add or remove changes the unit count, so the threshold is recomputed on the next
        // call.
        if (getTextUnitCnt() != spacingCache.count) {
            spacingCache.count = getTextUnitCnt();
            spacingCache.value = computeSpacing();
        }
        return spacingCache.value;
    }
    
    double[] gaps() {
        // Gap from each unit to the next in line order, clamped at 0 so overlaps count as no gap;
        // n units give n - 1 gaps and fewer than two give none.
        final int size = getTextUnitCnt();
        if (size < 2) return new double[0];

        final double[] gaps = new double[size - 1];
        CharUnit last = getFirstUnit();
        for (int i = 1; i < size; i++) {
            CharUnit next = (CharUnit)getTextUnit(i);
            gaps[i - 1] = Math.max(0, last.gapTo(next));
            last = next;
        }

        return gaps;
    }
    
    double[] widths() {
        final double[] widths = new double[getTextUnitCnt()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = getTextUnit(i).bounds().width();
        }
        return widths;
    }

    double median(double[] array) {
        // Sorts the array in place and returns the upper middle element, e.g. index 2 of 4.
        Arrays.sort(array);
        return array[array.length/2];
    }
    
    double findGapThreshold(double[] gaps, double medianWidth) {
        // Expects gaps in ascending order. Returns the first gap at least double the gap before it
        // or two before it, provided 4.9 times it exceeds the median width; e.g. gaps 0.1, 0.1,
        // 0.5 with median width 2 give 0.5, since 0.5/0.1 = 5 and 2.45 > 2.
        int zeroIdx = -1;
        int mostNegOrPosZeroIdx = -1;
        
        for (int i = 1; i < gaps.length; i++) {
            if (gaps[i] > 0 && zeroIdx == -1) zeroIdx = i;
            
            if (gaps[i] != gaps[i-1]) {
                if (gaps[i] < 0) continue;
                
                if (gaps[i] >= 0 && mostNegOrPosZeroIdx == -1) {
                    mostNegOrPosZeroIdx = i;
                }
                // Dividing by at least Double.MIN_VALUE avoids division by zero; a zero earlier
                // gap makes any positive gap pass the ratio test.
                if (gaps[i] / Math.max(gaps[i-1], Double.MIN_VALUE) >= 2
                        || (i > 1 && gaps[i] / Math.max(gaps[i-2], Double.MIN_VALUE) >= 2)) {
                    // point of inflection found.
                    if (gaps[i]*4.9 > medianWidth) {
                        return gaps[i];
                    }
                }
            }
        }

        if (zeroIdx != -1) {
            // No midpoint inflection found
            double average = gaps[mostNegOrPosZeroIdx + (gaps.length - mostNegOrPosZeroIdx) / 2];
            double tolerance = medianWidth*0.1;
            
            for (int i = zeroIdx; i < gaps.length; i++) {
                if (gaps[i] - average > tolerance) return gaps[i];
            }
        }

        // No gap qualifies, so the threshold is one no gap can reach.
        return Double.MAX_VALUE;
    }
    
    private float computeSpacing() {
        // With two units or fewer there are too few gaps to analyse, so the first unit's height is
        // used instead.
        if (getTextUnitCnt() <= 2) {
            return getFirstUnit().getHeight();
        }
        double[] gaps = gaps();
        // Sorting is required: findGapThreshold compares each gap with the smaller ones before it.
        Arrays.sort(gaps);
        double medianWidth = median(widths());
        return (float) findGapThreshold(gaps, medianWidth);
    }

    @Override
    protected void onRemove(CharUnit u) { totalLength -= u.getSize(); }

    @Override
    protected boolean shouldEmit(OutputHandler out, CharUnit u2, CharUnit prev, IntPair context) {
        // The first unit has no predecessor and gets no whitespace; every unit is still emitted.
        if (prev != null) emit(prev, u2, out, context);
        return true;
    }
    
    private void emit(CharUnit prev, CharUnit u2, OutputHandler out,
                      IntPair context) {
        // A unit that starts a new run of text (a break after prev) passes Float.MIN_VALUE as the
        // threshold. The last argument is 1.25 times the taller of the two units.
        BasePageImpl.writeWhitespace(prev.gapTo(u2), u2.isLineStart() ? Float.MIN_VALUE : cachedSpacing(), 
                Math.max(u2.getHeight(), prev.getHeight()) * 1.25f, context.getFirst(), out);
    }

    @Override
    public void addUnit(CharUnit unit) {
        totalLength += unit.getSize();
        // maxLength keeps the largest unit width; the sums and maxima are updated before the unit
        // is placed.
        if (unit.width > maxLength) maxLength = unit.width;
        if (unit.getSize() > maxUnitSpacing) maxUnitSpacing = unit.getSize();
        if (unit.getExtent() > maxExtent) maxExtent = unit.getExtent();

        insert(indexFor(unit), unit);
    }

    public int indexFor(CharUnit u) {
        // Scans from the end and returns the slot just after the last unit whose compareStart
        // against u is non-negative, or 0 when there is none.
        for (int i = units.size()-1; i > -1; i--) {
            int cmp = units.get(i).compareStart(u);
            if (cmp >= 0) return i+1;
        }
        return 0;
    }
    
    public boolean isAlignedWith(SpacedLine line, float tolerance) {
        // Rejects lines with no horizontal overlap, whose last unit would sort before all of this
        // line's units, or whose first unit would sort after them all.
        if (BlockLayout.calcOverlap(bounds.xpos(), bounds.endxpos(),
                line.bounds().xpos(), line.bounds().endxpos()) == 0) {
            return false;
        }
        
        if (indexFor(line.units.get(line.getTextUnitCnt() - 1)) == 0) {
            return false;
        }
        
        if (indexFor(line.getFirstUnit()) >= getTextUnitCnt()) {
            return false;
        }
        
        // Each unit of the other line is compared with the unit at its insertion slot and the one
        // before; the first overlap share reaching tolerance proves alignment, while a unit that
        // would fall past the end fails at once.
        for (int i = 0, s = line.getTextUnitCnt(); i < s; i++) {
            CharUnit u = line.units.get(i);
            int idx = indexFor(u);
            if (idx >= getTextUnitCnt()) {
                return false;
            }
            
            CharUnit m = (CharUnit)getTextUnit(idx);
            if (BlockLayout.calcOverlapPct(u.xpos(), u.endxpos(), 
                            m.xpos(), m.endxpos()) >= tolerance) {
                return true;
            } else if (idx > 0) {
                m = (CharUnit)getTextUnit(idx-1);
                if (BlockLayout.calcOverlapPct(u.xpos(), u.endxpos(), m.xpos(), m.endxpos()) 
                        >= tolerance) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean isAligned(SpacedLine line) {
        // Requires an overlap share of at least 0.85 for one unit pair.
        return isAlignedWith(line, 0.85f);
    }
}
