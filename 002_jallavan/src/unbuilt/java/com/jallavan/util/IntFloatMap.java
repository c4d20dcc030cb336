/*
 * Int-keyed map that holds primitive float values in FloatEntry objects, stored and found through
 * IntHashMap's addEntry and findEntry. The Object-valued put and get are disabled and throw.
 */
package com.jallavan.util;

public class IntFloatMap extends IntHashMap {
	public IntFloatMap(int initCap) {
		super(initCap);
	}

	private static class FloatEntry extends Entry {
		float value2;

		public FloatEntry(int key, float value) {
			this.key = key;
			this.value2 = value;
		}
	}

	@Override
	public void put(int key, Object value) {
		throw new UnsupportedOperationException("IntFloatMap doesn't map ints to objects");
	}

	@Override
	public Object get(int key) {
		throw new UnsupportedOperationException("IntFloatMap doesn't map ints to objects");
	}

	public float indexFor(int key) {
		FloatEntry ret = (FloatEntry) findEntry(key);
		// A missing key yields -1, which reads the same as a stored -1.
		return ret == null ? -1 : ret.value2;
	}

	public void put(int key, float value) {
		addEntry(new FloatEntry(key, value));
	}
}
