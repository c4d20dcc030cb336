/*
 * Growable list of primitive floats backed by an array that doubles when full. add, get, clear and
 * sort act only on the first count slots. Slots beyond count may hold stale values but are never
 * read, so equals, hashCode and toString ignore them.
 */
package com.jallavan.util;

import java.util.Arrays;

public class FloatList {
	private float[] data;
	private int capacity;
	private int count = 0;

	public FloatList(int initialCapacity) {
		resize(initialCapacity);
		capacity = data.length;
	}

	public FloatList() {
		this(10);
	}

	@Override
	public int hashCode() {
		float h = 1;
		for (int i = 0; i < count; i++) {
			h = 31 * h + data[i];
		}
		return (int) h;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FloatList) {
			FloatList other = (FloatList) o;
			if (other.count == count) {
				for (int i = 0; i < count; i++) {
					if (data[i] != other.data[i])
						return false;
				}
				return true;
			}
		}
		return false;
	}

	public void add(float d) {
		ensureRoom();
		data[count++] = d;
	}

	public final float get(int i) {
		checkIndex(i);
		return data[i];
	}

	/**
	 * Keeps the allocated array; later adds overwrite the old slots.
	 */
	public void clear() {
		count = 0;
	}

	/**
	 * Returns the current size of the list, <b>which may be less than the
	 * allocated size for this list</b>
	 */
	public final int size() {
		return count;
	}

	private final void checkIndex(int i) {
		if (i >= 0 && i < count)
			return;
		throw new IndexOutOfBoundsException("Bad index into IntList of size " + count + ": " + i);
	}

	private final void ensureRoom() {
		ensureCapacity(count);
	}

	/**
	 * Called with count before each add and grows only when count has reached capacity. For
	 * example, count 10 with capacity 10 resizes to 20.
	 */
	private final void ensureCapacity(int howMuch) {
		if (howMuch < capacity) {
			return;
		}
		resize(howMuch * 2);
	}

	private final void resize(int howMuch) {
		// A request for zero, such as new FloatList(0), becomes ten slots.
		if (howMuch == 0) {
			howMuch = 10;
		}
		if (data == null) {
			data = new float[howMuch];
		} else {
			// The array never shrinks; the copy carries over all capacity slots of the old array.
			if (howMuch < capacity) {
				return;
			}
			float[] d = new float[howMuch];
			System.arraycopy(data, 0, d, 0, capacity);
			data = d;
		}
		capacity = data.length;
	}

	public void sort() {
		Arrays.sort(data, 0, count);
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("  Values: {");
		for (int i = 0; i < count; i++) {
			sb.append(data[i]);
			sb.append(',');
		}
		if (count > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append('}');
		return sb.toString();
	}
}
