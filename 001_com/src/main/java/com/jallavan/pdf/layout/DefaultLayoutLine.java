/*
 * Supplies a LayoutLine between two points whose colour is always GraphicsState.BLACK.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.GraphicsState;

public class DefaultLayoutLine extends LayoutLine
{

    public DefaultLayoutLine(float x1, float y1, float x2, float y2)
    {
        super(x1, y1, x2, y2, GraphicsState.BLACK);
    }
}
