package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;
import com.jallavan.pdf.PageSpacing;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.Arrays;

/**
 * A TextBlock whose text units are placed by their horizontal position.
 */
public class TextColumn extends TextBlock {
	private static final Log log = LoggingRegistry.getLog(TextColumn.class);
	private static final boolean debugEnabled = TextColumn.log.isDebugEnabled();

	private float sumWidth;
	private GapCache gapCache = new GapCache();
	protected float maxHeight;
	private float maxWidth;
	
	public TextColumn(TextGlyph start) {
		super(start);
	}
	
	private TextColumn() {}
	
	@Override
	protected TextBlock createEmpty() {
		return new TextColumn();
	}

	@Override
	public float getMaxHeight() {
		return maxHeight;
	}
	
	@Override
	public float getMaxWidth() {
		return maxWidth;
	}
	
    boolean canMerge(TextColumn column) {
   		if (!LayoutMath.areMergeable((Line)this, (Line)column)) {
   			return false;
   		} else {
   			if (subLines != null) {
   				for (int i = 0, len = subLines.size(); i < len; i++) {
       				if (!LayoutMath.areMergeable(column, (Line)subLines.get(i))) {
       					return false;
       				}
       			}  				
   			}
   			
   			return true;
   		}
    }
    
	private static class GapCache {
		public int count;
		public float gap = -1;
	}
		
	/**
	 * Use heuristics to figure out the most likely width-per-space for
	 * this group of TextUnits.
	 */
	float gapWidth() {
		// The gap is recomputed only when the unit count changes, so a change that keeps the count
		// keeps the old value.
		if (getTextUnitCnt() != gapCache.count) {
			gapCache.count = getTextUnitCnt();
			gapCache.gap = computeGap();	
		}
		
		return gapCache.gap;
	}
	
	double[] gaps() {
		int len = getTextUnitCnt();
		
		if (len < 2) {
			return new double[0];
		} else {
			// One gap per neighbouring pair, so len - 1 entries.
			double[] out = new double[len - 1];
			TextGlyph prev, curr; 
			curr = getFirstUnit();
			
			for (int i = 1; i < len; i++) {
				prev = curr;
				curr = (TextGlyph)getTextUnit(i);
				
				out[i-1] = prev.gapTo(curr);
			}
			
			return out;
		}
	}
	
	double[] widths() {
		double[] out = new double[getTextUnitCnt()];
				
		for (int i = 0; i < out.length; i++) {
			out[i] = getTextUnit(i).bounds().width();
		}
		
		return out;
	}
	
	double median(double[] in) {
		// Sorts the caller's array in place; for an even length the upper middle is taken, e.g.
		// {1, 2, 3, 4} gives 3.
		Arrays.sort(in);
		
		return in[in.length/2];
	}
	
	/**
	 * Returns the first value that differs from its predecessor, is not negative,
	 * is at least twice one of the two values before it and exceeds max / 4.9;
	 * Double.MAX_VALUE if there is none.
	 */
	double findBreak(double[] in, double max) {
		double result = Double.MAX_VALUE;
		
		for (int i = 1; i < in.length; i++) {
			// Expects ascending input. Example: gaps {1, 1, 5, 6} with max 4: at 5, 5 / 1 >= 2 and
			// 5 * 4.9 = 24.5 > 4, so 5 is the break. Math.max with Double.MIN_VALUE keeps a zero
			// predecessor from dividing by zero.
			if (
					in[i] != in[i - 1] && !(in[i] < 0) &&
					(in[i] / Math.max(in[i - 1], Double.MIN_VALUE) >= 2 || i > 1 && in[i] / Math.max(in[i - 2], Double.MIN_VALUE) >= 2) &&
					in[i] * 4.9 > max
				) {
				result = in[i];
				break;
			}
		}
				
		return result;
	}
	
	private float computeGap() {
		float out;
		
		if (getTextUnitCnt() < 2) {
			// A single unit has no gaps, so its own space width is used.
			out = getFirstUnit().spaceWidth();
		} else {
			double[] gaps = gaps();
			// findBreak needs the gaps in ascending order.
			Arrays.sort(gaps);
			out = (float)findBreak(gaps, median(widths()));
		}
		
		return out;
	}
	
	@Override
	protected void onUnitRemoved(TextGlyph remove) {
		sumWidth -= remove.textWidth();
	}

	@Override
	protected boolean shouldEmit(OutputHandler h, TextGlyph curr, TextGlyph prev, IntPoint end) {
		if (prev != null && curr != null) {
			emit(prev, curr, h, end);
		}
			
		return true;
	}
	
	private void emit(TextGlyph prev, TextGlyph curr, OutputHandler h, IntPoint end) {
		PageSpacing.writeSpaces(prev.gapTo(curr), prev.isEndOfWord() ? Float.MIN_VALUE : gapWidth(),
				Math.max(curr.spaceWidth(), prev.spaceWidth()) * 1.25f, end.getMaxX(), h);
	}

	@Override
	protected void onUnitAdded(TextGlyph item) {
		sumWidth += item.textWidth();
		
		if (item.glyphHeight > maxHeight) {
			maxHeight = item.glyphHeight;		
		}
		
		if (item.textWidth() > maxWidth) {
			maxWidth = item.textWidth();
		}
		
		// Inserting after the last unit that compares >= 0 keeps units in position order, with
		// equal positions in arrival order.
		insertUnit(columnIndexOf(item), item);
	}
	
	/**
	 * Returns one past the index of the last unit whose position comparison with
	 * the given TextGlyph is non-negative, or 0 if there is none.
	 */
	public int columnIndexOf(TextGlyph t) {
		int out = 0;
		
		// Scanning from the end stops at once for the common case of a unit that belongs last.
		for (int i = units.size() - 1; i > -1; i--) {
			if (units.get(i).comparePosition(t) >= 0) {
				out = i + 1;
				break;
			}
		}
		
		return out;
	}

	/**
	 * Determines if this TextColumn overlaps with the given one
	 * in the horizontal direction: the spans must overlap, and some TextGlyph
	 * of <i>other</i> must overlap the unit of this column at its index (or the
	 * unit before it) by at least <tt>required</tt>.
	 */
	public boolean overlapsHorizontally(TextColumn other, float required) {
		if (LayoutMath.spanOverlap(bounds().xpos(), bounds().endxpos(), other.bounds().xpos(), other.bounds().endxpos()) == 0f) {
			// no span range overlap
			return false;
		} else {
			TextGlyph o = other.units.get(other.getTextUnitCnt() - 1);
			int idxLastO = columnIndexOf(o);
			
			// Other's last unit would go before this column's first unit, or its first unit after
			// this column's last, so they cannot overlap.
			if (idxLastO == 0) {
				return false;
			} else if (columnIndexOf(other.getFirstUnit()) >= getTextUnitCnt()) {
				return false;
			} else {
				int otherUnitCnt = other.getTextUnitCnt();
				TextGlyph g;
				
				for (int i = 0; i < otherUnitCnt; i++) {
					g = other.units.get(i);
					int colIdx = columnIndexOf(g);
					
					if (colIdx >= getTextUnitCnt()) {
						// past the last unit of this column
						return false;
					} else {
						TextGlyph t = (TextGlyph)getTextUnit(colIdx);
						float overlap = LayoutMath.overlapFraction(g.xpos(), g.endxpos(), t.xpos(), t.endxpos());
						
						if (overlap >= required) {
							return true;
						} else if (colIdx > 0) {
							t = (TextGlyph)getTextUnit(colIdx - 1);
							overlap = LayoutMath.overlapFraction(g.xpos(), g.endxpos(), t.xpos(), t.endxpos());
							
							if (overlap >= required) {
								return true;
							}
						}
					}
				}
				
				return false;
			}
		}
	}
	
	public boolean isAdjacentTo(TextColumn other) {
		// At least 85% overlap is required.
		final float DEFAULT_REQUIRED_HORIZ_OVERLAP = 0.85F;
		
		return overlapsHorizontally(other, DEFAULT_REQUIRED_HORIZ_OVERLAP);
	}
}
