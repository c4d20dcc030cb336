/*
 * Growable list of primitive ints backed by an array that doubles when full, usable as a stack
 * through add and pop. Only the first size slots are live. clear and removeAt just move that
 * boundary, and equals, hashCode and toString read only the live slots.
 */
package com.jallavan.util;

import java.util.Arrays;

public class IntList {
	private int[] data;
	private int capacity;
	private int size = 0;

	public IntList(int initialCapacity) {
		resize(initialCapacity);
		capacity = data.length;
	}

	public IntList() {
		this(10);
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (int i = 0; i < size; i++) {
			h = 31 * h + data[i];
		}
		return h;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof IntList) {
			IntList other = (IntList) o;
			if (other.size == size) {
				for (int i = 0; i < size; i++) {
					if (data[i] != other.data[i])
						return false;
				}
				return true;
			}
		}
		return false;
	}

	public void add(int i) {
		ensureRoom();
		data[size++] = i;
	}

	public void removeAt(int i) {
		checkIndex(i);
		// Shifts the tail left by one. For example, size 5 and i 1 copies three elements from
		// index 2 down to index 1.
		System.arraycopy(data, i + 1, data, i, size - i - 1);
		size--;
	}

	public int pop() {
		// On an empty list, get(-1) throws IndexOutOfBoundsException before anything is removed.
		int i = get(size - 1);
		removeAt(size - 1);
		return i;
	}

	public final int get(int i) {
		checkIndex(i);
		return data[i];
	}

	public void clear() {
		size = 0;
	}

	/**
	 * Returns the current size of the list, <b>which may be less than the
	 * allocated size for this list</b>
	 */
	public final int size() {
		return size;
	}

	private final void checkIndex(int i) {
		if (i >= 0 && i < size)
			return;
		throw new IndexOutOfBoundsException("Bad index into IntList of size " + size + ": " + i);
	}

	private final void ensureRoom() {
		ensureCapacity(size);
	}

	/**
	 * Runs before each add with the current size. At size == capacity the array is resized to
	 * twice that, for example from 10 to 20.
	 */
	private final void ensureCapacity(int howMuch) {
		if (howMuch < capacity) {
			return;
		}
		resize(howMuch * 2);
	}

	private final void resize(int howMuch) {
		// A zero request becomes ten slots, and an existing array never shrinks.
		if (howMuch == 0) {
			howMuch = 10;
		}
		if (data == null) {
			data = new int[howMuch];
		} else {
			if (howMuch < capacity) {
				return;
			}
			int[] d = new int[howMuch];
			System.arraycopy(data, 0, d, 0, capacity);
			data = d;
		}
		capacity = data.length;
	}

	public void sort() {
		Arrays.sort(data, 0, size);
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("  Values: {");
		for (int i = 0; i < size; i++) {
			sb.append(data[i]);
			sb.append(',');
		}
		if (size() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append('}');
		return sb.toString();
	}
}
