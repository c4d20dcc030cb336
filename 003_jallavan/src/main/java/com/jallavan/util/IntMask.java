package com.jallavan.util;

import java.util.Arrays;

/**
 * A set of marks over the indexes 0 to size - 1, kept as bits.
 */
public class IntMask {
	private int[] bits;

	public IntMask(int size) {
		bits = new int[wordsFor(size)];
	}

	private static int wordsFor(int size) {
		return (Math.max(size, 0) + 31) >>> 5;
	}

	public void mark(int index) {
		bits[index >>> 5] |= 1 << (index & 31);
	}

	public boolean isMarked(int index) {
		return (bits[index >>> 5] & (1 << (index & 31))) != 0;
	}

	public void clear() {
		Arrays.fill(bits, 0);
	}

	/**
	 * Clears all marks and makes room for indexes up to size - 1.
	 */
	public void reset(int size) {
		int words = wordsFor(size);
		if (words > bits.length) bits = new int[words];
		else clear();
	}
}
