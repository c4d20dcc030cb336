/*
 * Rectangle built from four GLine sides, which it keeps so that neighbouring rectangles can be
 * matched by the very line objects they border.
 */
package com.jallavan.pdf.layout;

class BoundedRect extends RectImpl {
  private final GLine left;
  private final GLine top;
  private final GLine right;
  private final GLine bottom;

  public BoundedRect(GLine left, GLine top, GLine right, GLine bottom) {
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

  public boolean sharesBorder(RectImpl r) {
    if (r instanceof BoundedRect) {
      BoundedRect r1 = (BoundedRect) r;
      // Matches by reference: the two rectangles must hold the same GLine object on facing sides,
      // otherwise the superclass test decides.
      if (top == r1.bottom || bottom == r1.top || left == r1.right || right == r1.left) {
        return true;
      }
    }
    return super.sharesBorder(r);
  }
}
