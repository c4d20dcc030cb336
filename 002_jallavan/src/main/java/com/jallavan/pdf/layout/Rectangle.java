/*
 * Axis-aligned float rectangle that serves as the basic Region for layout geometry. Its public
 * constructors store edges in normalised order, while the package-private five-argument form
 * stores them as given. The static helpers test adjacency, nearness, intersection and containment,
 * and build unions and intersections of any number of regions.
 */
package com.jallavan.pdf.layout;

public class Rectangle implements Region {

	float left, right, bottom, top;

	/**
	 * Stores the edges exactly as passed, with no reordering; the boolean is not read. This lets
	 * callers build the inverted extent (MAX, MAX, -MAX, -MAX), which any union then replaces with
	 * the other region's edges.
	 */
	Rectangle(float x, float y, float ex, float ey, boolean force) {
		left = x;
		right = ex;
		bottom = y;
		top = ey;
	}

	/**
	 * Swaps reversed coordinates, so (5, 9, 1, 2) gives left 1, right 5, bottom 2, top 9.
	 */
	public Rectangle(float x, float y, float ex, float ey) {
		if (x < ex) {
			left = x;
			right = ex;
		} else {
			left = ex;
			right = x;
		}

		if (y < ey) {
			bottom = y;
			top = ey;
		} else {
			bottom = ey;
			top = y;
		}
	}

	public Rectangle(Region r) {
		this(r.lx(), r.by(), r.rx(), r.ty());
	}
	
	public final float xpos() {
		return left;
	}

	public final float endxpos() {
		return right;
	}

	public final float ypos() {
		return bottom;
	}

	public final float width() {
		return right - left;
	}

	public final float endypos() {
		return top;
	}

	public final float height() {
		return top - bottom;
	}

	public final float area() {
		return width() * height();
	}

	public String toString() {
		return "Rectangle (x" + left + ", y" + bottom + ", ex" + right + ", ey" + top + ", width" + width() + ", height" + height() + ", area" + area() + ')';
	}

	static boolean isAdjacent(Rectangle r1, Rectangle r2) {
		return isAdjacentWithin(r1, r2, 2F);
	}

	/**
	 * The first edge pair found within the tolerance decides the result, and the other axis must
	 * overlap by more than the tolerance. Example with tolerance 2: r1 bottom 100 and r2 top 101
	 * match, but r1 x 0..10 against r2 x 9..20 fails, since 10-2=8 is not above 9.
	 */
	static final boolean isAdjacentWithin(Rectangle r1, Rectangle r2, float withatFactor) {
		if (Math.abs(r1.by() - r2.ty()) < withatFactor)
			return overlapsX(r1, r2, withatFactor);
		if (Math.abs(r1.ty() - r2.by()) < withatFactor)
			return overlapsX(r1, r2, withatFactor);
		if (Math.abs(r1.lx() - r2.rx()) < withatFactor)
			return overlapsY(r1, r2, withatFactor);
		if (Math.abs(r1.rx() - r2.lx()) < withatFactor)
			return overlapsY(r1, r2, withatFactor);
		return false;
	}

	/**
	 * Every one of the four edges must lie within the tolerance of the matching edge.
	 */
	static final boolean isNear(Region r1, Region r2, float withatFactor) {
		return (Math.abs(r1.lx() - r2.lx()) < withatFactor) && (Math.abs(r1.by() - r2.by()) < withatFactor) && (Math.abs(r1.rx() - r2.rx()) < withatFactor) && (Math.abs(r1.ty() - r2.ty()) < withatFactor);
	}
	
	public Region bounds() {
		return this;
	}
	
    public float lx() {
    	return left;
    }

	public float rx() {
		return right;
	}
	
	public float by() {
		return bottom;
	}

	public float ty() {
		return top;
	}

	/**
	 * Uses inclusive comparisons, so rectangles that only share an edge or a corner count as
	 * intersecting.
	 */
	public static boolean intersects(Region r1, Region r2) {
		return (r1.xpos() <= r2.endxpos() && r1.endxpos() >= r2.xpos() && r1.ypos() <= r2.endypos() && r1.endypos() >= r2.ypos());
	}

	static boolean overlaps(Rectangle r1, Rectangle r2, float withatFactor) {
		return overlapsX(r1, r2, withatFactor) && overlapsY(r1, r2, withatFactor);
	}

	private static boolean overlapsX(Rectangle r1, Rectangle r2, float wc) {
		return ((r1.left + wc) < r2.endxpos() && (r1.endxpos() - wc) > r2.left);
	}

	private static boolean overlapsY(Rectangle r1, Rectangle r2, float wc) {
		return ((r1.bottom + wc) < r2.endypos() && (r1.endypos() - wc) > r2.bottom);
	}

	public static boolean contains(Region container, Region containee) {
		return containee.xpos() >= container.xpos() && containee.endxpos() <= container.endxpos() && containee.ypos() >= container.ypos() && containee.endypos() <= container.endypos();
	}

	/**
	 * An argument that is already a Rectangle is returned as the same instance, not a copy.
	 */
	private final static Rectangle toRectangle(Region bounds) {
		return bounds instanceof Rectangle ? (Rectangle)bounds : new Rectangle(bounds);
	}

	public final static Rectangle union(Region ...regions) {
		switch (regions.length) {
		case 0:
			throw new IllegalArgumentException("Cannot find union of empty set of regions");
		case 1:
			return toRectangle(regions[0]);
		default:
			// Keeps the smallest left and bottom and the largest right and top over all regions.
			Region region = regions[0];
			float lx = region.lx(), rx = region.rx(), by = region.by(), ty = region.ty();
			float t;
			for (int i = 1; i < regions.length; i++) {
				region = regions[i];
				if ((t = region.lx()) < lx)
					lx = t;
				if ((t = region.rx()) > rx)
					rx = t;
				if ((t = region.by()) < by)
					by = t;
				if ((t = region.ty()) > ty)
					ty = t;
			}
			return new Rectangle(lx, by, rx, ty, false);
		}
	}

	/**
	 * Narrows the edges region by region and returns null as soon as they cross. Example:
	 * (0,0,10,10) with (5,5,20,20) gives (5,5,10,10), while (0,0,10,10) with (10,0,20,5) gives a
	 * zero-width rectangle at x 10 rather than null.
	 */
	public static Rectangle intersection(Region ...rs) {
		switch (rs.length){
		case 0:
			throw new IllegalArgumentException("Cannot find intersection of empty set of regions");
		case 1:
			return toRectangle(rs[0]);
		default:
			Region r = rs[0];
			float lx = r.lx(), rx = r.rx(), by = r.by(), ty = r.ty();
			float t;
			for (int i = 1; i < rs.length; i++) {
				r = rs[i];
				if ((t = r.lx()) > lx)
					lx = t;
				if ((t = r.rx()) < rx)
					rx = t;
				if ((t = r.by()) > by)
					by = t;
				if ((t = r.ty()) < ty)
					ty = t;
				if (lx > rx || by > ty)
					return null;
			}
			return new Rectangle(lx, by, rx, ty, false);
		}
	}
	
}
