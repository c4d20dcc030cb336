/*
 * Box spanning from the left line's x1 to the right line's x1 and from the bottom line's y1 to the
 * top line's y1, keeping all four lines for later lookup.
 */
package com.jallavan.pdf.layout;

class LineBox extends PositionedBox {

  private final GLine left, top, right, bottom;

  public LineBox(GLine left, GLine top, GLine right, GLine bottom) {
    super(left.x1(), bottom.y1(), right.x1(), top.y1());
    this.left = left;
    this.right = right;
    this.top = top;
    this.bottom = bottom;
  }

  public GLine getBottom() {
    return bottom;
  }

  public GLine getLeft() {
    return left;
  }

  public GLine getRight() {
    return right;
  }

  public GLine getTop() {
    return top;
  }

}
