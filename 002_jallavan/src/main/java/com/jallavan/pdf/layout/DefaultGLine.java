package com.jallavan.pdf.layout;

import com.jallavan.pdf.GraphicsState;

/**
 * Every line gets GraphicsState.BLACK as its page filter.
 */
public class DefaultGLine extends GLine {
	public DefaultGLine(float x1, float y1, float x2, float y2) {
		super(x1, y1, x2, y2, GraphicsState.BLACK);
	}
}
