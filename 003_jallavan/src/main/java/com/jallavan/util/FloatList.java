/*
 * Keeps floats in a backing array whose first count slots are live, and grows it by doubling when
 * an add finds it full. Lookups, removal and equality compare values with ==. Every index-based
 * access goes through checkIndex against count rather than the array length.
 */
package com.jallavan.util;

import java.util.Arrays;

/**
 * Growable list of primitive floats.
 */
public class FloatList {

	private float[] values;
	private int capacity, count;

	public FloatList(int inSize) {
		count = 0;
		allocate(inSize);
		capacity = values.length;
	}

	public FloatList() {
		this(10);
	}

	/**
	 * Copies the given array into a buffer of at least 10 slots; a 3-element array gives capacity
	 * 10 and count 3.
	 */
	public FloatList(float[] serialized) {
		this(Math.max(serialized.length, 10));
		System.arraycopy(serialized, 0, values, 0, serialized.length);
		count = serialized.length;
	}

	public int hashCode() {
		float hash = 1;
		for (int i = 0; i < count; i++) {
			hash = hash * 31 + values[i];
		}
		return (int) hash;
	}

	public boolean equals(Object other) {
		if (other instanceof FloatList) {
			FloatList il = (FloatList) other;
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

	/**
	 * Shrinks the backing array to exactly count slots, so the next add grows it again.
	 */
	public final void trim() {
		values = toArray();
		capacity = values.length;
	}

	public void add(float val) {
		ensureRoom();
		values[count++] = val;
	}

	public void remove(int index) {
		checkIndex(index);
		System.arraycopy(values, index + 1, values, index, count - index - 1);
		count--;
	}

	/**
	 * Removes every occurrence by repeatedly finding the last one, so a list with k matches is
	 * scanned k+1 times.
	 */
	public void removeValue(float value) {
		int idx;
		while ((idx = lastIndexOf(value)) > -1) {
			remove(idx);
		}
	}

	public final void removeAll(FloatList fl) {
		int sz = fl.size();
		for (int i = 0; i < sz; i++) {
			removeValue(fl.get(i));
		}
	}

	public final void addAll(float[] serialized) {
		for (float f : serialized) {
			add(f);
		}
	}

	public final int lastIndexOf(float value) {
		for (int i = count - 1; i > -1; i--) {
			if (value == values[i]) {
				return i;
			}
		}
		return -1;
	}

	public final int indexOf(float value) {
		for (int i = 0; i < count; i++) {
			if (value == values[i]) {
				return i;
			}
		}
		return -1;
	}

	public final int indexOf(Float value) {
		return indexOf(value.floatValue());
	}

	public final boolean contains(Float value) {
		return contains(value.floatValue());
	}

	public boolean contains(float value) {
		return indexOf(value) > -1;
	}

	public final void add(Integer value) {
		add(value.floatValue());
	}

	public final float get(int index) {
		checkIndex(index);
		return values[index];
	}

	public void set(int index, float value) {
		checkIndex(index);
		values[index] = value;
	}

	/**
	 * Only resets count; old values stay in the array until later adds overwrite them.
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

	/**
	 * Grows when c reaches capacity, not only when it passes it: with capacity 10 and count 10,
	 * the next add allocates 20 slots.
	 */
	private final void ensureCapacity(int c) {
		if (c >= capacity) {
			allocate(c * 2);
		}
	}

	private final void allocate(int cap) {
		// A requested size of 0 becomes 10, so new FloatList(0) still starts with 10 slots.
		cap = (cap == 0) ? 10 : cap;
		if (values == null) {
			values = new float[cap];
		} else if (cap >= capacity) {
			float[] n = new float[cap];
			System.arraycopy(values, 0, n, 0, capacity);
			values = n;
		}
		capacity = values.length;
	}

	/**
	 * Sorts just the live prefix and leaves slots past count alone.
	 */
	public void sort() {
		Arrays.sort(values, 0, count);
	}

	public final float[] toArray() {
		float[] ret = new float[count];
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
