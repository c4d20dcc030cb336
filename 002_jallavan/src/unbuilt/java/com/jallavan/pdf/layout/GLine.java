package com.jallavan.pdf.layout;

import com.jallavan.pdf.PageSpacing;
import com.jallavan.pdf.ScaledFilter;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.geom.Line2D;
import java.util.Comparator;

/**
 * A line segment built on Java2D's Line2D.Float.
 */
public class GLine extends Line2D.Float implements PathSegment, Region {
	private static final Log log = LoggingRegistry.getLog(GLine.class);
	private static final boolean debugEnabled = GLine.log.isDebugEnabled();

	private int type;
	private float scale = 1;
	private ScaledFilter page;
	
	public GLine() {}
	
	public GLine(float x1, float y1, float x2, float y2, ScaledFilter page) {
		super(x1, y1, x2, y2);

		this.page = page;
		
		classify();
	}
	
	public void setScale(float sc) {
		scale = sc;
	}
	
	public float getScale() {
		return scale;
	}
	
	/**
	 * Determine if this line is diagonal (2), horizontal (0) or vertical (1),
	 * checked in that order, and make sure the points are oriented accordingly
	 */
	public void classify() {
		// Taking the angle modulo 90 lets one test cover both axes: anything within 1 of a
		// multiple of 90 is treated as axis-aligned, and everything between 1 and 89 is diagonal.
		float angle = TextGlyph.angle(x1, y1, x2, y2) % 90;
		
		if (angle > 1 && angle < 89) {
			type = 2;
		} else if (PageSpacing.isWithin(y1, y2, 1.5f) || Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
			type = 0;
		} else {
			type = 1;
		}
		
		// Horizontal lines end up with x1 <= x2 and vertical lines with y1 >= y2; length(),
		// width(), height() and intersects() rely on this, so call classify() again after changing
		// endpoints with the setters.
		normalizeOrder();
	}

	/**
	 * Returns the length of the line, depending on what type
	 * of line it is.
	 * <br><b>Warning:</b> if it's neither horizontal nor 
	 * vertical, the value returned is the <b>actual</b> 
	 * length of the hypotenuse.
	 */
	public float length() {
		switch (type) {
			case 0 : 
				// The type and order are not updated by the setters, so this can be negative if
				// endpoints were moved without reclassifying.
				return x2 - x1;
			case 1 :
				return y1 - y2;
			default :
				return distance(x1, y1, x2, y2);
		}
	}
	
	public static final float distance(float x1, float y1, float x2, float y2) {
		// XXX worry about pow operations overflow?
		return (float)Math.sqrt(Math.pow(Math.abs(x1 - x2), 2) + Math.pow(Math.abs(y1 - y2), 2));
	}

	private void normalizeOrder() {
		switch (type) {
			case 0 :
				if (x1 > x2) {
					swapEndpoints();
				}
				break;
			case 1 :
				if (y1 < y2) {
					swapEndpoints();
				}
				break;
			default :
				break;
		}
	}

	private void swapEndpoints() {
		float x = x1;
		float y = y1;
		
		x1 = x2;
		y1 = y2;
		x2 = x;
		y2 = y;	
	}
	
	public void setX1(float x) {
		this.x1 = x;
	}
	
	public void setY1(float y) {
		this.y1 = y;
	}
	
	public void setX2(float x) {
		this.x2 = x;
	}
	
	public void setY2(float y) {
		this.y2 = y;
	}
	
	public Region bounds() {
		return this;
	}
	
	public float startX() {
		return x1;
	}
	
	public float startY() {
		return y1;
	}
	
	public float endX() {
		return x2;
	}
	
	public float endY() {
		return y2;
	}
	
	public float lx() {
		return x1;
	}
	
	public float by() {
		return y1;
	}
	
	public float rx() {
		return x2;
	}
	
	public float ty() {
		return y2;
	}
	
	public int getType() {
		return type;
	}

	public float xpos() {
		return x1;
	}
	
	public float endxpos() {
		return x2;
	}

	public float ypos() {
		// For a normalized vertical line this is the smaller y; endypos() returns the larger one.
		return y2;
	}

	public float area() {
		return length();
	}
	
	public float height() {
		return y1 - y2;
	}

	public float width() {
		return x2 - x1;
	}

	public float endypos() {
		return y1;
	}

	@Override
	public String toString() {
		return "GLineImpl (x1 " + x1 + ", y1 " + y1 + ", x2 " + x2 + ", y2 " + y2 + ")"; 
	}
	
    /** 
	 * Determines if the given horizontal and vertical lines intersect
	 * to within (x and y) <tt>tolerance</tt>
	 * 
     * @return boolean Whether the two lines intersect
     */
	public static boolean intersects(GLine horiz, GLine vert, float tolerance) {
		// first line is horizontal, second is vertical
		if (horiz.type == 0 && vert.type == 1) {
			// The vertical's x must lie in the horizontal's x span widened by tolerance, and the
			// horizontal's y in [vert.y2 - tolerance, vert.y1 + tolerance]. Example: horizontal x
			// 10..50 at y 20 and vertical at x 52, y 0..30, tolerance 2: 50 + 2 >= 52, so they
			// intersect.
			return horiz.x1 - tolerance <= vert.x1 
				 && horiz.x2 + tolerance >= vert.x1 
				 && horiz.y1 >= vert.y2 - tolerance
				 && horiz.y1 <= vert.y1 + tolerance;
		} else {
			if (debugEnabled) {
				log.debug("Improper line types provided to GLine.intersects(GLine, GLine):\n" 
						+ "horiz[" + horiz + "]\n"
						+ "vert[" + vert + ']');
			}
			
			// Argument order matters: a vertical line passed first always gives false.
			return false;
		}
	}
	
	/**
	 * Orders lines by start x, ascending.
	 */
	public static class XComparator implements Comparator {
		private float leftX;
		private float rightX;
		
		public int compare(Object left, Object right) {
			leftX = ((GLine)left).xpos();
			rightX = ((GLine)right).xpos();
			
			if (leftX < rightX) {
				return -1;
			} else if (leftX > rightX) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	public static class ReverseXComparator implements Comparator {
		private final XComparator delegate = new XComparator();
		
		public int compare(Object left, Object right) {
			// Negating the result gives descending start x.
			return -1 * delegate.compare(left, right);
		}
	}

	public static class YComparator implements Comparator {
		private float leftY;
		private float rightY;
		
		public int compare(Object left, Object right) {
			leftY = ((GLine)left).ypos();
			rightY = ((GLine)right).ypos();
			
			if (leftY < rightY) {
				return -1;
			} else if (leftY > rightY) {
				return 1;
			} else {
				return 0;
			}
		}
	}

}
