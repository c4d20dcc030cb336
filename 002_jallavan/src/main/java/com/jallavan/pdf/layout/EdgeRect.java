package com.jallavan.pdf.layout;

class EdgeRect extends RectShape {

	private final GLine leftEdge, topEdge, bottomEdge, rightEdge;
	
	public EdgeRect(GLine left, GLine top, GLine bottom, GLine right) {
		// Bounds come from edge start points: x from left.startX and bottom.startX, y from
		// right.startY and top.startY.
		super(left.startX(), right.startY(), bottom.startX(), top.startY());
		this.leftEdge = left;
		this.bottomEdge = bottom;
		this.topEdge = top;
		this.rightEdge = right;
	}

	public GLine getRightEdge() {
		return rightEdge;
	}
	
	public GLine getLeftEdge() {
		return leftEdge;
	}
	
	public GLine getBottomEdge() {
		return bottomEdge;
	}
	
	public GLine getTopEdge() {
		return topEdge;
	}
	
}
