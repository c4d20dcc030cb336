package com.jallavan.util;

import java.util.Iterator;

/**
 * Linked list implementation that sets a cap on the number of
 * entities stored.  Once this cap is reached, subsequent adds will take
 * the spot of the oldest entity (a first in, first out model).
 */
public class CappedLinkedList {
	/**
	 * Used only in exception messages to identify the list.
	 */
	private final String name;

	private Entry head;

	private Entry tail;

	private final int capacity;

	private int count;

	private TypedIterator cachedIterator = new TypedIterator();

	public CappedLinkedList(int capacity, String name) {
		this.capacity = capacity;
		this.name = name;
	}

	public int size() {
		return count;
	}

	public Object getFirst() {
		return head == null ? null : head.value;
	}

	/**
	 * The newest entry sits at head. When the list is full, the tail entry is reused and moved to
	 * the head, dropping the oldest value. Capacity must be 1 or more.
	 */
	public void add(Object o) {
		Entry e;
		if (count == capacity) {
			e = tail;
			tail = e.prev;
			if (tail != null) {
				tail.next = null;
			} else {
				tail = e;
				head = null;
			}
		} else {
			e = new Entry();
			if (tail == null) {
				// The first entry added is the oldest, so it becomes the tail.
				tail = e;
			}
			count++;
		}
		e.next = head;
		e.value = o;
		e.prev = null;
		if (head != null) {
			head.prev = e;
		}
		head = e;
	}

	public String toString() {
		StringBuffer b = new StringBuffer(256);
		b.append("CappedLinkedList: [");
		TypedIterator i = new TypedIterator();
		while (i.hasNext()) {
			b.append(i.next());
			b.append(", ");
		}
		if (head != null) {
			// Strips the trailing ", " after the last value.
			b.delete(b.length() - 2, b.length());
		}
		b.append(']');
		return b.toString();
	}

	/**
	 * Returns the same shared iterator reset to head, so a second call restarts any iteration in
	 * progress. It walks from newest to oldest.
	 */
	public TypedIterator iterator() {
		cachedIterator.reset();
		return cachedIterator;
	}

	private class Entry {
		public Object value;

		public Entry next;

		public Entry prev;
	}

	/**
	 * Iterator-like class that provides methods to determine if a next item
	 * exists and then to get a next object of a specific type (number or
	 * string).
	 */
	public class TypedIterator implements Iterator {
		private final CappedLinkedList owner;

		private Entry node;

		public TypedIterator() {
			owner = CappedLinkedList.this;
			node = owner.head;
		}

		void reset() {
			node = owner.head;
		}

		public boolean hasNext() {
			return node != null;
		}

		public boolean isNumberNext() {
			return hasNext() && node.value instanceof Number;
		}

		public boolean isStringNext() {
			return hasNext() && node.value instanceof String;
		}

		/**
		 * hasNext() must be true first; at the end, node.value throws NullPointerException.
		 */
		public Number nextNumber() throws IllegalStateException {
			if (node.value instanceof Number) {
				return (Number) next();
			} else {
				throw new IllegalStateException(
						"Number requested from capped list; encountered ["
								+ node.value.getClass().getName()
								+ "] instead (" + owner.name + ')');
			}
		}

		public String nextString() throws IllegalStateException {
			if (node.value instanceof String) {
				return (String) next();
			} else {
				throw new IllegalStateException(
						"String requested from capped list; encountered ["
								+ node.value.getClass().getName()
								+ "] instead (" + owner.name + ')');
			}
		}

		/**
		 * The value is read before the finally block advances. Past the end, node.value throws
		 * NullPointerException.
		 */
		public Object next() {
			try {
				return node.value;
			} finally {
				if (node != null) {
					node = node.next;
				}
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
