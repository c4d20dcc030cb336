/*
 * Models an axis-aligned rectangle as two corner coordinates with optional stroke and fill colors,
 * plus tolerance-based geometric tests. Width and height are end minus start, so they come out
 * negative unless normalize has ordered the corners. sharesBorder and intersectsWith both rest on
 * the private overlapsX and overlapsY tests, and expandOn uses mergeDirection to grow this
 * rectangle in place over a neighbour with matching colors and a matching width or height.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.Color;

import java.util.Comparator;

public class RectImpl
        implements LayoutRegion {

    public RectImpl() {
    }

    public RectImpl(float left, float top, float right, float bottom) {
        this.x = left;
        this.y = top;
        this.x2 = right;
        this.y2 = bottom;
    }

    public final void setxpos(float val) {
        x = val;
    }

    public final void setypos(float val) {
        y = val;
    }

    public final void setendxpos(float val) {
        x2 = val;
    }

    public final void setendypos(float val) {
        y2 = val;
    }

    public final float xpos() {
        return x;
    }

    public final float endxpos() {
        return x2;
    }

    public final float ypos() {
        return y;
    }

    public final float width() {
        return x2 - x;
    }

    public final float endypos() {
        return y2;
    }

    public final float height() {
        return y2 - y;
    }

    public final float area() {
        return width() * height();
    }

    /**
     * Orders each axis so that x <= x2 and y <= y2; a rectangle given as (10, 5, 0, 0) becomes (0,
     * 0, 10, 5).
     */
    public final void normalize() {
        float nx;
        float nx2;
        if (x2 >= x) {
            nx = x;
            nx2 = x2;
        } else {
            nx = x2;
            nx2 = x;
        }
        x = nx;
        x2 = nx2;

        float ny;
        float ny2;
        if (y2 >= y) {
            ny = y;
            ny2 = y2;
        } else {
            ny = y2;
            ny2 = y;
        }
        y = ny;
        y2 = ny2;

    }

    public String toString() {
        return (new StringBuffer()).append("Rectangle (x").append(x).append(", y").append(y).append(", ex").append(x2).append(", ey").append(y2).append(", width").append(width()).append(", height").append(height()).append(", area").append(area()).append(')').toString();
    }

    public boolean sharesBorder(RectImpl other) {
        return sharesBorder(other, 2.0F);
    }

    /**
     * Tests four edge pairings in turn: this y edge against the other's endypos edge, this endypos
     * edge against the other's y edge, then this x edge against the other's endxpos edge and the
     * reverse. The first pairing within fsTol decides the result, by requiring overlap along the
     * other axis.
     */
    public final boolean sharesBorder(RectImpl other, float fsTol) {
        if (Math.abs(y - other.endypos()) < fsTol)
            return overlapsX(this, other, fsTol);
        if (Math.abs(endypos() - other.y) < fsTol)
            return overlapsX(this, other, fsTol);
        if (Math.abs(x - other.endxpos()) < fsTol)
            return overlapsY(this, other, fsTol);
        if (Math.abs(endxpos() - other.x) < fsTol)
            return overlapsY(this, other, fsTol);
        else
            return false;
    }

    public final boolean isEqual(RectImpl other, float csposTol) {
        return Math.abs(other.x - x) < csposTol &&
                Math.abs(other.y - y) < csposTol &&
                Math.abs(other.x2 - x2) < csposTol &&
                Math.abs(other.y2 - y2) < csposTol;
    }

    public final boolean isEqual(RectImpl other) {
        return isEqual(other, 2.0F);
    }

    public final boolean intersectsWith(RectImpl other, float xTol) {
        return overlapsX(this, other, xTol) && overlapsY(this, other, xTol);
    }

    public final boolean intersectsWith(RectImpl other) {
        return intersectsWith(other, 2.0F);
    }

    /**
     * The overlap must exceed the tolerance, not merely touch: with xTol 2, [0,10] against [9,20]
     * fails because 10 - 2 is not above 9.
     */
    private static boolean overlapsX(RectImpl rect1, RectImpl rect2, float xTol) {
        return rect1.x + xTol < rect2.endxpos() && rect1.endxpos() - xTol > rect2.x;
    }

    private static boolean overlapsY(RectImpl rect1, RectImpl rect2, float yTol) {
        return rect1.y + yTol < rect2.endypos() && rect1.endypos() - yTol > rect2.y;
    }


    public static float calcOverlapArea(Region r1, Region r2) {
        float result = BlockLayout.calcOverlap(r1.xpos(), r1.endxpos(), r2.xpos(), r2.endxpos());
        // A zero x overlap short-circuits the y calculation.
        if (result == 0.0F)
            return 0.0F;
        else
            return result * BlockLayout.calcOverlap(r1.ypos(), r1.endypos(), r2.ypos(), r2.endypos());
    }


    public boolean expandOn(RectImpl other) {
        switch (mergeDirection(other)) {
            case 0:
                return false;

            case 1:
                y = Math.min(y, other.y);
                y2 = Math.max(y2, other.y2);
                return true;

            case 2:
                x = Math.min(x, other.x);
                x2 = Math.max(x2, other.x2);
                return true;
        }
        throw new IllegalStateException("Invalid return value from checkExpandOn(Rect)");
    }

    private int mergeDirection(RectImpl other) {
        // Stroke colors must match, and both null counts as a match. When there is a stroke color
        // or the fill colors differ, this rectangle's own stroke and fill colors must also be
        // equal.
        if (!colorsEqual(strokeColor, other.strokeColor))
            return 0;
        if (strokeColor != null || !colorsEqual(nonstrokingColor, other.nonstrokingColor))
            if (!colorsEqual(strokeColor, nonstrokingColor))
                return 0;
        // Similar widths are tested first; when they match, the height branch is never tried, even
        // if the stacking test then fails.
        if (Math.abs(other.width() - width()) < 2.0F) {
            // Requires the x overlap to cover nearly the whole width, then a vertical gap under 2
            // in whichever order the two rectangles lie; overlapping ones give a negative gap and
            // also pass. Example: this y 10..20 and other y 21..30 over the same x range give a
            // gap of 21 - 20 = 1, so direction 1, and expandOn makes this y 10..30.
            if (Math.abs(BlockLayout.calcOverlap(x, x2, other.x, other.x2) - width()) < 2.0F)
                if (y > other.y) {
                    if (y - other.y2 < 2.0F)
                        return 1;
                } else if (other.y - y2 < 2.0F)
                    return 1;
        } else if (Math.abs(other.height() - height()) < 2.0F && Math.abs(BlockLayout.calcOverlap(y, y2, other.y, other.y2) - height()) < 2.0F)
            if (x > other.x) {
                if (x - other.x2 < 2.0F)
                    return 2;
            } else if (other.x - x2 < 2.0F)
                return 2;
        return 0;
    }

    private static boolean colorsEqual(Color c1, Color c2) {
        if (c1 == null || c2 == null)
            return c1 == null && c2 == null;
        else
            return c1.equals(c2);
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setNonstrokingColor(Color nonstrokingColor) {
        this.nonstrokingColor = nonstrokingColor;
    }

    public Color getStrokeColor() {
        return strokeColor;
    }

    public Color getNonstrokingColor() {
        return nonstrokingColor;
    }

    public float x;
    public float y;
    public float x2;
    public float y2;
    private Color strokeColor;
    private Color nonstrokingColor;


    public static class AreaComparator
            implements Comparator {

        /**
         * Orders regions by ascending area; equal areas compare as 0.
         */
        public int compare(Object o0, Object o1) {
            areaO0 = ((Region) o0).area();
            areaO1 = ((Region) o1).area();
            if (areaO0 > areaO1)
                return 1;
            if (areaO0 < areaO1)
                return -1;
            return 0;
        }

        private float areaO0;
        private float areaO1;

        public AreaComparator() {
        }
    }

}
