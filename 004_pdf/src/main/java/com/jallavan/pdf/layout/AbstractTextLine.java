/*
 * Holds the character units of one text line and a bounding region that grows as units are added,
 * while subclasses decide where each unit goes and which units are written. append widens the
 * bounds and hands the unit to the subclass's addUnit, which places it with insert. merge sends
 * another line's units down the same path and records that line in subLines. pipe wraps the units
 * between startLine and endLine on an OutputHandler and asks shouldEmit about each one.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractTextLine implements Line {

  private static final Log log = LoggingRegistry.getLog(AbstractTextLine.class);
  private static final boolean debugOn = log.isDebugEnabled();

  protected ArrayList<CharUnit> units;
  /**
   * Starts at placeholder corners and is widened by each append; recomputeBounds resets it to the
   * same corners before re-adding every unit.
   */
  Region bounds = new Rectangle(
    2.1474836E9f,
    2.1474836E9f,
    -2.1474836E9f,
    -2.1474836E9f,
    true);
  /**
   * May contain entries for compound lines. This list contains
   * Line objects that were utilized to compound the final line.
   */
  protected ArrayList<AbstractTextLine> subLines;

  /**
   * append runs the subclass's addUnit here, before the subclass's own field initializers have
   * run.
   */
  protected AbstractTextLine(CharUnit head) {
    units = new ArrayList<CharUnit>(32);
    append(head);
  }

  protected AbstractTextLine() {
    units = new ArrayList<CharUnit>(32);
  }

  @Override
  public Region bounds() {
    return bounds;
  }

  public float xpos() {
    return bounds.xpos();
  }

  public float endxpos() {
    return bounds.endxpos();
  }

  public float ypos() {
    return bounds.ypos();
  }

  public float endypos() {
    return bounds.endypos();
  }

  public float width() {
    return bounds.width();
  }

  public float height() {
    return bounds.height();
  }

  public float area() {
    return bounds.area();
  }

  /**
   * Rebuilds the bounds from the current units only, which is how they shrink after remove or
   * after units were moved.
   */
  public void recomputeBounds() {
    bounds = new Rectangle(
      2.1474836E9f, 2.1474836E9f,
      -2.1474836E9f, -2.1474836E9f, true);
    for (int i = 0, max = units.size(); i < max; ++i) {
      extendBounds(units.get(i));
    }
  }

  /**
   * Keeps, in their current order, the units whose bounds intersect r and appends them to a fresh
   * line from newEmpty; the result is empty when none do, and this line is unchanged.
   */
  public AbstractTextLine cropTo(Region r) {
    AbstractTextLine l = newEmpty();
    for (int i = 0, max = units.size(); i < max; ++i) {
      if (Rectangle.intersects(r, units.get(i))) {
        l.append(units.get(i));
      }
    }
    return l;
  }

  protected abstract AbstractTextLine newEmpty();

  public abstract float getMaxWidth();

  public abstract float getMaxSize();

  public abstract float getMaxExtent();

  /**
   * Throws IndexOutOfBoundsException on an empty line, so describe and toString fail on one as
   * well.
   */
  public CharUnit getFirstUnit() {
    if (units.size() > 0)
      return units.get(0);
    throw new IndexOutOfBoundsException();
  }

  public CharUnit getLastUnit() {
    if (units.size() > 0)
      return units.get(units.size() - 1);
    throw new IndexOutOfBoundsException();
  }

  @Override
  public TextUnit getTextUnit(int index) {
    if (index < units.size())
      return units.get(index);
    throw new IndexOutOfBoundsException();
  }

  @Override
  public int getTextUnitCnt() {
    return units.size();
  }

  public List<TextUnit> getTextUnits() {
    // A read-only view over the live list, so it shows later appends and removals.
    return Collections.unmodifiableList(units);
  }

  private void extendBounds(CharUnit xu) {
    bounds = Rectangle.union(bounds, xu.bounds());
  }

  public void append(CharUnit xu) {
    extendBounds(xu);
    addUnit(xu);
  }

  /**
   * Merges the text units from the argument line into this line.
   *
   * @param compatible The compatible line to merge with. This line
   * will not be affected.
   */
  public void merge(AbstractTextLine compatible) {
    if (subLines == null) subLines = new ArrayList<AbstractTextLine>();
    subLines.add(compatible);
    for (int i = 0, max = compatible.units.size(); i < max; ++i)
      append(compatible.units.get(i));
  }

  protected abstract void addUnit(CharUnit u);

  /**
   * Only updates the list; bounds must already cover u, as append ensures before it calls addUnit.
   */
  protected void insert(int pos, CharUnit u) {
    units.add(pos, u);
  }

  /**
   * Calls onRemove for subclass bookkeeping but leaves bounds as they were; call recomputeBounds
   * to tighten them.
   */
  public TextUnit remove(int pos) {
    CharUnit u = units.remove(pos);
    onRemove(u);
    return u;
  }

  protected void onRemove(CharUnit u) {
  }

  public void pipe(OutputHandler handler) {
    pipe(handler, IntPair.UNBOUNDED);
  }

  public void pipe(OutputHandler handler, IntPair opts) {
    handler.startLine(this);
    try {
      CharUnit unit = null;
      for (int i = 0, max = getTextUnitCnt(); i < max; ++i) {
        // prev is null for the first unit, so shouldEmit sees no predecessor there.
        CharUnit prev = unit;
        unit = (CharUnit) getTextUnit(i);
        if (shouldEmit(handler, unit, prev, opts)) {
          handler.textUnit(unit);
        }
      }
    } finally {
      // endLine runs even when a handler call throws, so start and end calls stay paired.
      handler.endLine(this);
    }
  }

  protected abstract boolean shouldEmit(OutputHandler handler, CharUnit unit, CharUnit prev, IntPair opts);

  protected String describe() {
    return "Line ("
      + "x" + getFirstUnit().xpos()
      + ", ex" + getLastUnit().endxpos()
      + ", y" + bounds.ypos()
      + ", ey" + bounds.endypos() + ")";
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder(describe());
    out.append(" [");
    for (int i = 0, max = getTextUnitCnt(); i < max; ++i) {
      // Units with a character sequence print all of it; others print their single character
      // field.
      char[] offsure = getTextUnit(i).getCharacterSequence();
      if (offsure == null)
        out.append((char) ((CharUnit) getTextUnit(i)).character);
      else
        out.append(offsure);
    }
    return out.append(']').toString();
  }
}
