/*
 * Mutable float point. The xpos/ypos/set/setxpos/setypos methods read and write the same x and y
 * as getX/getY/setLocation/setX/setY, so either naming reaches the same two fields.
 */
package com.jallavan.pdf;

public class FloatPoint implements Point {
	private float x;
	private float y;

	public FloatPoint() {
	}

	public FloatPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setLocation(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float xpos() {
		return x;
	}

	public float ypos() {
		return y;
	}

	public void set(float x, float y) {
		setLocation(x, y);
	}

	public void setxpos(float x) {
		this.x = x;
	}

	public void setypos(float y) {
		this.y = y;
	}
}
