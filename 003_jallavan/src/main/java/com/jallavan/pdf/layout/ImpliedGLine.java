package com.jallavan.pdf.layout;

/** A line that is not drawn on the page but implied by a gap in the text, found by the rectangle finder (RectangleFinder). */
public class ImpliedGLine extends GLine
{
    public ImpliedGLine(float x1, float y1, float x2, float y2)
    {
        super(x1, y1, x2, y2);
    }
}
