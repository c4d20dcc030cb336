/*
 * Represents a line segment that classifies itself as horizontal, vertical or other from its
 * angle, then reorders its endpoints so horizontal lines run left to right and vertical lines have
 * y1 at or above y2. The position and size accessors, length and linesIntersect rely on that
 * ordering, which updateType sets. The float constructor calls updateType, while the no-argument
 * constructor and the coordinate setters do not. Nested comparators order lines by ypos, by xpos
 * in either direction, or by length.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.BasePageImpl;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.geom.Line2D;
import java.util.Comparator;

public class GLine extends Line2D.Float implements Region
{
    private static final Log LOG = LoggingRegistry.getLog(GLine.class);
    private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();
    public static final int TYPE_HORIZ = 0;
    public static final int TYPE_VERT = 1;
    public static final int TYPE_OTHER = 2;
    /**
     * Holds one of the TYPE_ constants, as fixed by updateType; until then it stays 0, which is
     * TYPE_HORIZ.
     */
    private int lineType;


    public GLine()
    {
    }


    public GLine(float x1, float y1, float x2, float y2)
    {
        super(x1, y1, x2, y2);
        updateType();
    }


    public boolean isVertical()
    {
        return lineType == TYPE_VERT;
    }


    public boolean isHorizontal()
    {
        return lineType == TYPE_HORIZ;
    }


    public void updateType()
    {
        // Reducing the angle from calcTheta modulo 90 treats both axes alike, so only values
        // strictly between 1 and 89 count as slanted.
        float theta = TextUnitImpl.calcTheta(x1, y1, x2, y2) % 90;
        if ((theta > 1) && (theta < 89)) {
            lineType = TYPE_OTHER;
        }
        else if (BasePageImpl.isApproxEqual(y1, y2, 1.5f) || Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
            lineType = TYPE_HORIZ;
        }
        else {
            lineType = TYPE_VERT;
        }
        normalize();
    }


    /**
     * After normalize, both axis cases give non-negative results without a square root; slanted
     * lines use the Euclidean distance.
     */
    public float length()
    {
        switch (lineType) {
            case TYPE_HORIZ:
                return x2 - x1;
            case TYPE_VERT:
                return y1 - y2;
            case TYPE_OTHER:
            default:
                return calcDistance(x1, y1, x2, y2);
        }
    }


    /**
     * Gives the Euclidean distance between the two points: (0,0) to (3,4) gives 5.
     */
    public static final float calcDistance(float x1, float y1, float x2, float y2) {

        return (float) Math.sqrt(Math.pow(Math.abs(x1 - x2), 2) + Math.pow(Math.abs(y1 - y2), 2));
    }


    private void normalize()
    {
        switch (lineType) {
            case TYPE_HORIZ:
                if (x1 > x2) {
                    swapEndpoints();
                }
                break;
            case TYPE_VERT:
                // Vertical lines are ordered so y1 is the larger y, which ypos, endypos and height
                // depend on.
                if (y1 < y2) {
                    swapEndpoints();
                }
            default:
                break;
        }
    }


    private void swapEndpoints()
    {
        float tmp = x1;
        float tmpy = y1;
        x1 = x2;
        y1 = y2;
        x2 = tmp;
        y2 = tmpy;
    }


    public void setx1(float x1)
    {
        this.x1 = x1;
    }


    public void sety1(float y1)
    {
        this.y1 = y1;
    }


    public void setx2(float x2)
    {
        this.x2 = x2;
    }


    public void sety2(float y2)
    {
        this.y2 = y2;
    }


    public float x1()
    {
        return x1;
    }


    public float y1()
    {
        return y1;
    }


    public float x2()
    {
        return x2;
    }


    public float y2()
    {
        return y2;
    }


    public int type()
    {
        return lineType;
    }


    public float xpos()
    {
        //Assumes normalized
        return x1();
    }


    public float endxpos()
    {
        //Assumes normalized
        return x2();
    }


    /**
     * For a normalized vertical line, y2 is the lower end, so ypos is the smaller y and endypos
     * the larger.
     */
    public float ypos()
    {
        //Assumes normalized
        return y2();
    }


    public float area()
    {
        return length();
    }


    public float height()
    {
        //Assumes normalized
        return y1() - y2();
    }


    public float width()
    {
        return x2 - x1;
    }


    public float endypos()
    {
        //Assumes normalized
        return y1();
    }


    public String toString()
    {
        return new StringBuffer("GLineImpl (x1 ").append(x1).append(", y1 ").append(y1).append(", x2 ").append(x2).
                append(", y2 ").append(y2).append(')').toString();
    }

    /**
     * Tests whether the vertical line's x falls within the horizontal line's x span, and the
     * horizontal line's y within the vertical line's y span, each widened by slopAmt. With horiz
     * (0,50)-(100,50), vert (40,80)-(40,20) and slop 2, 40 lies in -2..102 and 50 lies in 18..82,
     * so the result is true. Any other pair of types returns false and is logged only at debug
     * level.
     */
    public static boolean linesIntersect(GLine horiz, GLine vert, float slopAmt)
    {
        if (horiz.lineType == TYPE_HORIZ && vert.lineType == TYPE_VERT) {

            if
                (
                    ((horiz.x1 - slopAmt) <= vert.x1 && (horiz.x2 + slopAmt) >= vert.x1) &&
                    (horiz.y1 >= (vert.y2 - slopAmt) && horiz.y1 <= (vert.y1 + slopAmt))

                )
            {
                return true;
            }

        }
        else {
            if (DEBUG_ENABLED) {
                LOG.debug(new StringBuffer("Improper line types provided to GLine.intersects(GLine, GLine):\nhoriz[").
                    append(horiz).append("]\nvert[").append(vert).append(']').toString());
            }
        }
        return false;
    }


    public static class GLineEXPosComparator implements Comparator
    {
        private final GLineXPosComparator xComparator = new GLineXPosComparator();


        public int compare(Object o1, Object o2)
        {
            // Negating the x comparison sorts lines by descending xpos.
            return - xComparator.compare(o1, o2);
        }
    }


    public static class GLineYPosComparator implements Comparator
    {
        private float yA;
        private float yB;


        /**
         * Sorts by ascending ypos, which is y2 and so the smaller y once a vertical line is
         * normalized.
         */
        public int compare(Object a, Object b)
        {
            yA = ((GLine) a).ypos();
            yB = ((GLine) b).ypos();
            if (yA < yB) return - 1;
            if (yA > yB) return 1;
            return 0;
        }
    }


    public static class GLineXPosComparator implements Comparator
    {
        private float xA;
        private float xB;


        public int compare(Object a, Object b)
        {
            xA = ((GLine) a).xpos();
            xB = ((GLine) b).xpos();
            if (xA < xB) return - 1;
            if (xA > xB) return 1;
            return 0;
        }
    }


    public static class LengthComparator implements Comparator
    {
        private double lengthA;
        private double lengthB;


        public int compare(Object a, Object b)
        {
            // Uses length, whose formula follows the stored lineType, so a line whose type was
            // never set is measured as horizontal.
            lengthA = ((GLine) a).length();
            lengthB = ((GLine) b).length();
            if (lengthA < lengthB) return - 1;
            if (lengthA > lengthB) return 1;
            return 0;
        }
    }
}
