package com.jallavan.util;

/**
 * A running count: each nextInt returns the current value, then steps it by one.
 */
public class Counter {
	private long value;

	public Counter(long start) {
		value = start;
	}

	public int nextInt() {
		return (int) value++;
	}
}
