/*
 * Represents one piece of positioned text on a PDF page: a character code or character sequence, a
 * baseline segment, a font mapping and vertical metrics. Every geometric query (position, extent,
 * ordering, gap, overlap, underline test, line membership) goes to a TextUnitMetrics strategy
 * chosen from the rotation angle, so callers get page-axis answers whether the text runs at 0, 90,
 * -90, 180 or some other angle. For other angles, a RotatedBaseline can be rotated flat for a
 * moment, with standard metrics swapped in, and then restored. Height-dependent answers stay zero
 * until setHeightMetrics has been called.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.AbstractPage;
import com.jallavan.pdf.CharacterSeq;
import com.jallavan.pdf.Font;
import com.jallavan.pdf.FontMapping;
import com.jallavan.pdf.Point;
import com.jallavan.pdf.TextState;
import com.jallavan.pdf.VariableRotator;
import com.jallavan.util.IntervalTree;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.Comparator;
import java.util.Set;

public final class TextUnitImpl implements TextUnit {
	private static final Log log =LoggingRegistry.getLog(TextUnitImpl.class);
	private static final boolean debugEnabled=log.isDebugEnabled();
	
	
	/**
	 * Position of this unit in output order; see OutputOrderComparator.
	 */
	public int outputOrder;

	/**
	 * The baseline is shared by reference and changed in place by RotatedBaseline and the two
	 * baseline Point adapters, so moving it moves every answer the metrics give.
	 */
	protected final Baseline baseline;
	public final int charCode;
	public final CharacterSeq charSeq;
	private final AbstractPage page;
	/**
	 * These stay zero until setHeightMetrics runs; height holds the ascent, which getAscent
	 * returns.
	 */
	protected float fontSize, height, lineHeight, spaceThreshold;
	protected final FontMapping fontMapping;
	private boolean underlineFlag = false;
	protected float descent;
	/**
	 * Caches the page's answer after the first isUnderlined() call; null means not yet asked.
	 */
	private Boolean underlined;
	/**
	 * The strategy all geometry calls go through; RotatedBaseline.normalize swaps it for
	 * StdMetrics and denormalize puts the saved one back.
	 */
	private TextUnitMetrics metrics;
	
	/**
	 * Construct a text unit; the metrics strategy is chosen from the rotation angle theta.
	 */
	public TextUnitImpl(AbstractPage page, int ascii, CharacterSeq chars, FontMapping fm, float fontSize, 
						                                                                            float theta, Baseline baseline) {
		this.charCode = ascii;
		this.charSeq = chars;
		this.page = page;
		this.fontSize = fontSize;
		this.fontMapping=fm;
		this.baseline = baseline;
		// The cast truncates toward zero, so 90.7 selects Right90Metrics and its fraction is
		// dropped, while 315 and -45 fall through to DiagonalMetrics.
		switch((int)theta) {
			case 90: case -270: this.metrics = Right90Metrics.INSTANCE; break;
			case -90: case 270: this.metrics = Left90Metrics.INSTANCE; break;
			case 180: this.metrics = Flipped180Metrics.INSTANCE; break;
			case 0: this.metrics = StdMetrics.INSTANCE; break;
			default: this.metrics = DiagonalMetrics.of(theta); 
		}
	}
	
	public int getCharCode() {
		return charCode;
	}
	
	/**
	 * Returns the array held by charSeq itself, so callers share it; null when the unit was built
	 * without a sequence.
	 */
	public char[] getCharacterSequence() {
        return charSeq == null ? null : charSeq.sequence;		
	}

	/**
	 * Returns the same object as getFontMapping, typed as the broader Font.
	 */
	public Font getFont() {
		return fontMapping;
	}
	
	FontMapping getFontMapping() {
		return fontMapping;
	}
	
	public Baseline getBaseline() { return baseline; }	
	
	public float getSpaceThreshold() {
		return spaceThreshold;
	}

	/**
	 * The single-line accessors below only forward to the current metrics strategy, so their
	 * meaning depends on the rotation; for example, xpos is baseline.x1 at 0 degrees but
	 * baseline.x1 minus height at -90.
	 */
	public float endypos() { return metrics.endypos(this); }

	public int baseline_cmp(TextUnitImpl t2) { return metrics.baseline_cmp(this, t2); }
	
	public float baseline_dist(TextUnitImpl t2) { return metrics.baseline_dist(this, t2); }
	
	public float getLinebreakOrigin(RotationLayer l) {
		return metrics.getLinebreakOrigin(this, l);
	}
	
	public float calcBaselineOverlapPct(TextUnitImpl u2) {
		return metrics.calcBaselineOverlapPct(this, u2);
	}
	
	public float xpos() { return metrics.xpos(this); }

	public float width() { return metrics.width(this); }

	public float endxpos() { return metrics.endxpos(this); }
	
	public float ypos() { return metrics.ypos(this); }
	
	public float height() { return metrics.height(this); }
	
	public float getAscent() {
		return height;
	}
	
	public float getDescent() {
		return descent;
	}
	
	public float lineHeight() {
		return lineHeight;
	}

	/**
	 * Get the area of this char
	 */
	public float area() {
		return width() * height();		
	}
	
	/**
	 * Sets the threshold for spaces to a quarter of the leading; a leading of 12 gives a threshold
	 * of 3.
	 */
	public void setHeightMetrics(float height, float descent, float leading) {
		this.height = height; this.descent = descent;
		this.lineHeight = leading;
		this.spaceThreshold = lineHeight / 4f;
	}
	
	public float getFontSize() {
		return fontSize;
	}
	
	public static float calcTheta(float x1, float y1, float x2, float y2) {
		// Differences under half a unit on one axis snap to an axis angle: a flat baseline gives 0
		// or 180 by direction, and a vertical one gives -90 when y grows and 90 when it shrinks.
		if (Math.abs(y1-y2) < 0.5f) return x2 >= x1 ? 0 : 180;
		else if (Math.abs(x1-x2) < 0.5f) return (y2 > y1) ? -90f : 90f;
		double width=x2-x1;
		double height=y2-y1;
		// S is |width| times the baseline length, so the acos argument reduces to width over
		// length. For (0,0) to (10,10), S is about 141.4 and the argument is 100/141.4 = 0.707,
		// giving 45 degrees; because height is positive the result becomes 315.
		double S = Math.sqrt(
				Math.abs(width)*Math.abs(width)) * 
				Math.sqrt((width*width)+(height*height)
		);
		float theta =(float)(Math.toDegrees(Math.acos(
		        (Math.abs(width)*width)/S)));
		// A rising baseline is measured clockwise from 360, so with y2 > y1 the angle lands
		// between 180 and 360, and with y2 < y1 it stays between 0 and 180.
		if(height>0) theta=360f-theta;

		// Angles less than half a degree above a multiple of 90 snap down to it, with 270 read as -90.
		if(Math.abs(theta % 90f) < 0.5f) { theta -= theta % 90f; if (theta >= 270f) theta -= 360f; }

		return theta;		
	}

	public boolean isUnderlined() {
		// Computed once by the page and cached; later changes to the baseline or to the page's
		// lines do not refresh the answer.
		if (underlined == null)
			underlined = page.isUnderlined(this) ? Boolean.TRUE : Boolean.FALSE;
		return underlined;
	}
	
	/**
	 * Looks up lines whose x-interval meets this unit's x extent and accepts the first GLine, not
	 * in lineExceptions, whose y lies in [lowerY, upperY] and whose x overlap exceeds 0.75.
	 * Flipped180Metrics calls it with a window reaching above the baseline.
	 */
	protected boolean isUnderlined(IntervalTree lines, float upperY, float lowerY, Set lineExceptions) {
		IntervalTree.LazySearchIterator lsi = lines.lazy_search(xpos(), endxpos());
		while (lsi.hasNext()) {
			Object o = lsi.next();
			if (!(o instanceof GLine) || lineExceptions.contains(o)) continue;
			GLine l = (GLine)o;
			if (l.ypos() >= lowerY && l.ypos() <= upperY && 
					AbstractPage.calcOverlap(xpos(), endxpos(), l.xpos(), l.endxpos()) > .75f) return true;
		}
		return false;
	}
	
	public float getTheta() {
		return metrics.getTheta(this);
	}
	
	public String toString() 
	{
		StringBuffer out = new StringBuffer(128);
		out.append("TextOutput '");
		// Without a sequence, prints the code as a character and then as a number; with one,
		// prints the characters and then each code up to seqLength followed by a comma, and
		// deleteCharAt drops the last comma.
		if (charSeq == null) { out.append((char) charCode); out.append("' ("); out.append(charCode); }
		else { 
			out.append(charSeq.sequence);       out.append("' (");
			for (int i = 0; i < charSeq.seqLength; i++) { out.append((int)charSeq.sequence[i]); out.append(','); }
			out.deleteCharAt(out.length()-1);
		}
		out.append(") bx1"); out.append(baseline.x1);
		out.append(" bx2");  out.append(baseline.x2);
		out.append(" h");   out.append(height);
		out.append(" spcT"); out.append(getSpaceThreshold());
		return out.toString();
	}

	public boolean isUnderlined(IntervalTree l, IntervalTree r, Set lineExceptions) {
		return metrics.isUnderlined(this, l, r, lineExceptions);
	}
	
	/**
	 * Orders units by ascending outputOrder.
	 */
	public static class OutputOrderComparator implements Comparator {
		@Override public int compare(Object o1, Object o2) {
			return ((TextUnitImpl)o1).outputOrder > ((TextUnitImpl)o2).outputOrder ? 1 : -1;
		}
	}
	
	/**
	 * Orders units by ascending rotation angle as reported by each unit's current metrics; t1 and
	 * t2 are fields rather than locals, so one instance holds the last pair compared.
	 */
	public static class RotationComparator implements Comparator {
		private float t1, t2;
		public int compare(Object o1, Object o2) {
			t1 = ((TextUnitImpl)o1).getTheta();
			t2 = ((TextUnitImpl)o2).getTheta();
			return t1 == t2 ? 0 : t1 > t2 ? 1 : -1;
		}
	}
	
	/**
	 * The plain baseline never rotates: normalize and denormalize do nothing, isNormalized is
	 * always true, and the o_ accessors return the current coordinates.
	 */
	public static class Baseline {
		protected float x1, y1, x2, y2;
		public Baseline(float x1, float y1, float x2, float y2) {
			this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
		}
		
		public void normalize(TextUnitImpl u, int tx, int ty) { }
		public void denormalize(TextUnitImpl u) { }
		
		public boolean isNormalized() { return true; }
		
		public float x1() { return x1; }
		public float y1() { return y1; }
		public float x2() { return x2; }
		public float y2() { return y2; }
		
		public float o_x1() { return x1; }
		public float o_y1() { return y1; }
		public float o_x2() { return x2; }
		public float o_y2() { return y2; }
	}
	
	/**
	 * Lets the shared VariableRotator move this baseline through the Point interface, one endpoint
	 * at a time. ox1..oy2 hold the pre-rotation coordinates, but only once normalize has run.
	 */
	public static class RotatedBaseline extends Baseline implements Point {
		private float ox1, oy1, ox2, oy2;
		private boolean normalized = false;
		private boolean rotating; // true: the Point accessors address (x1,y1); false: (x2,y2)
		private TextUnitMetrics omet;
		public RotatedBaseline(float x1, float y1, float x2, float y2) {
			super(x1, y1, x2, y2);
		}
		
		public boolean isNormalized() { return normalized; }
		
		public void normalize(TextUnitImpl u, int tx, int ty) {
			// Units whose current metrics report 0 are left as they are, and a second call does
			// nothing because it would overwrite the saved originals with rotated values.
			if (normalized || u.getTheta() == 0) return;
			ox1 = x1; oy1 = y1; ox2 = x2; oy2 = y2;
			VariableRotator r = VariableRotator.getThreadLocalInstance();
			// Rotates by the negated angle so the baseline lies flat; StdMetrics is installed so
			// later queries read the flattened coordinates as ordinary horizontal text.
			r.setTheta(-u.getTheta());
			omet = u.metrics; u.metrics = StdMetrics.INSTANCE;
			// The rotating flag picks which endpoint the Point accessors expose, so the first
			// rotate call moves (x1,y1) and the second moves (x2,y2).
			rotating = true; r.rotate(this, tx, ty);
			rotating = false; r.rotate(this, tx, ty);
			normalized = true;
		}
		
		public void denormalize(TextUnitImpl u) {
			// Leaves the baseline untouched unless a normalize actually ran with a nonzero saved
			// angle; otherwise it restores the saved coordinates and the saved metrics.
			if (!normalized || omet == null || omet.getTheta(u) == 0) return;
			x1 = ox1; y1 = oy1; x2 = ox2; y2 = oy2;
			normalized = false;
			u.metrics = omet;
		}
		
		public float o_x1() { return ox1; }
		public float o_y1() { return oy1; }
		public float o_x2() { return ox2; }
		public float o_y2() { return oy2; }
		
		public void set(float x, float y) {
			if (rotating) { x1 = x; y1 = y; }		
			else { x2 = x; y2 = y; }
		}
		
		public void setxpos(float x) {
			if (rotating) x1 = x;
			else x2 = x;
		}
		
		public void setypos(float y) {
			if (rotating) y1 = y;
			else y2 = y;
		}
		
		public float xpos() {
			return rotating ? x1 : x2;
		}
		
		public float ypos() {
			return rotating ? y1 : y2;
		}
	}
	
	/**
	 * Adapts a unit's baseline start (x1,y1) to the Point interface; setOutput must be called
	 * first, and the same instance can be pointed at another unit later.
	 */
	public static class OriginBaselinePoint implements Point {
		private TextUnitImpl output;
		
		public void setOutput(TextUnitImpl u) { this.output = u; }
		
		public void set(float x, float y) {
			output.baseline.x1 = x; output.baseline.y1 = y;
		}
		
		public void setxpos(float x) { output.baseline.x1 = x; }
		
		public void setypos(float y) { output.baseline.y1 = y; }
		
		public float xpos() { return output.baseline.x1; }
		
		public float ypos() { return output.baseline.y1; }
	}
	
	/**
	 * Same as OriginBaselinePoint but for the baseline end (x2,y2).
	 */
	public static class ExtentBaselinePoint implements Point {
		private TextUnitImpl output;
		
		public void setOutput(TextUnitImpl u) { this.output = u; }
		
		public void set(float x, float y) {
			output.baseline.x2 = x; output.baseline.y2 = y;
		}
		
		public void setxpos(float x) { output.baseline.x2 = x; }
		
		public void setypos(float y) { output.baseline.y2 = y; }
		
		public float xpos() { return output.baseline.x2; }
		
		public float ypos() { return output.baseline.y2; }
	}
	
	/**
	 * One strategy per orientation. Each method takes the unit explicitly, so a single stateless
	 * instance serves every unit with that angle.
	 */
	public interface TextUnitMetrics {
		float width(TextUnitImpl u);
		float endypos(TextUnitImpl u);
		float xpos(TextUnitImpl u);
		float endxpos(TextUnitImpl u);
		float ypos(TextUnitImpl u);
		float height(TextUnitImpl u);
		float getTheta(TextUnitImpl u);
		int baseline_cmp(TextUnitImpl t1, TextUnitImpl t2);
		float baseline_dist(TextUnitImpl t1, TextUnitImpl t2);
		float calcBaselineOverlapPct(TextUnitImpl u1, TextUnitImpl u2);
		boolean isUnderlined(TextUnitImpl u, IntervalTree l, IntervalTree r, Set lineExceptions);
		float getLinebreakOrigin(TextUnitImpl u, RotationLayer l);
		boolean isOnSameLine(TextUnitImpl u1, TextUnitImpl u2);
	}
	
	/**
	 * Horizontal left-to-right text: the baseline gives the x extent, and y runs from the baseline
	 * up by the ascent.
	 */
	static class StdMetrics implements TextUnitMetrics {
		public static final StdMetrics INSTANCE = new StdMetrics();
		private StdMetrics() { }
		public float width(TextUnitImpl u) { return u.baseline.x2 - u.baseline.x1; }
		public float endypos(TextUnitImpl u) { return u.baseline.y1 + u.height; }
		public float xpos(TextUnitImpl u) { return u.baseline.x1; }
		public float endxpos(TextUnitImpl u) { return u.baseline.x2; }
		public float ypos(TextUnitImpl u) { return u.baseline.y1; }
		public float height(TextUnitImpl u) { return u.height; }
		public float getTheta(TextUnitImpl u) { return 0; }
		/**
		 * Returns 1 when t2 starts to the right of t1, so a positive result means t2 comes after
		 * t1 in reading order, the reverse of the usual compareTo sign.
		 */
		public int baseline_cmp(TextUnitImpl t1, TextUnitImpl t2) {
			if (t2.baseline.x1 > t1.baseline.x1) return 1;
			else if (t2.baseline.x1 < t1.baseline.x1) return -1;
			else return 0;
		}
		/**
		 * Gap from t1's end to t2's start; t1 ending at 50 and t2 starting at 53 gives 3, and
		 * overlapping units give a negative value.
		 */
		public float baseline_dist(TextUnitImpl t1, TextUnitImpl t2) { return t2.baseline.x1 - t1.baseline.x2; }
		public float calcBaselineOverlapPct(TextUnitImpl u1, TextUnitImpl u2) {
			return BlockLayout.calcOverlapPct(u1.baseline.x1, u1.baseline.x2, u2.baseline.x1, u2.baseline.x2);
		} 	
		public boolean isUnderlined(TextUnitImpl u, IntervalTree l, IntervalTree r, Set lineExceptions) {
			// The underline window runs from the baseline down by 1.25 times the descent; with y =
			// 100 and descent 4 that is [95, 100]. The l tree is searched by x extent.
			float upperY = u.ypos(), lowerY = upperY - u.descent * 1.25f;
			IntervalTree.LazySearchIterator lsi = l.lazy_search(u.xpos(), u.endxpos());
			while (lsi.hasNext()) {
				Object o = lsi.next();
				if (!(o instanceof GLine) || lineExceptions.contains(o)) continue;
				GLine l2 = (GLine)o;
				if (l2.ypos() >= lowerY && l2.ypos() <= upperY && 
						AbstractPage.calcOverlap(u.xpos(), u.endxpos(), l2.xpos(), l2.endxpos()) > .75f) return true;
			}
			return false;
		}
		public float getLinebreakOrigin(TextUnitImpl u, RotationLayer l) { return ypos(u); }
		/**
		 * Units share a line when their vertical extents overlap by more than half.
		 */
		public boolean isOnSameLine(TextUnitImpl u1, TextUnitImpl u2) {
			return BlockLayout.calcOverlapPct(u1.ypos(), u1.endypos(), u2.ypos(), u2.endypos()) > .5F;
		}
	}
	
	/**
	 * Text rotated to -90: the baseline runs up the page along x1, and the glyph box lies to the
	 * left of it by the ascent.
	 */
	public static class Left90Metrics implements TextUnitMetrics {
		public static final Left90Metrics INSTANCE = new Left90Metrics();
		private Left90Metrics() { }
		public float width(TextUnitImpl u) { return u.height; }
		public float endypos(TextUnitImpl u) { return u.baseline.y2; }
		public float xpos(TextUnitImpl u) { return u.baseline.x1 - u.height; }
		public float endxpos(TextUnitImpl u) { return u.baseline.x1; }
		public float ypos(TextUnitImpl u) { return u.baseline.y1; }
		public float height(TextUnitImpl u) { return u.baseline.y2-u.baseline.y1; }
		public float getTheta(TextUnitImpl u) { return -90; }
		public int baseline_cmp(TextUnitImpl t1, TextUnitImpl t2) {
			if (t2.baseline.y1 > t1.baseline.y1) return 1;
			else if (t2.baseline.y1 < t1.baseline.y1) return -1;
			else return 0;
		}
		public float baseline_dist(TextUnitImpl t1, TextUnitImpl t2) {
			return t2.baseline.y1 - t1.baseline.y2;
		}
		public float calcBaselineOverlapPct(TextUnitImpl u1, TextUnitImpl u2) {
			return BlockLayout.calcOverlapPct(u1.baseline.y1, u1.baseline.y2, u2.baseline.y1, u2.baseline.y2);
		} 	
		/**
		 * The r tree is searched by y extent, and lines must sit at x between the box's right edge
		 * and that edge plus 1.25 times the descent.
		 */
		public boolean isUnderlined(TextUnitImpl u, IntervalTree l, IntervalTree r, Set lineExceptions) {
			float upperX = u.endxpos(), lowerX = upperX + u.descent*1.25f;
			IntervalTree.LazySearchIterator lsi = r.lazy_search(u.ypos(), u.endypos());
			while (lsi.hasNext()) {
				Object o = lsi.next();
				if (!(o instanceof GLine) || lineExceptions.contains(o)) continue;
				GLine l2 = (GLine)o;
				if (l2.xpos() >= upperX && l2.xpos() <= lowerX && 
						AbstractPage.calcOverlap(u.ypos(), u.endypos(), l2.ypos(), l2.endypos()) > .75f) return true;
			}
			return false;
		}
		public float getLinebreakOrigin(TextUnitImpl u, RotationLayer l) { return endxpos(u); }
		/**
		 * Line membership uses x extents, since lines stack horizontally at this angle.
		 */
		public boolean isOnSameLine(TextUnitImpl u1, TextUnitImpl u2) {
			return BlockLayout.calcOverlapPct(u1.xpos(), u1.endxpos(), u2.xpos(), u2.endxpos()) > .5F;
		}
	}
	
	/**
	 * Text rotated to 90: ypos is y2 and height is y1 - y2, so the baseline runs down the page,
	 * and the box extends right of x1 by the ascent.
	 */
	public static class Right90Metrics implements TextUnitMetrics {
		public static final Right90Metrics INSTANCE = new Right90Metrics();
		private Right90Metrics() { }
		public float width(TextUnitImpl u) { return u.height; }
		public float endypos(TextUnitImpl u) { return u.baseline.y1; }
		public float xpos(TextUnitImpl u) { return u.baseline.x1; }
		public float endxpos(TextUnitImpl u) { return u.baseline.x1+u.height; }
		public float ypos(TextUnitImpl u) { return u.baseline.y2; }
		public float height(TextUnitImpl u) { return u.baseline.y1-u.baseline.y2; }
		public float getTheta(TextUnitImpl u) { return 90; }
		/**
		 * A positive result means t2 has a lower y1, that is, it comes later along the downward
		 * baseline.
		 */
		public int baseline_cmp(TextUnitImpl t1, TextUnitImpl t2) {
			if (t2.baseline.y1 > t1.baseline.y1) return -1;
			else if (t2.baseline.y1 < t1.baseline.y1) return 1;
			else return 0;
		}
		public float baseline_dist(TextUnitImpl t1, TextUnitImpl t2) {
			return t1.baseline.y2 - t2.baseline.y1;
		}
		public float calcBaselineOverlapPct(TextUnitImpl u1, TextUnitImpl u2) {
			return BlockLayout.calcOverlapPct(u1.baseline.y1, u1.baseline.y2, u2.baseline.y1, u2.baseline.y2);
		} 	
		public boolean isUnderlined(TextUnitImpl u, IntervalTree l, IntervalTree r, Set lineExceptions) {
			// The window runs from 1.25 times the descent left of the box up to its left edge;
			// with xpos 200 and descent 4 that is [195, 200].
			float upperX = u.xpos() - u.descent * 1.25f, lowerX = u.xpos();
			IntervalTree.LazySearchIterator lsi = r.lazy_search(u.ypos(), u.endypos());
			while (lsi.hasNext()) {
				Object o = lsi.next();
				if (!(o instanceof GLine) || lineExceptions.contains(o)) continue;
				GLine l2 = (GLine)o;
				if (l2.xpos() >= upperX && l2.xpos() <= lowerX && 
						AbstractPage.calcOverlap(u.ypos(), u.endypos(), l2.ypos(), l2.endypos()) > .75f) return true;
			}
			return false;
		}
		public float getLinebreakOrigin(TextUnitImpl u, RotationLayer l) { return xpos(u); }
		public boolean isOnSameLine(TextUnitImpl u1, TextUnitImpl u2) {
			return BlockLayout.calcOverlapPct(u1.xpos(), u1.endxpos(), u2.xpos(), u2.endxpos()) > .5F;
		}
	}
		
	/**
	 * Upside-down text: the baseline runs right to left, so x2 is the left edge and the box hangs
	 * below y1 by the ascent.
	 */
	public static class Flipped180Metrics implements TextUnitMetrics {
		public static final Flipped180Metrics INSTANCE = new Flipped180Metrics();
		private Flipped180Metrics() { }
		public float width(TextUnitImpl u) { return u.baseline.x1 - u.baseline.x2; }
		public float endypos(TextUnitImpl u) { return u.baseline.y1; }
		public float xpos(TextUnitImpl u) { return u.baseline.x2; }
		public float endxpos(TextUnitImpl u) { return u.baseline.x1; }
		public float ypos(TextUnitImpl u) { return u.baseline.y1-u.height; }
		public float height(TextUnitImpl u) { return u.height; }
		public float getTheta(TextUnitImpl u) { return 180; }
		/**
		 * A positive result means t2 starts further left, which is later in right-to-left reading
		 * order.
		 */
		public int baseline_cmp(TextUnitImpl t1, TextUnitImpl t2) {
			if (t2.baseline.x1 > t1.baseline.x1) return -1;
			else if (t2.baseline.x1 < t1.baseline.x1) return 1;
			else return 0;
		}
		/**
		 * Gap from t1's end (x2) leftward to t2's start (x1).
		 */
		public float baseline_dist(TextUnitImpl t1, TextUnitImpl t2) {
			return t1.baseline.x2 - t2.baseline.x1;
		}
		public float calcBaselineOverlapPct(TextUnitImpl u1, TextUnitImpl u2) {
			return BlockLayout.calcOverlapPct(u1.baseline.x1, u1.baseline.x2, u2.baseline.x1, u2.baseline.x2);
		} 	
		public boolean isUnderlined(TextUnitImpl u, IntervalTree l, IntervalTree r, Set lineExceptions) {
			// The window spans from the baseline up by 1.25 times the descent; with y1 = 100 and
			// descent 4 that is [100, 105].
			return u.isUnderlined(l, u.baseline.y1 + u.descent * 1.25f, u.baseline.y1, lineExceptions);
		}
		public float getLinebreakOrigin(TextUnitImpl u, RotationLayer l) { return endypos(u); }
		public boolean isOnSameLine(TextUnitImpl u1, TextUnitImpl u2) {
			return BlockLayout.calcOverlapPct(u1.ypos(), u1.endypos(), u2.ypos(), u2.endypos()) > .5F;
		}
	}
	
	/**
	 * Any angle other than the four axis cases. Positions are the bounding box of the two baseline
	 * endpoints, and line tests first flatten the baseline.
	 */
	static class DiagonalMetrics implements TextUnitMetrics {
		/**
		 * Holds one shared instance for each whole degree, so units at common angles reuse a
		 * strategy.
		 */
		private static final DiagonalMetrics[] cache = new DiagonalMetrics[360];
		static {
			for (int i = 0; i < 360; i++) cache[i] = new DiagonalMetrics(i);
		}
		private final float theta;
		private final int quadrant;
		
		public static DiagonalMetrics of(float theta) {
			// Whole angles from 1 to 359 come from the cache, so 315 gets cache[315]; fractional,
			// negative or larger angles such as 45.5 or -45 get a fresh instance.
			return theta < 360 && theta > 0 && theta == Math.round(theta) ? cache[(int)theta] : new DiagonalMetrics(theta);
		}
		
		public DiagonalMetrics(float theta) {
			this.theta = theta;
			// [0,90) maps to 2, [90,180) to 3, [180,270) to 4, and everything else, including
			// negatives and 270 or more, maps to 1; baseline_cmp reads only whether the angle
			// falls in 2 or 3.
			this.quadrant = theta >= 0 && theta < 90 ? 2 : 
									(theta >= 90 && theta < 180 ? 3 :
									 (theta >= 180 && theta < 270 ? 4 : 1));
		}
		public float width(TextUnitImpl u) { 
			return TextState.calcPointDistance(u.baseline.x1, u.baseline.y1, u.baseline.x2, u.baseline.y2);
		}
		public float endypos(TextUnitImpl u) { return Math.max(u.baseline.y1, u.baseline.y2); }
		public float xpos(TextUnitImpl u) { return Math.min(u.baseline.x1, u.baseline.x2); }
		public float endxpos(TextUnitImpl u) { return Math.max(u.baseline.x1, u.baseline.x2); }
		public float ypos(TextUnitImpl u) { return Math.min(u.baseline.y1, u.baseline.y2); }
		public float height(TextUnitImpl u) { return u.height; }
		public float getTheta(TextUnitImpl u) { return theta; }
		public int baseline_cmp(TextUnitImpl t1, TextUnitImpl t2) {
			// Between 0 and 180 degrees the order by x1 is reversed, as in Flipped180Metrics;
			// other angles use the left-to-right order of StdMetrics.
			switch (quadrant) {
				case 2: case 3:
					if (t2.baseline.x1 > t1.baseline.x1) return -1;
					else if (t2.baseline.x1 < t1.baseline.x1) return 1;
					else return 0;
				default:
					if (t2.baseline.x1 > t1.baseline.x1) return 1;
					else if (t2.baseline.x1 < t1.baseline.x1) return -1;
					else return 0;
			}
		}
		public float baseline_dist(TextUnitImpl t1, TextUnitImpl t2) {
			// Straight-line distance from t1's end to t2's start, so it is never negative, unlike
			// the axis strategies.
			return TextState.calcPointDistance(t1.baseline.x2, t1.baseline.y2, t2.baseline.x1, t2.baseline.y1);
		}
		public float calcBaselineOverlapPct(TextUnitImpl u1, TextUnitImpl u2) {
			// Combines the x and y overlaps of the two baselines as a Euclidean length and divides
			// by the shorter baseline, giving a fraction of the shorter unit.
			return (float) Math.sqrt(
				Math.pow(BlockLayout.calcOverlap(u1.baseline.x1, u1.baseline.x2, 
					                             u2.baseline.x1, u2.baseline.x2), 2)
		      + Math.pow(BlockLayout.calcOverlap(u1.baseline.y1, u1.baseline.y2, 
		  			                             u2.baseline.y1, u2.baseline.y2), 2)
			) / Math.min(width(u1), width(u2));
		} 	
		public boolean isUnderlined(TextUnitImpl u, IntervalTree l, IntervalTree r, Set lineExceptions) {
			// Diagonal text is never reported as underlined by this test.
			return false;
		}
		public float getLinebreakOrigin(TextUnitImpl u, RotationLayer l) {
			// Only a RotatedBaseline changes here; with a plain Baseline these calls do nothing
			// and the result is the minimum y of the unrotated endpoints. After normalize, ypos
			// forwards through the swapped-in StdMetrics.
			u.baseline.normalize(u, 1000, 1000);
			float r = ypos(u);
			u.baseline.denormalize(u);
			return r;
		}
		public boolean isOnSameLine(TextUnitImpl u1, TextUnitImpl u2) {
			// Both units are flattened before their vertical extents are compared, then both are
			// restored so the shared baselines and metrics go back to their rotated state.
			u1.baseline.normalize(u1, 1000, 1000);
			u2.baseline.normalize(u2, 1000, 1000);
			boolean r = BlockLayout.calcOverlapPct(u1.ypos(), u1.endypos(), u2.ypos(), u2.endypos()) > .5F;
			u1.baseline.denormalize(u1);	u2.baseline.denormalize(u2);
			return r;
		}
	}

}
