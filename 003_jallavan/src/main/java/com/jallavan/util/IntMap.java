package com.jallavan.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hash table from int keys to objects, chained per bucket. Subclasses store other value types by
 * subclassing Entry and going through getEntry and putEntry. A put replaces the entry of an equal
 * key.
 */
public class IntMap {
	private Entry[] table;
	private int size = 0;

	public IntMap(int buckets) {
		// Bucket counts are taken from IntHashMap's list of primes, so 128 gives 193.
		table = new Entry[IntHashMap.nextPrime(buckets)];
	}

	public int size() {
		return size;
	}

	public void clear() {
		if (size == 0) return;
		size = 0;
		Arrays.fill(table, null);
	}

	public Object get(int key) {
		Entry e = getEntry(key);
		return e == null ? null : e.value;
	}

	public void put(int key, Object value) {
		putEntry(new Entry(key, value));
	}

	protected Entry getEntry(int key) {
		Entry e = table[indexFor(key, table.length)];
		while (e != null && e.key != key) e = e.next;
		return e;
	}

	protected void putEntry(Entry entry) {
		int i = indexFor(entry.key, table.length);
		Entry prev = null;
		for (Entry e = table[i]; e != null; prev = e, e = e.next) {
			if (e.key == entry.key) {
				// Takes the old entry's place in the chain; the size stays the same.
				entry.next = e.next;
				if (prev == null) table[i] = entry;
				else prev.next = entry;
				e.next = null;
				return;
			}
		}
		entry.next = table[i];
		table[i] = entry;
		// Load factor of one: the table grows once the entry count passes the bucket count.
		if (++size > table.length) rehash();
	}

	private void rehash() {
		Entry[] newTable = new Entry[IntHashMap.nextPrime(table.length + 1)];
		for (int i = 0; i < table.length; i++) {
			Entry e = table[i];
			while (e != null) {
				Entry next = e.next;
				int t = indexFor(e.key, newTable.length);
				e.next = newTable[t];
				newTable[t] = e;
				e = next;
			}
		}
		table = newTable;
	}

	private static int indexFor(int key, int buckets) {
		int l = key % buckets;
		return l < 0 ? -l : l;
	}

	/**
	 * Yields the entries in bucket order; nextKey gives the key of the next entry instead.
	 */
	public IntMapKeyIterator keys() {
		return new IntMapKeyIterator();
	}

	public Iterator entries() {
		return new IntMapKeyIterator();
	}

	public class IntMapKeyIterator implements Iterator {
		private int index = 0;
		private Entry next;

		IntMapKeyIterator() {
			next = advance(null);
		}

		public boolean hasNext() {
			return next != null;
		}

		public Object next() {
			if (next == null) throw new NoSuchElementException();
			Entry ret = next;
			next = advance(next);
			return ret;
		}

		public int nextKey() {
			return ((Entry) next()).key;
		}

		private Entry advance(Entry current) {
			Entry e = current == null ? null : current.next;
			while (e == null && index < table.length) e = table[index++];
			return e;
		}
	}

	public static class Entry {
		protected int key;
		private Object value;
		Entry next;

		protected Entry() {
		}

		Entry(int key, Object value) {
			this.key = key;
			this.value = value;
		}

		public int getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}
	}
}
