package com.jallavan.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the items from start up to, not including, end of the given array; reset starts over
 * at start. The array is not copied.
 */
public class ResettableIterator implements Iterator {
	private final Object[] items;
	private final int start;
	private final int end;
	private int index;

	public ResettableIterator(Object[] items, int start, int end) {
		this.items = items;
		this.start = start;
		this.end = end;
		index = start;
	}

	public boolean hasNext() {
		return index < end;
	}

	public Object next() {
		if (index >= end) throw new NoSuchElementException();
		return items[index++];
	}

	public void reset() {
		index = start;
	}
}
