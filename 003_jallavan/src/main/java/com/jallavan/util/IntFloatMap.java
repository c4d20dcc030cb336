/*
 * Maps int keys to primitive float values by storing FloatEntry objects through IntMap's entry
 * methods; the object-valued put and get throw UnsupportedOperationException.
 */
package com.jallavan.util;

public class IntFloatMap extends IntMap {
	public IntFloatMap(int buckets) {
		super(buckets);
	}

	private static class FloatEntry extends Entry {
		float value;

		public FloatEntry(int key, float value) {
			this.key = key;
			this.value = value;
		}
	}

	public void put(int key, Object value) {
		throw new UnsupportedOperationException(
				"IntFloatMap doesn't map ints to objects");
	}

	public Object get(int key) {
		throw new UnsupportedOperationException(
				"IntFloatMap doesn't map ints to objects");
	}

	public float getFloat(int key) {
		FloatEntry ie = (FloatEntry) getEntry(key);
		// A missing key reads as -1, the same result as a stored -1.
		return (ie == null) ? -1 : ie.value;
	}

	public void put(int key, float value) {
		putEntry(new FloatEntry(key, value));
	}
}
