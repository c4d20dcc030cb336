/*
 * Keeps regions in an array in the order they were added. add and addAll grow the array when it is
 * full, and remove shifts the later items down.
 */
package com.jallavan.util;

import com.jallavan.pdf.layout.Region;

/**
 * Growable list of regions (RTree entries and nodes).
 */
public class RegionList {
	private Region[] items;
	private int count;

	public RegionList() {
		this(10);
	}

	public RegionList(int capacity) {
		items = new Region[Math.max(capacity, 1)];
		count = 0;
	}

	/**
	 * The regions themselves are shared, not copied.
	 */
	public RegionList(RegionList src) {
		this(src.count);
		System.arraycopy(src.items, 0, items, 0, src.count);
		count = src.count;
	}

	public Region get(int index) {
		// Only the upper bound is checked here, so a negative index fails at the array access
		// instead.
		if (index >= count) throw new IndexOutOfBoundsException();
		return items[index];
	}

	public Region remove(int index) {
		if (index >= count) throw new IndexOutOfBoundsException();
		Region ret = items[index];
		// The later items move down one slot, and the freed last slot is nulled so the array stops
		// holding that region.
		System.arraycopy(items, index + 1, items, index, count - index - 1);
		items[--count] = null;
		return ret;
	}

	public void add(Region r) {
		ensureCapacity(count + 1);
		items[count++] = r;
	}

	public void addAll(RegionList other) {
		ensureCapacity(count + other.count);
		System.arraycopy(other.items, 0, items, count, other.count);
		count += other.count;
	}

	public int size() {
		return count;
	}

	public void clear() {
		for (int i = 0; i < count; i++) items[i] = null;
		count = 0;
	}

	private void ensureCapacity(int min) {
		if (items.length < min) {
			// The array grows to the larger of min and one and a half times its length plus one,
			// so a full array of 10 becomes 16.
			Region[] newItems = new Region[Math.max(min, (3 * items.length / 2) + 1)];
			System.arraycopy(items, 0, newItems, 0, count);
			items = newItems;
		}
	}
}
