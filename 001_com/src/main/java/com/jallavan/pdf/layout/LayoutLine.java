/*
 * Holds a straight float segment that is classified on construction as horizontal (type 0),
 * vertical (type 1) or oblique (type 2). After classifying, its ends are swapped so that
 * horizontal lines run toward larger x and vertical lines toward smaller y. The position
 * accessors, width, height, length and the static intersects test all read the endpoints assuming
 * that ordering. Three comparators sort lines by xpos or ypos.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.BasePageImpl;
import com.jallavan.pdf.GraphicsState.BaseColor;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.geom.Line2D;
import java.util.Comparator;

public class LayoutLine extends Line2D.Float implements PathSegment, Region
{

    private static final Log LOG;
    private static final boolean DEBUG_ENABLED;
    /**
     * Set only by classify, so it stays 0 (horizontal) after the no-argument constructor.
     */
    private int             type;
    private float           weight;
    /**
     * Colour given to the five-argument constructor; null after the no-argument constructor.
     */
    private BaseColor owner;

    public LayoutLine()
    {
        weight = 1.0F;
    }

    public LayoutLine(float x1, float y1, float x2, float y2, BaseColor owner)
    {
        super(x1, y1, x2, y2);
        weight = 1.0F;
        this.owner = owner;
        classify();
    }

    public void setWeight(float weight)
    {
        this.weight = weight;
    }

    public float getWeight()
    {
        return weight;
    }

    /**
     * An angle within 1 degree of a multiple of 90 counts as axis-aligned; then a y difference of
     * at most 1.5, or an x difference larger than the y difference, makes it horizontal. Run
     * again after changing coordinates, since the setters
     * don't.
     */
    public void classify()
    {
        // The remainder folds every direction into one quadrant, so only values strictly between 1
        // and 89 mark the line as oblique.
        float angle = PositionedTextUnit.angleBetween(x1, y1, x2, y2) % 90F;
        if (angle > 1.0F && angle < 89F)
            type = 2;
        else
        if (BasePageImpl.isApproxEqual(y1, y2, 1.5F) || Math.abs(x2 - x1) > Math.abs(y2 - y1))
            type = 0;
        else
            type = 1;
        // Must follow the type assignment, because the swap rule depends on the type.
        normalizeDirection();
    }

    public float length()
    {
        // For the two axis-aligned types the result is a plain coordinate difference, which is
        // non-negative once normalizeDirection has run; oblique lines use the Euclidean distance.
        switch (type)
        {
        case 0:
            return x2 - x1;

        case 1:
            return y1 - y2;
        }
        return distance(x1, y1, x2, y2);
    }

    public static final float distance(float x1, float y1, float x2, float y2)
    {
        return (float)Math.sqrt(Math.pow(Math.abs(x1 - x2), 2D) + Math.pow(Math.abs(y1 - y2), 2D));
    }

    /**
     * For example, a vertical line from (5,0) to (5,40) has y1 < y2, so its ends swap to
     * (5,40)-(5,0) and length() returns 40.
     */
    private void normalizeDirection()
    {
        switch (type)
        {
        case 0:
            if (x1 > x2)
                swapEnds();
            break;

        case 1:
            if (y1 < y2)
                swapEnds();
            break;

        default:
            break;
        }
    }

    private void swapEnds()
    {
        float tmpX = x1;
        float tmpY = y1;
        x1 = x2;
        y1 = y2;
        x2 = tmpX;
        y2 = tmpY;
    }

    public void setStartX(float x1)
    {
        this.x1 = x1;
    }

    public void setStartY(float y1)
    {
        this.y1 = y1;
    }

    public void setEndX(float x2)
    {
        this.x2 = x2;
    }

    public void setEndY(float y2)
    {
        this.y2 = y2;
    }

    public Region bounds()
    {
        return this;
    }

    public float startX()
    {
        return x1;
    }

    public float startY()
    {
        return y1;
    }

    public float endX()
    {
        return x2;
    }

    public float endY()
    {
        return y2;
    }

    public float lx()
    {
        return x1;
    }

    public float by()
    {
        return y1;
    }

    public float rx()
    {
        return x2;
    }

    public float ty()
    {
        return y2;
    }

    public int getType()
    {
        return type;
    }

    public float xpos()
    {
        return x1;
    }

    public float endxpos()
    {
        return x2;
    }

    /**
     * For a normalized vertical line this is the lower end; endypos returns the upper end y1,
     * which is why height is y1 - y2.
     */
    public float ypos()
    {
        return y2;
    }

    /**
     * A line has no surface, so its length is reported as its area.
     */
    public float area()
    {
        return length();
    }

    public float height()
    {
        return y1 - y2;
    }

    public float width()
    {
        return x2 - x1;
    }

    public float endypos()
    {
        return y1;
    }

    @Override
    public String toString()
    {
        return (new StringBuilder()).append("GLineImpl (x1 ").append(x1).append(", y1 ").append(y1).append(", x2 ").append(x2).append(", y2 ").append(y2).append(")").toString();
    }

    /**
     * This test assumes both lines are normalized. It also assumes horizontal.y1 is the horizontal
     * line's height, because only the start y is checked. For example, with horizontal
     * (0,10)-(100,10), vertical (50,20)-(50,0) and tolerance 1, x 50 lies in [-1,101] and y 10
     * lies in [-1,21], so the result is true.
     */
    public static boolean intersects(LayoutLine horizontal, LayoutLine vertical, float tolerance)
    {
        if (horizontal.type == 0 && vertical.type == 1)
        {
            return horizontal.x1 - tolerance <= vertical.x1
                && horizontal.x2 + tolerance >= vertical.x1
                && horizontal.y1 >= vertical.y2 - tolerance
                && horizontal.y1 <= vertical.y1 + tolerance;
        } else
        {
            if (DEBUG_ENABLED)
                LOG.debug((new StringBuilder()).append("Improper line types provided to GLine.intersects(GLine, GLine):\nhoriz[").append(horizontal).append("]\n").append("vert[").append(vertical).append("]").toString());
            // Arguments given in the wrong order, or an oblique line, always give false.
            return false;
        }
    }

    static 
    {
        LOG = LoggingRegistry.getLog(LayoutLine.class);
        // The flag is read once when the class loads, so a later change of log level does not
        // switch the debug message in intersects.
        DEBUG_ENABLED = LOG.isDebugEnabled();
    }

    /**
     * Sorts ascending by xpos, which is the start x. Elements that are not LayoutLine instances
     * fail the cast with a ClassCastException.
     */
    public static class XComparator
        implements Comparator
    {

        private float first;
        private float second;

        public int compare(Object o, Object o1)
        {
            first = ((LayoutLine)o).xpos();
            second = ((LayoutLine)o1).xpos();
            if (first < second)
                return -1;
            if (first > second)
                return 1;
            return 0;
        }

        public XComparator()
        {
        }
    }

    /**
     * Negates the XComparator result, which gives a descending order by start x.
     */
    public static class ReverseXComparator
        implements Comparator
    {

        private final XComparator xComparator = new XComparator();

        public int compare(Object o, Object o1)
        {
            return -xComparator.compare(o, o1);
        }

        public ReverseXComparator()
        {
            super();
        }
    }

    /**
     * Sorts ascending by ypos, which is y2, the lower end of a normalized vertical line.
     */
    public static class YComparator
        implements Comparator
    {

        private float first;
        private float second;

        public int compare(Object o, Object o1)
        {
            first = ((LayoutLine)o).ypos();
            second = ((LayoutLine)o1).ypos();
            if (first < second)
                return -1;
            if (first > second)
                return 1;
            return 0;
        }

        public YComparator()
        {
        }
    }

}
