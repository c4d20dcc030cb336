/*
 * Int-keyed map that holds primitive int values through IntHashMap's addEntry and findEntry, and
 * returns a fixed value for absent keys. The Object-valued put and get throw
 * UnsupportedOperationException.
 */
package com.jallavan.util;

public class IntIntMap extends IntHashMap {

	private final int defaultValue;

	public IntIntMap(int initCap) {
		// Absent keys read as -1 unless the two-argument constructor sets another default.
		this(initCap, -1);
	}

	public IntIntMap(int initCap, int defaultValue) {
		super(initCap);
		this.defaultValue = defaultValue;
	}

	private static class IntEntry extends Entry {
		int value3;

		public IntEntry(int key, int value) {
			this.key = key;
			this.value3 = value;
		}
	}

	@Override
	public void put(int key, Object value) {
		throw new UnsupportedOperationException("IntIntMap doesn't map ints to objects");
	}

	@Override
	public Object get(int key) {
		throw new UnsupportedOperationException("IntIntMap doesn't map ints to objects");
	}

	public int indexFor(int key) {
		IntEntry ret = (IntEntry) findEntry(key);
		return ret == null ? defaultValue : ret.value3;
	}

	public void put(int key, int value) {
		addEntry(new IntEntry(key, value));
	}
}
