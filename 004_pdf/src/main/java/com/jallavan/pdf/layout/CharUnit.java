package com.jallavan.pdf.layout;

import com.jallavan.pdf.FloatPoint;
import com.jallavan.pdf.Font;
import com.jallavan.pdf.VariableRotator;

/**
 * One character (or character sequence) placed on the page, as the text lines of this package
 * (AbstractTextLine, SpacedTextLine, SpacedLine) hold it: its box, its code and characters, and the
 * measures the lines order units and find spaces by.
 */
public class CharUnit extends Rectangle implements TextUnit {

  /**
   * The character code.
   */
  public final int character;
  /**
   * The width of the character; a line keeps the largest as getMaxWidth().
   */
  public final float width;

  private final char[] chars;
  private final Font font;
  private final float theta, size, height, extent;
  private final boolean lineStart, underlined;
  /**
   * The corners (left, bottom, right, top) the unit had before normalize; null while it is not
   * normalized.
   */
  private float[] unrotated;

  /**
   * chars is null when the unit is the single character of its code.
   */
  public CharUnit(float x, float y, float endX, float endY, int character, char[] chars, Font font,
    float theta, float width, float size, float height, float extent, boolean lineStart,
    boolean underlined) {
    super(x, y, endX, endY);
    this.character = character;
    this.chars = chars;
    this.font = font;
    this.theta = theta;
    this.width = width;
    this.size = size;
    this.height = height;
    this.extent = extent;
    this.lineStart = lineStart;
    this.underlined = underlined;
  }

  public int getCharCode() {
    return character;
  }

  public char[] getCharacterSequence() {
    return chars;
  }

  public Font getFont() {
    return font;
  }

  public boolean isUnderlined() {
    return underlined;
  }

  /**
   * The rotation in degrees, as TextUnitImpl.getTheta gives it; 0 for unrotated text.
   */
  public float getTheta() {
    return theta;
  }

  /**
   * True if the unit reads along the x axis: it is not rotated, or normalize has laid it flat.
   */
  public boolean isNormalized() {
    return theta == 0 || unrotated != null;
  }

  /**
   * Lays a rotated unit flat: its center is turned back by theta (by VariableRotator, which turns
   * multiples of 90 degrees within a tx by ty page), and its box becomes width by height around
   * that center. The old corners are kept for denormalize. Unrotated or normalized units are left
   * alone.
   */
  public void normalize(int tx, int ty) {
    if (isNormalized())
      return;
    unrotated = new float[]{left, bottom, right, top};
    FloatPoint center = new FloatPoint((left + right) / 2, (bottom + top) / 2);
    VariableRotator r = VariableRotator.getThreadLocalInstance();
    r.setTheta(-theta);
    r.rotate(center, tx, ty);
    left = center.xpos() - width / 2;
    right = center.xpos() + width / 2;
    bottom = center.ypos() - height / 2;
    top = center.ypos() + height / 2;
  }

  /**
   * Puts back the corners normalize kept; a unit that is not normalized is left alone.
   */
  public void denormalize() {
    if (unrotated == null)
      return;
    left = unrotated[0];
    bottom = unrotated[1];
    right = unrotated[2];
    top = unrotated[3];
    unrotated = null;
  }

  /**
   * The font size.
   */
  public float getSize() {
    return size;
  }

  /**
   * The height of the character. A line of one or two units takes it as its space threshold.
   */
  public float getHeight() {
    return height;
  }

  public float getExtent() {
    return extent;
  }

  /**
   * True if the unit starts a new run of text in the page content (text was moved before it),
   * so any gap before it is written as a space.
   */
  public boolean isLineStart() {
    return lineStart;
  }

  /**
   * The horizontal gap from this unit's end to the start of next; negative where they overlap.
   */
  public float gapTo(CharUnit next) {
    return next.xpos() - endxpos();
  }

  /**
   * 1 if other starts to the right of this unit, -1 if to the left, 0 at the same x.
   */
  public int compareStart(CharUnit other) {
    if (other.xpos() > xpos()) return 1;
    if (other.xpos() < xpos()) return -1;
    return 0;
  }
}
