/*
 * Array-backed growable list of TextUnitImpl with only the first count slots live. Insertions and
 * removals shift items to keep their order, the array grows by half plus one when full, and clear
 * just resets count. Sorting works on the whole live range or a checked sub-range, and asList
 * returns a fixed-size copy of the live items.
 */
package com.jallavan.pdf.layout;

import com.jallavan.util.ResettableIterator;
import com.jallavan.util.TypedList;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Growable list of text units
 */
class TextUnitList implements TypedList {

  private TextUnitImpl[] items;

  private int count;

  public TextUnitList() {
    this(10);
  }

  public TextUnitList(int iSize) {
    items = new TextUnitImpl[10];
    count = 0;
  }

  public ResettableIterator resettableIterator() {
    return iterator(0, size());
  }

  public ResettableIterator iterator(int start, int end) {
    return new ResettableIterator(items, start, end);
  }

  public TextUnitImpl getItem(int index)  // throws IndexOutOfBoundsException
  {
    // Only the upper bound is checked; a negative index fails on the array access.
    if(index < count) {
      return items[index];
    }
    else {
      throw new IndexOutOfBoundsException();
    }
  }

  public TextUnitImpl removeAt(int index)  //throws IndexOutOfBoundsException
  {
    if(index < count) {
      TextUnitImpl ret;
      ret = items[index];
      // Later items slide left one slot, e.g. count 5 and index 2 move two items.
      int moveCount = (count - index) - 1;
      if(moveCount > 0) {
        System.arraycopy(items, index + 1, items, index, moveCount);
      }
      count--;
      return ret;
    }
    else {
      throw new IndexOutOfBoundsException();
    }
  }

  public void append(TextUnitImpl item) {
    ensureCapacity(count + 1);
    items[count++] = item;
  }

  /**
   * Shifts count - offset items right first, e.g. count 4 and offset 1 move three items; an offset
   * equal to count appends.
   */
  public void insert(int offset, TextUnitImpl unit) {
    ensureCapacity(count + 1);
    System.arraycopy(items, offset, items, offset + 1, count - offset);
    items[offset] = unit;
    count += 1;
  }

  public final void ensureCapacity(int iMinCapacity) {
    if(items.length < iMinCapacity) {
      TextUnitImpl[] newItems;
      // Grows to the larger of the request and one and a half times the old length plus one, e.g.
      // 10 to 16.
      newItems = new TextUnitImpl[Math.max(iMinCapacity, (3 * items.length / 2) + 1)];
      System.arraycopy(items, 0, newItems, 0, count);
      items = newItems;
    }
  }

  /**
   * Copies the live slots, so the fixed-size list returned is not affected by later changes to
   * this list.
   */
  public List asList() {
    TextUnitImpl[] tmp = new TextUnitImpl[count];
    System.arraycopy(items, 0, tmp, 0, count);
    return Arrays.asList(tmp);
  }

  /**
   * Old references stay in the array until later writes overwrite them.
   */
  public void clear() {
    count = 0;
  }

  public void sort(Comparator c) {
    Arrays.sort(items, 0, count, c);
  }

  /**
   * end is exclusive; begin must be below count, so on an empty list this always throws.
   */
  public void sortRange(int begin, int end, Comparator c) {
    if (begin >= count || end > count) {
      throw new IndexOutOfBoundsException();
    }
    Arrays.sort(items, begin, end, c);
  }

  public int size() {
    return count;
  }

  /**
   * Removes only the first entry that is the same object and does nothing if none is found.
   */
  public void remove(TextUnitImpl item) {
    for(int i = 0; i < count; i++) {
     if(item == items[i]) {
       removeAt(i);
       return;
     }
    }
  }

  public void addAll(TextUnitList other) {
    ensureCapacity(count + other.count);
    System.arraycopy(other.items, 0, items, count, other.count);
    count += other.count;
  }
}
