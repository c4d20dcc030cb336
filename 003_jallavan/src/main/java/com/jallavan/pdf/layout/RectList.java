/*
 * Array-backed growable list of RectImpl in which only the first count slots are live. Appends and
 * bulk adds grow the array by half plus one, removals shift later items left so that order is
 * kept, and sorting and iteration cover the live slots only. The iterator reads the list's current
 * array and count through the static accessors, so it sees items appended after it was made.
 */
package com.jallavan.pdf.layout;

import com.jallavan.util.TypedList;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Growable list of rectangles
 */
class RectList implements TypedList {

  private RectImpl[] items;

  private int count;

  public RectList() {
    this(10);
  }

  public RectList(int iSize) {
    items = new RectImpl[10];
    count = 0;
  }

  /**
   * The copy's array is exactly src.count long, so its first append grows it; an empty source
   * gives a zero-length array that grows to 1.
   */
  public RectList(RectList src) {
    items = new RectImpl[src.count];
    System.arraycopy(src.items, 0, items, 0, src.count);
    count = src.count;
  }

  public RectImpl getItem(int index)  // throws IndexOutOfBoundsException
  {
    // Only the upper bound is checked here; a negative index fails on the array access itself.
    if(index < count) {
      return items[index];
    }
    else {
      throw new IndexOutOfBoundsException();
    }
  }

  public RectImpl removeAt(int index)  //throws IndexOutOfBoundsException
  {
    if(index < count) {
      RectImpl ret;
      ret = items[index];
      // Items after index slide one slot left, e.g. count 5 and index 2 shift the two items at 3
      // and 4.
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

  public void append(RectImpl item) {
    ensureCapacity(count + 1);
    items[count++] = item;
  }

  public final void ensureCapacity(int iMinCapacity) {
    if(items.length < iMinCapacity) {
      RectImpl[] newItems;
      // New length is the larger of the request and one and a half times the old length plus one,
      // e.g. 10 slots needing 11 grow to 16.
      newItems = new RectImpl[Math.max(iMinCapacity, (3 * items.length / 2) + 1)];
      System.arraycopy(items, 0, newItems, 0, count);
      items = newItems;
    }
  }

  public Iterator newIterator()
  {
    return new Iterator() {
      private int index = 0;
      public boolean hasNext()
      {
        return index < RectList.countOf(RectList.this);
      }

      public Object next()
      {
        return RectList.itemsOf(RectList.this)[index++];
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public void sort(Comparator c) {
    Arrays.sort(items, 0, count, c);
  }

  public int size() {
    return count;
  }

  /**
   * Removes only the first item that is the same object, not an equal one, and does nothing if
   * none matches.
   */
  public void remove2(RectImpl item) {
    for(int i = 0; i < count; i++) {
     if(item == items[i]) {
       removeAt(i);
       return;
     }
    }
  }

  public void addAll(RectList other) {
    ensureCapacity(count + other.count);
    System.arraycopy(other.items, 0, items, count, other.count);
    count += other.count;
  }

  static int countOf(RectList list) {
	  return list.count;
  }

  static RectImpl[] itemsOf(RectList list) {
    return list.items;
  }
}
