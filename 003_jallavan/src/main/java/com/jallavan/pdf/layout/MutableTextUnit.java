/*
 * Holds a rectangle whose bounds are set all at once through setBounds, in the order x start, x
 * end, y start, y end, and derives width, height and area from them. Nothing checks that each end
 * exceeds its start, so reversed bounds give a negative width or height, and a negative area when
 * only one axis is reversed.
 */
package com.jallavan.pdf.layout;

class MutableTextUnit implements LayoutRegion
{
    private float xStart;
    private float xEnd;
    private float yStart;
    private float yEnd;


    public MutableTextUnit()
    {
    }


    public void setBounds(float xStart, float xEnd, float yStart, float yEnd)
    {
        this.xStart = xStart;
        this.xEnd = xEnd;
        this.yStart = yStart;
        this.yEnd = yEnd;
    }

    public float xpos()
    {
        return xStart;
    }


    public float endxpos()
    {
        return xEnd;
    }


    public float ypos()
    {
        return yStart;
    }


    public float area()
    {
        return height() * width();
    }


    public float height()
    {
        return yEnd - yStart;
    }


    public float width()
    {
        return xEnd - xStart;
    }


    public float endypos()
    {
        return yEnd;
    }


    public String toString()
    {
        return new StringBuffer("MutableTextUnitImpl [").append(super.toString()).
            append("]: x").append(xStart).append(" y").append(yStart).append(" ex").append(xEnd).append(" ey").append(yEnd).toString();
    }
}
