/*
 * Builds a Rectangle from float position and size, always passing true as its last argument.
 */
package com.jallavan.pdf.layout;

public class FloatRectangle extends Rectangle {
	public FloatRectangle(float x, float y, float width, float height) {
		super(x, y, width, height, true);
	}
}
