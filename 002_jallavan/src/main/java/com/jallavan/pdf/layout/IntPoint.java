/*
 * Holds an int pair of maximum x and y values, fixed once constructed; UNBOUNDED sets both to
 * Integer.MAX_VALUE.
 */
package com.jallavan.pdf.layout;

public class IntPoint {
	public static final IntPoint UNBOUNDED = new IntPoint(Integer.MAX_VALUE, Integer.MAX_VALUE);
	
	private int maxX;
	private int maxY;
	
	public IntPoint(int maxX, int maxY) {
		this.maxX = maxX;
		this.maxY = maxY;
	}
	
	public int getMaxX() {
		return maxX;
	}
	
	public int getMaxY() {
		return maxY;
	}
}
