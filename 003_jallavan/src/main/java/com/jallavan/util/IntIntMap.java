/*
 * Maps int keys to primitive int values through IntMap's entry methods, with a caller-chosen
 * result for missing keys; object-valued put and get throw.
 */
package com.jallavan.util;

public class IntIntMap extends IntMap {
	private final int notFound;

	public IntIntMap(int buckets) {
		// Missing keys default to -1.
		this(buckets, -1);
	}

	public IntIntMap(int buckets, int notFound) {
		super(buckets);
		this.notFound = notFound;
	}

	private static class IntEntry extends Entry {
		int value;

		public IntEntry(int key, int value) {
			this.key = key;
			this.value = value;
		}
	}

	public void put(int key, Object value) {
		throw new UnsupportedOperationException(
				"IntIntMap doesn't map ints to objects");
	}

	public Object get(int key) {
		throw new UnsupportedOperationException(
				"IntIntMap doesn't map ints to objects");
	}

	public int getInt(int key) {
		IntEntry ie = (IntEntry) getEntry(key);
		// Absent keys return notFound, which cannot be told apart from a stored value equal to it.
		return (ie == null) ? notFound : ie.value;
	}

	public void put(int key, int value) {
		putEntry(new IntEntry(key, value));
	}
}
