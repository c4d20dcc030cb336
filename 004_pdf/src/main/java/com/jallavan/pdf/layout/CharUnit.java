package com.jallavan.pdf.layout;

import com.jallavan.pdf.Font;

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

  public float getTheta() {
    return theta;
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
