/*
 * Represents a segment as both a geometric line and a Region. It classifies the segment as
 * horizontal, vertical or diagonal and reorders the ends so horizontal segments run left to right
 * and vertical ones run from the larger y to the smaller. length, width, height and the Region
 * positions all read these normalized ends. intersects tests a horizontal segment against a
 * vertical one within a tolerance, and the nested comparators order segments by their Region x or
 * y start.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.LineSource;
import com.jallavan.pdf.PdfUtil;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.geom.Line2D;
import java.util.Comparator;

public class GLine extends Line2D.Float implements LinePrimitive, Region {

  private static final Log log = LoggingRegistry.getLog(GLine.class);
  private static final boolean debugOn = log.isDebugEnabled();

  // 0 = horizontal, 1 = vertical, 2 = diagonal
  private int type;
  private float scale = 1.0f;
  private LineSource source;

  /**
   * Leaves type at 0 without calling classify.
   */
  public GLine() {
    super();
  }

  public GLine(float x1, float y1, float x2, float y2, LineSource src) {
    super(x1, y1, x2, y2);
    source = src;
    classify();
  }

  public void setScale(float scale) {
    this.scale = scale;
  }

  public float getScale() {
    return scale;
  }

  public void classify() {
    // Reducing the angle modulo 90 puts lines near either axis outside the 1 to 89 band, so they
    // go to the axis tests below.
    float angle = CharUnit.angle(x1, y1, x2, y2) % 90f;
    if (angle > 1f && angle < 89f)
      type = 2;
    else if (PdfUtil.withinTolerance(y1, y2, 1.5f) || Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
      type = 0;
    } else {
      type = 1;
    }
    normalize();
  }

  /**
   * Normalization keeps the axis cases non-negative; diagonal segments use Euclidean distance, so
   * ends (0,0) and (3,4) give 5.
   */
  public float length() {
    switch (type) {
      case 0:
        return x2 - x1;
      case 1:
        return y1 - y2;
      default:
        return distance(x1, y1, x2, y2);
    }
  }

  public static final float distance(float x1, float y1, float x2, float y2) {
    return (float) Math.sqrt(
      Math.pow(Math.abs(x1 - x2), 2) + Math.pow(Math.abs(y1 - y2), 2));
  }

  private void normalize() {
    switch (type) {
      case 0:
        if (x1 > x2) {
          swapEnds();
        }
        break;
      case 1:
        if (y1 < y2) {
          swapEnds();
        }
        break;
    }
  }

  private void swapEnds() {
    float tx1 = x1, ty1 = y1;
    x1 = x2;
    y1 = y2;
    x2 = tx1;
    y2 = ty1;
  }

  /**
   * The setters change a coordinate without reclassifying or normalizing; call classify afterwards
   * when the direction may have changed.
   */
  public void setX1(float x1) {
    this.x1 = x1;
  }

  public void setY1(float y1) {
    this.y1 = y1;
  }

  public void setX2(float x2) {
    this.x2 = x2;
  }

  public void setY2(float y2) {
    this.y2 = y2;
  }

  @Override
  public Region bounds() {
    return this;
  }

  public float getStartX() {
    return x1;
  }

  public float getStartY() {
    return y1;
  }

  public float getEndX() {
    return x2;
  }

  public float getEndY() {
    return y2;
  }

  public float lx() {
    return x1;
  }

  public float by() {
    return y1;
  }

  public float rx() {
    return x2;
  }

  public float ty() {
    return y2;
  }

  public int getType() {
    return type;
  }

  @Override
  public float xpos() {
    return x1;
  }

  @Override
  public float endxpos() {
    return x2;
  }

  /**
   * ypos is y2 and endypos is y1, which matches the vertical normalization where y1 is the larger
   * value.
   */
  @Override
  public float ypos() {
    return y2;
  }

  @Override
  public float area() {
    return length();
  }

  @Override
  public float height() {
    return y1 - y2;
  }

  @Override
  public float width() {
    return x2 - x1;
  }

  @Override
  public float endypos() {
    return y1;
  }

  @Override
  public String toString() {
    return "GLineImpl (x1 " + x1 + ", y1 " + y1 + ", x2 " + x2 + ", y2 " + y2 + ")";
  }


  /**
   * Only a horizontal first argument with a vertical second is tested. With tol 1, horizontal
   * (0,5)-(10,5) and vertical x 10.5 from y 8 down to 0 pass, since 10.5 lies within -1..11 and 5
   * lies within -1..9.
   */
  public static boolean intersects(GLine horiz, GLine vert, float tol) {
    if (horiz.type == 0
      && vert.type == 1) {
      return horiz.x1 - tol <= vert.x1
        && horiz.x2 + tol >= vert.x1
        && horiz.y1 >= vert.y2 - tol
        && horiz.y1 <= vert.y1 + tol;
    } else if (debugOn) {
      log.debug("Improper line types provided to GLine.intersects(GLine, GLine):"
        + "\nhoriz[" + horiz + "]"
        + "\nvert[" + vert + "]");
    }
    return false;
  }

  public static class XComparator implements Comparator {
    private float x_1;
    private float x_2;

    public int compare(Object o1, Object o2) {
      x_1 = ((GLine) o1).xpos();
      x_2 = ((GLine) o2).xpos();
      if (x_1 < x_2)
        return -1;
      if (x_1 > x_2)
        return 1;
      return 0;
    }
  }

  /**
   * Sorts by descending xpos by negating XComparator.
   */
  public static class ReverseComparator implements Comparator {
    private final XComparator inner = new XComparator();

    public int compare(Object o1, Object o2) {
      return -inner.compare(o1, o2);
    }
  }

  public static class YComparator implements Comparator {
    private float y_1;
    private float y_2;

    public int compare(Object o1, Object o2) {
      y_1 = ((GLine) o1).ypos();
      y_2 = ((GLine) o2).ypos();
      if (y_1 < y_2)
        return -1;
      if (y_1 > y_2)
        return 1;
      return 0;
    }
  }
}
