/*
 * Keeps ints in a backing array whose first count slots are live, doubling it when an add finds it
 * full; pop lets it serve as a stack. Every index access is checked against count, not the array
 * length. Equality and hashCode look only at the live values.
 */
package com.jallavan.util;

import java.util.Arrays;

/**
 * Growable list of primitive ints.
 */
public class IntList {

	private int[] values;
	private int capacity, count;

	public IntList(int inSize) {
		count = 0;
		allocate(inSize);
		capacity = values.length;
	}

	public IntList() {
		this(10);
	}

	public IntList(int[] serialized) {
		this(Math.max(serialized.length, 10));
		System.arraycopy(serialized, 0, values, 0, serialized.length);
		count = serialized.length;
	}

	public int hashCode() {
		// Uses the same 31-multiplier scheme as List.hashCode over the live values, so equal lists
		// give equal hashes.
		int hash = 1;
		for (int i = 0; i < count; i++) {
			hash = hash * 31 + values[i];
		}
		return hash;
	}

	public boolean equals(Object other) {
		if (other instanceof IntList) {
			IntList il = (IntList) other;
			if (il.count == count) {
				for (int i = 0; i < count; i++) {
					if (values[i] != il.values[i]) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	public final void trim() {
		values = toArray();
		capacity = values.length;
	}

	public void add(int val) {
		ensureRoom();
		values[count++] = val;
	}

	public void remove(int index) {
		checkIndex(index);
		System.arraycopy(values, index + 1, values, index, count - index - 1);
		count--;
	}

	/**
	 * On an empty list get(-1) throws IndexOutOfBoundsException before anything is removed.
	 */
	public int pop() {
		int ret = get(count - 1);
		remove(count - 1);
		return ret;
	}

	/**
	 * Removes every occurrence by repeatedly finding the last one; k matches mean k+1 scans.
	 */
	public void removeValue(int value) {
		int idx;
		while ((idx = lastIndexOf(value)) > -1) {
			remove(idx);
		}
	}

	public final void removeAll(IntList il) {
		int sz = il.size();
		for (int i = 0; i < sz; i++) {
			removeValue(il.get(i));
		}
	}

	public final void addAll(int[] serialized) {
		// Reserves room for the whole array at once: with count 8, capacity 10 and 5 new values,
		// 13 is at least 10, so 26 slots are allocated.
		ensureCapacity(size() + serialized.length);
		System.arraycopy(serialized, 0, values, count, serialized.length);
		count += serialized.length;
	}

	public final int lastIndexOf(int value) {
		for (int i = count - 1; i > -1; i--) {
			if (value == values[i]) {
				return i;
			}
		}
		return -1;
	}

	public final int indexOf(int value) {
		for (int i = 0; i < count; i++) {
			if (value == values[i]) {
				return i;
			}
		}
		return -1;
	}

	public final int indexOf(Integer value) {
		return indexOf(value.intValue());
	}

	public final boolean contains(Integer value) {
		return contains(value.intValue());
	}

	public boolean contains(int value) {
		return indexOf(value) > -1;
	}

	public final void add(Integer value) {
		add(value.intValue());
	}

	public final int get(int index) {
		checkIndex(index);
		return values[index];
	}

	public void set(int index, int value) {
		checkIndex(index);
		values[index] = value;
	}

	/**
	 * Only resets count; stale values remain in the array until they are overwritten.
	 */
	public void clear() {
		count = 0;
	}

	public final int size() {
		return count;
	}

	private final void checkIndex(int index) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException(
					"Bad index into IntList of size " + count + ": " + index);
		}
	}

	private final void ensureRoom() {
		ensureCapacity(count);
	}

	private final void ensureCapacity(int c) {
		// Grows at equality too: with capacity 10 and count 10, the next add allocates 20 slots.
		if (c >= capacity) {
			allocate(c * 2);
		}
	}

	private final void allocate(int cap) {
		// A size of 0 becomes 10, so new IntList(0) still starts with 10 slots.
		cap = (cap == 0) ? 10 : cap;
		if (values == null) {
			values = new int[cap];
		} else if (cap >= capacity) {
			int[] n = new int[cap];
			// Copies capacity elements, which covers every live one because count never exceeds
			// capacity.
			System.arraycopy(values, 0, n, 0, capacity);
			values = n;
		}
		capacity = values.length;
	}

	public void sort() {
		Arrays.sort(values, 0, count);
	}

	public final int[] toArray() {
		int[] ret = new int[count];
		System.arraycopy(values, 0, ret, 0, count);
		return ret;
	}

	public final String toString() {
		StringBuffer ret = new StringBuffer(super.toString());
		ret.append("  Values: {");
		for (int i = 0; i < count; i++) {
			ret.append(values[i]).append(',');
		}
		if (size() > 0) {
			ret.deleteCharAt(ret.length() - 1);
		}
		ret.append('}');
		return ret.toString();
	}
}
