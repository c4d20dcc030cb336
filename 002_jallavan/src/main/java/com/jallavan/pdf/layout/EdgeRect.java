package com.jallavan.pdf.layout;

class EdgeRect extends RectImpl {

	private final GLine leftEdge, topEdge, bottomEdge, rightEdge;
	
	public EdgeRect(GLine left, GLine top, GLine bottom, GLine right) {
		// Bounds come from edge start points: x from left.x1() and right.x1(), y from
		// right.y1() and top.y1().
		super(left.x1(), right.y1(), right.x1(), top.y1());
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
