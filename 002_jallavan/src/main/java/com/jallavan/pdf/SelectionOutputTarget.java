package com.jallavan.pdf;

import com.jallavan.pdf.layout.TextUnit;

/**
 * A special-purpose {@link OutputTarget} extension which captures text based on user
 * selection.  This essentially involves finding two text elements closest
 * to a given start point and endpoint, and keeping the text between them. 
 *
 *<br><br><b><i>(Experimental)</i></b>
 *
 */
public class SelectionOutputTarget extends OutputTarget {

  private final float startX;
  private final float startY;
  private final float endX;
  private final float endY;
  /**
   * Buffer offsets: where the page began, where the closest start unit begins, and where the
   * closest end unit ends.
   */
  private int startOffset;
  private int startEndOffset;
  private int endStartOffset;
  private TextUnit startUnit;
  private TextUnit endUnit;
  private float startDistance;
  private float endDistance;
  
  public SelectionOutputTarget (StringBuffer b, float startX, float startY, float endX, float endY) {
    super(b);
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
  }
  
  private StringBuffer getBuffer () {
    return (StringBuffer)this.getObject();
  }
  
  /**
   * All offsets start at the current buffer length, so text from earlier pages is left untouched.
   */
  public void startPage (Page page) {
    int pos = this.getBuffer().length();
    this.endStartOffset = pos;
    this.startEndOffset = pos;
    this.startOffset = pos;
    this.startUnit = this.endUnit = null;
  }
  
  public void endPage (Page page) {
    if (this.startUnit != null && this.endUnit != null) {
      // keep only the text between the start and end units
      this.getBuffer().setLength(this.endStartOffset);
      // Truncate before deleting the prefix. Deleting first would shift text left and make
      // endStartOffset point past the selection.
      this.getBuffer().delete(this.startOffset, this.startEndOffset);
    }
    else {
      // never received both points -- drop everything
      this.getBuffer().setLength(this.startOffset);
    }
  }
  
  private float distance (float firstX, float firstY, float secondX, float secondY) {
    float x = firstX - secondX;
    float y = firstY - secondY;
    return (float)Math.sqrt(x*x + y*y);
  }
  
  private float midpoint (float op1, float op2) {
    // Example: 10 and 30 give 20.
    return op1 + ((op2 - op1) / 2);
  }
  
  public void textUnit (final TextUnit u) {
    float d;
    // Start candidates end to the right of startX and have ypos below startY.
    if ((u.bounds().endxpos() > this.startX && u.bounds().ypos() < this.startY)) {
      d = this.distance(this.startX, this.startY, this.midpoint(u.bounds().xpos(), u.bounds().endxpos()), this.midpoint(u.bounds().ypos(), u.bounds().endypos()));
      if (this.startUnit == null || d < this.startDistance) {
        // new closest point
        this.startDistance = d;
        this.startUnit = u;
        // Recorded before super.textUnit appends, so the start unit's own text stays in the
        // selection.
        this.startEndOffset = this.getBuffer().length();
      }
    }
    // emit the unit, then check the end point
    super.textUnit(u);
    // End candidates. A unit that contains the end point is taken even when it is not the nearest.
    if ((u.bounds().xpos() < this.endX || u.bounds().endypos() < this.endY)) {
      d = this.distance(this.endX, this.endY, this.midpoint(u.bounds().xpos(), u.bounds().endxpos()), this.midpoint(u.bounds().ypos(), u.bounds().endypos()));
      if (this.endUnit == null || d < this.endDistance
          || (this.endX < u.bounds().endxpos() && this.endX > u.bounds().xpos()
              && this.endY > u.bounds().ypos() && this.endY < u.bounds().endypos())) {
        // new closest point
        this.endDistance = d;
        this.endUnit = u;
        // Recorded after super.textUnit, so the end unit's own text is kept.
        this.endStartOffset = this.getBuffer().length();
      }
    }
  }

}
