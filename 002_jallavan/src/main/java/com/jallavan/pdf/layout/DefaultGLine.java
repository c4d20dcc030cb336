package com.jallavan.pdf.layout;

/**
 * A line in the default colour, black. The built GLine keeps no colour (the page filter 002's
 * GLine took, GraphicsState.BLACK here, was never read).
 */
public class DefaultGLine extends GLine {
	public DefaultGLine(float x1, float y1, float x2, float y2) {
		super(x1, y1, x2, y2);
	}
}
