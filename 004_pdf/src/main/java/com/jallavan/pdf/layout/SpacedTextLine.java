package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;
import com.jallavan.pdf.BasePageImpl;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.Arrays;

/**
 * A line whose units are placed by findInsertPos and whose space threshold is derived from the
 * gaps between units.
 */
public class SpacedTextLine extends AbstractTextLine {

  private static final Log log = LoggingRegistry.getLog(SpacedTextLine.class);
  private static final boolean debugOn = log.isDebugEnabled();

  private float widthSum = 0;
  private SpacingCache cache = new SpacingCache();
  protected float maxWidth;
  private float maxSize = 0;
  private float maxExtent = 0;

  public SpacedTextLine(CharUnit head) {
    super(head);
  }

  private SpacedTextLine() {
  }

  @Override
  protected AbstractTextLine newEmpty() {
    return new SpacedTextLine();
  }

  @Override
  public float getMaxWidth() {
    return maxWidth;
  }

  @Override
  public float getMaxSize() {
    return maxSize;
  }

  @Override
  public float getMaxExtent() {
    return maxExtent;
  }

  /**
   * The other line must be compatible with this line and with every line already merged into it.
   */
  boolean isCompatibleWith(SpacedTextLine l) {
    if (!BlockLayout.isOnSameLine(this, l))
      return false;
    if (subLines != null) {
      for (int i = 0, max = subLines.size(); i < max; ++i) {
        if (!BlockLayout.isOnSameLine(l, subLines.get(i)))
          return false;
      }
    }
    return true;
  }

  /**
   * A count of 0 matches an empty line, so getSpacing on one returns -1 without computing
   * anything.
   */
  private static class SpacingCache {
    public int count;
    public float value = -1;
  }

  /**
   * Returns the space threshold for this line, recomputed whenever the
   * number of units has changed.
   *
   * @return The space threshold.
   */
  float getSpacing() {
    // Keyed on the count only: a removal followed by an addition keeps the old value.
    if (getTextUnitCnt() != cache.count) {
      cache.count = getTextUnitCnt();
      cache.value = computeSpacing();
    }
    return cache.value;
  }

  /**
   * One gap per neighbouring pair, with overlaps clamped to 0. Fewer than two units give an empty
   * array.
   */
  double[] computeGaps() {
    final int count = getTextUnitCnt();
    if (count < 2)
      return new double[]{};
    final double[] gaps = new double[count - 1];
    CharUnit curr = getFirstUnit(), prev;
    for (int k = 1; k < count; ++k) {
      prev = curr;
      curr = (CharUnit) getTextUnit(k);
      gaps[k - 1] = Math.max(0.0f, prev.gapTo(curr));
    }
    return gaps;
  }

  double[] computeWidths() {
    final double[] widths = new double[getTextUnitCnt()];
    for (int k = 0; k < widths.length; ++k) {
      widths[k] = getTextUnit(k).bounds().width();
    }
    return widths;
  }

  /**
   * (median)
   */
  double median(double[] s) {
    // Sorts the argument in place. For even lengths this takes the upper middle, e.g. [1,2,3,4]
    // gives 3. Throws on an empty array.
    Arrays.sort(s);
    return s[s.length / 2];
  }

  /**
   * Expects gaps sorted ascending. Returns the first gap that is at least twice the one before it,
   * or 1.5 times the one two before, and that exceeds medianWidth / 4.9. Example: gaps
   * [0,0.5,0.5,3] with median width 6. The gap 0.5 fails the width test (2.45 < 6), while 3 passes
   * (six times 0.5, and 14.7 > 6).
   */
  double findSplit(double[] gaps, double medianWidth) {
    int minPositive = -1;
    int minNonNeg = -1;
    for (int i = 1; i < gaps.length; ++i) {
      if (gaps[i] > 0 && minPositive == -1)
        minPositive = i;
      if (gaps[i] == gaps[i - 1] || gaps[i] < 0)
        continue;
      if (gaps[i] >= 0 && minNonNeg == -1)
        minNonNeg = i;
      if ((gaps[i] / Math.max(gaps[i - 1], Double.MIN_VALUE) >= 2
        || (i > 1
        && gaps[i] / Math.max(gaps[i - 2], Double.MIN_VALUE) >= 1.5))
        && gaps[i] * 4.9 > medianWidth) {
        return gaps[i];
      }
    }
    // Fallback: the first gap from minPositive on that exceeds the gap at index minNonNeg +
    // (length - minNonNeg) / 2 by more than a tenth of medianWidth.
    if (minPositive != -1) {
      double avg = gaps[minNonNeg + (gaps.length - minNonNeg) / 2];
      double fudge = medianWidth * .1;
      for (int i = minPositive; i < gaps.length; ++i) {
        if (gaps[i] - avg > fudge)
          return gaps[i];
      }
    }
    // No split found, so no gap reaches the threshold.
    return Double.MAX_VALUE;
  }

  private float computeSpacing() {
    // With two or fewer units, the first unit's height is the threshold.
    if (getTextUnitCnt() <= 2) {
      return getFirstUnit().getHeight();
    }
    double[] gaps = computeGaps();
    Arrays.sort(gaps);
    double medianWidth = median(computeWidths());
    return (float) findSplit(gaps, medianWidth);
  }

  @Override
  protected void onRemove(CharUnit u) {
    // The maxima kept by addUnit are not lowered on removal.
    widthSum -= u.getSize();
  }

  /**
   * Must return true if the given TextUnit should be piped, or false if it
   * should be ignored. Other side effects may be performed by this method
   * (here, spaces before the unit are emitted).
   */
  @Override
  protected boolean shouldEmit(OutputHandler handler, CharUnit unit, CharUnit prev, IntPair opts) {
    if (prev != null) {
      // The first unit gets no space before it.
      emitSpace(unit, prev, handler, opts);
    }
    return true;
  }

  /**
   * cu2 is the previous unit. A line-start unit passes Float.MIN_VALUE in place of the line's
   * spacing. The third argument is 1.25 times the taller height, e.g. heights 8 and 10 give 12.5.
   */
  private void emitSpace(CharUnit cu1, CharUnit cu2, OutputHandler out, IntPair opts) {
    BasePageImpl.writeWhitespace(cu2.gapTo(cu1), cu1.isLineStart() ? Float.MIN_VALUE : getSpacing(),
      Math.max(cu2.getHeight(), cu1.getHeight()) * 1.25f, opts.getFirst(), out);
  }

  @Override
  public void addUnit(CharUnit unit) {
    // The running maxima only grow; the unit's position comes from findInsertPos.
    widthSum += unit.getSize();
    if (unit.width > maxWidth) maxWidth = unit.width;
    if (unit.getSize() > maxSize) maxSize = unit.getSize();
    if (unit.getExtent() > maxExtent) maxExtent = unit.getExtent();
    insert(findInsertPos(unit), unit);
  }

  /**
   * Finds the position in this line's units list at which
   * <code>newUnit</code> should be inserted.
   *
   * @param newUnit The newly discovered unit.
   * @return The position in the units list that <code>newUnit</code>
   * should be inserted into.
   */
  public int findInsertPos(CharUnit newUnit) {
    // Scans from the end and returns the slot after the last unit whose compareStart against
    // newUnit is non-negative, or 0 if none. When the last unit passes, only one comparison is
    // made.
    CharUnit unit;
    int i = units.size() - 1;
    while (i > -1) {
      unit = units.get(i);
      if (unit.compareStart(newUnit) >= 0)
        return i + 1;
      --i;
    }
    return 0;
  }

  /**
   * Returns true if the given <code>other</code> line a) overlaps this
   * line horizontally AND b) contains at least one TextUnit whose measure
   * against a nearby TextUnit in this line reaches <code>reasonableDistance</code>.
   *
   * @param other The other line to compare against.
   * @return <code>true</code> if the <code>other</code> line is considered 'near' this line.
   */
  public boolean isNearWithin(SpacedTextLine other, float reasonableDistance) {
    // other must hold at least one unit. Rejects lines without horizontal overlap, or whose units
    // would all fall before or after this line's units. Otherwise returns true for the first unit
    // of other whose distance to the unit at its insert position, or to the one before it, reaches
    // the threshold. Any unit that would land past this line's end gives false.
    if (BlockLayout.calcOverlap(
      bounds.xpos(), bounds.endxpos(),
      other.bounds().xpos(), other.bounds().endxpos()) == 0f) {
      return false;
    }
    if (findInsertPos(other.units.get(other.getTextUnitCnt() - 1)) == 0) {
      return false;
    }
    if (findInsertPos(other.getFirstUnit()) >= getTextUnitCnt()) {
      return false;
    }
    int posUnit;
    CharUnit otherUnit;
    for (int j = 0, max = other.getTextUnitCnt(); j < max; ++j) {
      otherUnit = other.units.get(j);
      posUnit = findInsertPos(otherUnit);
      if (posUnit >= getTextUnitCnt()) {
        return false;
      }
      CharUnit thisunit = (CharUnit) getTextUnit(posUnit);
      if (BlockLayout.calcOverlapPct(
        otherUnit.xpos(), otherUnit.endxpos(),
        thisunit.xpos(), thisunit.endxpos()) >= reasonableDistance) {
        return true;
      } else if (posUnit > 0) {
        thisunit = (CharUnit) getTextUnit(posUnit - 1);
        if (BlockLayout.calcOverlapPct(
          otherUnit.xpos(), otherUnit.endxpos(),
          thisunit.xpos(), thisunit.endxpos()) >= reasonableDistance) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Same as {@link #isNearWithin(SpacedTextLine, float)} with a threshold of <code>.85</code>.
   *
   * @param other The other line to compare against.
   * @return <code>true</code> if the <code>other</code> line is considered 'near' this line.
   */
  public boolean isNear(SpacedTextLine other) {
    return isNearWithin(other, .85F);
  }
}
